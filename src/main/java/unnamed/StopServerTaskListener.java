package unnamed;

/** Stops a running server transfer. */
public class StopServerTaskListener extends TaskActionListener {
    public StopServerTaskListener(TftpTaskListFragment.TaskListAdapter adapter) {
        // The id comes from the button's tag and is sent as request_id.
        super(adapter, "tftp_server_stop_request", "request_id");
    }
}
