/*
 * Sends the TftpService action tftp_server_cleanup_requests with no id extra, since it acts on the
 * whole server group.
 */
package unnamed;

/** Removes the server's finished transfers. */
public class ServerGroupClickListener extends TaskActionListener {
    public ServerGroupClickListener(TftpTaskListFragment.TaskListAdapter adapter) {
        super(adapter, "tftp_server_cleanup_requests", null);
    }
}
