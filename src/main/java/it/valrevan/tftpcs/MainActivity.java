package it.valrevan.tftpcs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import unnamed.BaseActivity;
import unnamed.DonateDialog;
import unnamed.TabChangeListener;
import unnamed.TftpTaskListFragment;
import unnamed.TftpClientFragment;
import unnamed.TftpSettingsFragment;

/**
 * Hosts three tabs (client, server, task list), each backed by a fragment added once on first
 * creation and looked up again after recreation.
 */
public class MainActivity extends BaseActivity {
    public TabHost tabHost;
    public TftpSettingsFragment tftpServerFragment;
    public TftpTaskListFragment taskListFragment;
    public String currentTab;

    /** Called when the activity is created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set-up the layout
        setContentView(R.layout.activity_main);

        // Set-up the tab host
        tabHost = findViewById(R.id.tab_host);
        // setup() must run before any tab is added, because the TabHost is found by id rather than
        // provided by a TabActivity.
        tabHost.setup();

        // Client tab
        TabHost.TabSpec clientTab = tabHost.newTabSpec("tftp_client");
        clientTab.setContent(R.id.tftp_client);
        clientTab.setIndicator(getString(R.string.client));
        tabHost.addTab(clientTab);

        // Server tab
        TabHost.TabSpec serverTab = tabHost.newTabSpec("tftp_server");
        serverTab.setContent(R.id.tftp_server);
        serverTab.setIndicator(getString(R.string.server));
        tabHost.addTab(serverTab);

        // Task list tab
        TabHost.TabSpec taskListTab = tabHost.newTabSpec("tftp_task_list");
        taskListTab.setContent(R.id.tftp_task_list);
        taskListTab.setIndicator(getString(R.string.task_list));
        tabHost.addTab(taskListTab);

        // Set-up tab change listener
        tabHost.setOnTabChangedListener(new TabChangeListener(this));

        // Fragments
        if (savedInstanceState != null) {
            // Restore reference to fragments
            tftpServerFragment = (TftpSettingsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.tftp_server);
            // After recreation the fragment manager has already restored the fragments, so only
            // the references are fetched; creating new ones here would add duplicates.
            taskListFragment = (TftpTaskListFragment) getSupportFragmentManager().findFragmentById(R.id.tftp_task_list);

            // Restore current tab
            if (tabHost != null) {
                // currentTab stays null on first launch, so onResume does not enter the task list
                // until the tab change listener sets it.
                currentTab = savedInstanceState.getString("current_tab");
                if (currentTab != null)
                    tabHost.setCurrentTabByTag(currentTab);
            }
        } else {
            // Create fragments
            tftpServerFragment = new TftpSettingsFragment();
            taskListFragment = new TftpTaskListFragment();

            // Add fragment transactions
            FragmentManager fragMgr = getSupportFragmentManager();
            // All three fragments go into one transaction so they are attached together; the
            // client fragment is not kept in a field.
            FragmentTransaction fragTransaction = fragMgr.beginTransaction();
            fragTransaction.add(R.id.tftp_client, new TftpClientFragment());
            fragTransaction.add(R.id.tftp_server, tftpServerFragment);
            fragTransaction.add(R.id.tftp_task_list, taskListFragment);
            fragTransaction.commit();
        }
    }

    /** Called when the activity is destroyed. */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** Populates the main menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        return true;
    }

    /** Handles menu click events. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the donate item is handled here; every other item falls through to the base class,
        // whose result is returned.
        if (item.getItemId() == R.id.donate)
            new DonateDialog().show(getSupportFragmentManager(), "DDF");
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /** Invoked when the activity gets paused. */
    @Override
    public void onPause() {
        // Leave the task list fragment
        taskListFragment.unregisterReceiver();
        // Leaving the tab runs before super.onPause, and on every pause whether or not the task
        // list is the current tab.
        super.onPause();
    }

    /** Invoked when the activity resumes. */
    @Override
    public void onResume() {
        super.onResume();

        // Enter the task list fragment again
        if ("tftp_task_list".equals(currentTab))
            taskListFragment.registerReceiver();
    }

    /** Saves the instance state to restore it after a configuration change. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the tag tracked in currentTab, which onCreate reads back to reselect the same tab.
        super.onSaveInstanceState(outState);

        // Save the current tab
        if (tabHost != null)
            outState.putString("current_tab", currentTab);
    }

    /** Invoked when the activity becomes visible. */
    @Override
    public void onStart() {
        super.onStart();

        // Handle 'show_stask_list' action
        Intent intent = getIntent();
        // Checked on every start, so a launch carrying this action always switches to the task
        // list tab.
        if (intent != null && "show_stask_list".equals(intent.getAction()))
            tabHost.setCurrentTabByTag("tftp_task_list");
    }
}
