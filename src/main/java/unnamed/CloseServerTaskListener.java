/*
 * Sends the TftpService action tftp_server_remove_request for the tapped task, with the task id
 * from the button's tag under request_id.
 */
package unnamed;

/** Removes a finished server transfer. */
public class CloseServerTaskListener extends TaskActionListener {
    public CloseServerTaskListener(TftpTaskListFragment.TaskListAdapter adapter) {
        super(adapter, "tftp_server_remove_request", "request_id");
    }
}
