package unnamed;

/** Stops a running client transfer. */
public class StopClientTaskListener extends TaskActionListener {
    public StopClientTaskListener(TftpTaskListFragment.TaskListAdapter adapter) {
        // The id comes from the button's tag and is sent as client_id.
        super(adapter, "tftp_stop_client", "client_id");
    }
}
