package unnamed;

import android.widget.TabHost;

import it.valrevan.tftpcs.MainActivity;

/** Tracks the current tab; the task list follows the service's broadcasts only while it is shown. */
public class TabChangeListener implements TabHost.OnTabChangeListener {
    public final MainActivity activity;

    public TabChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Unregistering before the switch means the receiver is never registered twice, and it is
        // registered only while the task list is shown.
        if ("tftp_task_list".equals(activity.currentTab))
            activity.taskListFragment.unregisterReceiver();
        activity.currentTab = tabId;
        if ("tftp_task_list".equals(tabId))
            activity.taskListFragment.registerReceiver();
    }
}
