/*
 * Shows live TFTP transfers in a two-group expandable list: group 0 holds the server's transfer
 * threads and group 1 the client threads, both taken from TftpService. registerReceiver writes
 * updateReceiver straight into LocalBroadcastHub's receivers and actions maps under the receivers
 * lock and then loads both task lists; unregisterReceiver removes those entries again. Add/remove
 * broadcasts reload the matching list and every broadcast redraws, so progress updates only
 * re-read fields of threads already held. Each row shows a title, kilobyte progress, a state
 * colour and a stop or close button tagged with the thread's id.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.valrevan.tftpcs.R;
import it.valrevan.tftpcs.TftpService;

import unnamed.TftpServer.TransferThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TftpTaskListFragment extends Fragment {
    /**
     * Created in onCreateView; registerReceiver and updateReceiver both use it, so they must not
     * run before the view is created.
     */
    public TaskListAdapter adapter;
    public ExpandableListView expandableListView;

    /**
     * Removes updateReceiver from the hub: its entry is dropped from receivers, each of its
     * records is flagged dead, and for every action in each record's filter the records for this
     * receiver are taken out of that action's list, with the list itself dropped once empty.
     */
    public void unregisterReceiver() {
        LocalBroadcastHub hub = LocalBroadcastHub.getInstance(requireActivity());
        BroadcastReceiver receiver = updateReceiver;
        HashMap<BroadcastReceiver, ArrayList<LocalBroadcastHub.ReceiverRecord>> receivers = hub.receivers;
        // Same lock as registerReceiver, so the two maps are never seen half-updated by either
        // method.
        synchronized (receivers) {
            ArrayList<LocalBroadcastHub.ReceiverRecord> records = hub.receivers.remove(receiver);
            if (records != null) {
                for (int i = records.size() - 1; i >= 0; i--) {
                    LocalBroadcastHub.ReceiverRecord record = records.get(i);
                    record.dead = true;
                    for (int j = 0; j < record.filter.countActions(); j++) {
                        String action = record.filter.getAction(j);
                        ArrayList<LocalBroadcastHub.ReceiverRecord> actionRecords = hub.actions.get(action);
                        if (actionRecords != null) {
                            // Walking backwards lets remove(k) run without skipping the element
                            // that shifts into slot k.
                            for (int k = actionRecords.size() - 1; k >= 0; k--) {
                                LocalBroadcastHub.ReceiverRecord other = actionRecords.get(k);
                                if (other.receiver == receiver) {
                                    other.dead = true;
                                    actionRecords.remove(k);
                                }
                            }
                            if (actionRecords.size() <= 0) {
                                hub.actions.remove(action);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens for the client add/remove, server add/remove and progress actions, then loads the
     * current task lists so the list is correct before the first broadcast arrives.
     */
    public void registerReceiver() {
        LocalBroadcastHub hub = LocalBroadcastHub.getInstance(requireActivity());
        IntentFilter tftpFilter = new IntentFilter();
        tftpFilter.addAction("tfpt_client_add_remove");
        tftpFilter.addAction("tfpt_server_add_remove");
        tftpFilter.addAction("tfpt_progress_update");
        BroadcastReceiver receiver = updateReceiver;
        synchronized (hub.receivers) {
            // One record is shared between this receiver's list and the list of every action it
            // filters on.
            LocalBroadcastHub.ReceiverRecord record = new LocalBroadcastHub.ReceiverRecord(tftpFilter, receiver);
            ArrayList<LocalBroadcastHub.ReceiverRecord> records = hub.receivers.get(receiver);
            // A repeated registration appends a second record instead of replacing the first.
            if (records == null) {
                records = new ArrayList<>(1);
                hub.receivers.put(receiver, records);
            }
            records.add(record);
            for (int i = 0; i < tftpFilter.countActions(); i++) {
                String action = tftpFilter.getAction(i);
                ArrayList<LocalBroadcastHub.ReceiverRecord> actionRecords = hub.actions.get(action);
                if (actionRecords == null) {
                    actionRecords = new ArrayList<>(1);
                    hub.actions.put(action, actionRecords);
                }
                actionRecords.add(record);
            }
        }
        this.adapter.clientTasks = (List<TftpClientThread>) TftpService.clientThreads.clone();
        //noinspection unchecked
        this.adapter.serverTasks = TftpService.isServerRunning() ? (List<TransferThread>) TftpService.getServerThread().server.transfers.clone() : new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.tftp_task_list, container, false);
        expandableListView = view.findViewById(R.id.exp_list);
        adapter = new TaskListAdapter();
        expandableListView.setAdapter(adapter);
        // Both groups start expanded only on a fresh creation; on recreation they are not expanded
        // here.
        if (savedInstanceState == null) {
            expandableListView.expandGroup(0);
            expandableListView.expandGroup(1);
        }
        return view;
    }

    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A progress broadcast matches neither test, so the lists stay as they are and only
            // the redraw below runs, reading the threads' current byte counts.
            if ("tfpt_client_add_remove".equals(action)) adapter.clientTasks = (List<TftpClientThread>) TftpService.clientThreads.clone();
            else if ("tfpt_server_add_remove".equals(action)) adapter.serverTasks = TftpService.isServerRunning() ? (List<TransferThread>) TftpService.getServerThread().server.transfers.clone() : new ArrayList<>();
            adapter.notifyDataSetChanged();
        }
    };

    public class TaskListAdapter extends BaseExpandableListAdapter {
        public List<TransferThread> serverTasks = new ArrayList<>();
        public List<TftpClientThread> clientTasks = new ArrayList<>();

        @Override
        public int getGroupCount() {
            // Fixed layout: 0 is the server group and 1 the client group; every other method keys
            // on these two positions.
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0) return serverTasks.size();
            if (groupPosition == 1) return clientTasks.size();
            return 0;
        }

        @Override
        public String getGroup(int groupPosition) {
            // The server title includes the listening port only while the server runs; it is
            // rebuilt on every group redraw.
            if (groupPosition == 0) return TftpService.isServerRunning() ? getString(R.string.tftp_server_listening, TftpService.getServerThread().server.port) : getString(R.string.tftp_server_not_running);
            if (groupPosition == 1) return getString(R.string.tftp_client_task_list);
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupPosition == 0) return serverTasks.get(childPosition);
            if (groupPosition == 1) return clientTasks.get(childPosition);
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every group and child id is 0 and hasStableIds is false, so the list cannot track
            // rows by id across updates.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            // A recycled row already carries its holder in its tag, so its views are not looked up
            // again.
            if (convertView != null) holder = (GroupViewHolder) convertView.getTag();
            else {
                convertView = LayoutInflater.from(TftpTaskListFragment.this.requireActivity()).inflate(R.layout.task_list_group_item, parent, false);
                holder = new GroupViewHolder();
                holder.title = convertView.findViewById(R.id.title);
                holder.button = convertView.findViewById(R.id.button);
                convertView.setTag(holder);
            }
            holder.title.setText(getGroup(groupPosition));
            // A focusable button in a list row would take focus from the row, so the group itself
            // could no longer be clicked to expand or collapse.
            holder.button.setFocusable(false);
            // A new listener holding this adapter is attached on every bind.
            if (groupPosition == 0) holder.button.setOnClickListener(new ServerGroupClickListener(this));
            else holder.button.setOnClickListener(new ClientGroupClickListener(this));
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView != null) holder = (ChildViewHolder) convertView.getTag();
            else {
                convertView = LayoutInflater.from(TftpTaskListFragment.this.requireActivity()).inflate(R.layout.task_list_child_item, parent, false);
                holder = new ChildViewHolder();
                holder.container = convertView.findViewById(R.id.item);
                holder.title = convertView.findViewById(R.id.title);
                holder.progressBar = convertView.findViewById(R.id.progress_bar);
                holder.details = convertView.findViewById(R.id.details);
                holder.button = convertView.findViewById(R.id.button);
                convertView.setTag(holder);
            }
            if (groupPosition == 0) {
                TransferThread serverTransfer = serverTasks.get(childPosition);
                boolean isReadRequest = serverTransfer.isReadRequest();
                // A read request means the server sends: the local file comes first and the remote
                // host second; for a write the two are swapped. Missing file or remote shows an
                // empty string.
                if (isReadRequest) holder.title.setText(getString(R.string.file_info,
                        serverTransfer.file == null ? "" : serverTransfer.file.getAbsolutePath(),
                        serverTransfer.remote == null ? "" : serverTransfer.remote.getAddress().getHostAddress()));
                else holder.title.setText(getString(R.string.file_info,
                        serverTransfer.remote == null ? "" : serverTransfer.remote.getAddress().getHostAddress(),
                        serverTransfer.file == null ? "" : serverTransfer.file.getAbsolutePath()));
                int fileSize = (int) serverTransfer.connection.transferSize;
                int progress = (int) serverTransfer.bytesTransferred;
                int fileSizeKb = fileSize / 1024;
                // Example: transferSize 5000 and 2600 bytes sent give 4 kb and 2 kb, so the bar
                // runs 2 of 4 and reads "2kb/4kb"; a 800-byte size gives 0 kb and takes the
                // unknown-size branch.
                int progressKb = progress / 1024;
                // Threshold is in KB, as for the client, so any size under 1024 bytes counts as
                // unknown.
                if (fileSizeKb > 0) {
                    holder.progressBar.setIndeterminate(false);
                    holder.progressBar.setMax(fileSizeKb);
                    holder.progressBar.setProgress(progressKb);
                    if (serverTransfer.isAlive()) {
                        if (serverTransfer.isReadRequest()) holder.details.setText(getString(R.string.sending_progress, progressKb + "kb/" + fileSizeKb + "kb"));
                        else holder.details.setText(getString(R.string.receiving_progress, progressKb + "kb/" + fileSizeKb + "kb"));
                    } else {
                        if (serverTransfer.isReadRequest()) holder.details.setText(getString(R.string.sent_done, progressKb + "kb/" + fileSizeKb + "kb"));
                        else holder.details.setText(getString(R.string.received_done, progressKb + "kb/" + fileSizeKb + "kb"));
                    }
                } else {
                    if (serverTransfer.isAlive()) {
                        if (serverTransfer.isReadRequest()) holder.details.setText(getString(R.string.sending_progress, progressKb + "kb"));
                        else holder.details.setText(getString(R.string.receiving_progress, progressKb + "kb"));
                        // Max and progress are cleared before switching to indeterminate, so a
                        // recycled row shows no leftover value.
                        holder.progressBar.setMax(0);
                        holder.progressBar.setProgress(0);
                        holder.progressBar.setIndeterminate(true);
                    } else {
                        if (serverTransfer.isReadRequest()) holder.details.setText(getString(R.string.sent_done, (progressKb) + "kb"));
                        else holder.details.setText(getString(R.string.received_done, (progressKb) + "kb"));
                        // A finished transfer of unknown size shows a full bar.
                        holder.progressBar.setMax(100);
                        holder.progressBar.setProgress(100);
                        holder.progressBar.setIndeterminate(false);
                    }
                }

                // The button is tagged with the thread id; the listeners are handed only the
                // adapter.
                holder.button.setTag(serverTransfer.threadId);
                if (serverTransfer.isAlive()) {
                    holder.container.setBackgroundColor(Color.TRANSPARENT);
                    Drawable icon = ThemeUtils.resolveAttrDrawable(requireContext(), R.attr.ic_action_stop);
                    holder.button.setImageDrawable(icon);
                    holder.button.setOnClickListener(new StopServerTaskListener(this));
                } else {
                    // Finished transfers get the item_done background and a close icon instead of
                    // stop.
                    holder.container.setBackgroundColor(requireContext().getColor(R.color.item_done));
                    Drawable icon = ThemeUtils.resolveAttrDrawable(requireContext(), R.attr.ic_action_close);
                    holder.button.setImageDrawable(icon);
                    holder.button.setOnClickListener(new CloseServerTaskListener(this));
                }

                // Placed after the state branches so an error wins: it overrides the background,
                // empties the bar and replaces the progress text with the message.
                if (serverTransfer.errorMessage != null) {
                    holder.container.setBackgroundColor(requireContext().getColor(R.color.item_error));
                    holder.progressBar.setMax(0);
                    holder.progressBar.setProgress(0);
                    holder.progressBar.setIndeterminate(false);
                    holder.details.setText(serverTransfer.errorMessage);
                }
            } else if (groupPosition == 1) {
                TftpClientThread clientTransfer = clientTasks.get(childPosition);
                // An upload lists the local file name first and host:port second; a download
                // reverses them.
                if (clientTransfer.isUpload()) {
                    holder.title.setText(getString(R.string.file_info,clientTransfer.fileName, clientTransfer.host + ":" + clientTransfer.port));
                } else {
                    holder.title.setText(getString(R.string.file_info, clientTransfer.host + ":" + clientTransfer.port, clientTransfer.fileName));
                }
                int fileSize = (int) clientTransfer.connection.transferSize;
                int progress = (int) clientTransfer.bytesTransferred;
                // Same kilobyte rule as the server branch: under 1024 bytes of total size counts
                // as unknown.
                int fileSizeKb = fileSize / 1024;
                int progressKb = progress / 1024;
                if (fileSizeKb > 0) {
                    holder.progressBar.setIndeterminate(false);
                    holder.progressBar.setMax(fileSizeKb);
                    holder.progressBar.setProgress(progressKb);
                    if (clientTransfer.isAlive()) {
                        if (clientTransfer.isUpload()) holder.details.setText(getString(R.string.sending_progress, progressKb + "kb/" + fileSizeKb + "kb"));
                        else holder.details.setText(getString(R.string.receiving_progress, progressKb + "kb/" + fileSizeKb + "kb"));
                    } else {
                        if (clientTransfer.isUpload()) holder.details.setText(getString(R.string.sent_done, progressKb + "kb/" + fileSizeKb + "kb"));
                        else holder.details.setText(getString(R.string.received_done, progressKb + "kb/" + fileSizeKb + "kb"));
                    }
                } else {
                    if (clientTransfer.isAlive()) {
                        if (clientTransfer.isUpload()) holder.details.setText(getString(R.string.sending_progress, progressKb + "kb"));
                        else holder.details.setText(getString(R.string.receiving_progress, progressKb + "kb"));
                        // Only indeterminate is switched on here; max and progress keep what this
                        // row last had.
                        holder.progressBar.setIndeterminate(true);
                    } else {
                        if (clientTransfer.isUpload()) holder.details.setText(getString(R.string.sent_done, progressKb + "kb"));
                        else holder.details.setText(getString(R.string.received_done, progressKb + "kb"));
                        holder.progressBar.setMax(100);
                        holder.progressBar.setProgress(100);
                        holder.progressBar.setIndeterminate(false);
                    }
                }

                // The client thread's id goes in the tag, where server rows use threadId.
                holder.button.setTag(clientTransfer.id);
                if (clientTransfer.isAlive()) {
                    holder.container.setBackgroundColor(Color.TRANSPARENT);
                    Drawable icon = ThemeUtils.resolveAttrDrawable(requireContext(), R.attr.ic_action_stop);
                    holder.button.setImageDrawable(icon);
                    holder.button.setOnClickListener(new StopClientTaskListener(this));
                } else {
                    holder.container.setBackgroundColor(requireContext().getColor(R.color.item_done));
                    Drawable icon = ThemeUtils.resolveAttrDrawable(requireContext(), R.attr.ic_action_close);
                    holder.button.setImageDrawable(icon);
                    holder.button.setOnClickListener(new RemoveClientTaskListener(this));
                }

                // Like the server branch, an error message overrides the colour, bar and details
                // set above.
                if (clientTransfer.errorMessage != null) {
                    holder.container.setBackgroundColor(requireContext().getColor(R.color.item_error));
                    holder.progressBar.setMax(0);
                    holder.progressBar.setProgress(0);
                    holder.progressBar.setIndeterminate(false);
                    holder.details.setText(clientTransfer.errorMessage);
                }
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows cannot be selected; interaction goes through each row's button.
            return false;
        }

        /**
         * Holds the views of one inflated child row, stored in the row's tag so recycled rows skip
         * findViewById.
         */
        public class ChildViewHolder {
            public View container;
            public TextView title, details;
            public ProgressBar progressBar;
            public ImageButton button;
        }

        /**
         * Group-row counterpart, holding the title and the group's button.
         */
        public class GroupViewHolder {
            public TextView title;
            public ImageButton button;
        }
    }
}
