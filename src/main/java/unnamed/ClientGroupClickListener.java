package unnamed;

/** Removes the finished client transfers. */
public class ClientGroupClickListener extends TaskActionListener {
    public ClientGroupClickListener(TftpTaskListFragment.TaskListAdapter adapter) {
        // Acts on all finished client transfers, so no id extra is sent.
        super(adapter, "tftp_cleanup_clients", null);
    }
}
