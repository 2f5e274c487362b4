/*
 * Sends the TftpService action tftp_remove_client, with the tapped task's id from the button's tag
 * under client_id.
 */
package unnamed;

/** Removes a finished client transfer. */
public class RemoveClientTaskListener extends TaskActionListener {
    public RemoveClientTaskListener(TftpTaskListFragment.TaskListAdapter adapter) {
        super(adapter, "tftp_remove_client", "client_id");
    }
}
