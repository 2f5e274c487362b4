/*
 * Runs real TFTP transfers over loopback under Robolectric and checks what the task list shows for
 * them and what its row and group buttons do. The activity is opened with the "show_stask_list"
 * intent, and its task list adapter is read directly: group 0 lists server transfers and group 1
 * client transfers, newest first. Transfers start by building TftpService with an intent. Each
 * button click hands the service a command, which Host.runStartedService then runs before the list
 * is checked again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import it.valrevan.tftpcs.Host;
import it.valrevan.tftpcs.MainActivity;
import it.valrevan.tftpcs.R;
import it.valrevan.tftpcs.TftpService;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Built in a field initializer, so JUnit gives each test method a fresh activity and adapter.
     */
    private final MainActivity activity =
            Robolectric.buildActivity(MainActivity.class, new Intent("show_stask_list")).setup().get();
    private final TftpTaskListFragment.TaskListAdapter adapter = activity.taskListFragment.adapter;
    private int port;

    @After
    public void stop() throws Exception {
        // JUnit runs this after each test, even a failing one, so a server one test starts does
        // not stay up for the next.
        Host.stopServer();
    }

    private void startService(Intent intent) {
        // Robolectric runs onCreate and then onStartCommand with flags 0 and start id 1 on the
        // test thread.
        Robolectric.buildService(TftpService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Starts a binary GET with 512-byte blocks, a 1 s timeout and 1 retry, saving under the same
     * name in the temporary root. It returns index 0 of the client list, the thread just added,
     * because the list keeps the newest first.
     */
    private TftpClientThread get(int port, String remote) throws Exception {
        startService(new Intent("tftp_client_get").putExtra("server", "127.0.0.1").putExtra("port", port)
                .putExtra("local_file", new File(tmp.getRoot(), remote).getPath()).putExtra("remote_file", remote)
                .putExtra("mode", "BINARY").putExtra("blksize", 512).putExtra("timeout", 1).putExtra("retries", 1));
        return TftpService.clientThreads.get(0);
    }

    private View row(int group, int child) {
        // No view is passed in for reuse, so each call builds a new row from the adapter's current
        // state.
        return adapter.getChildView(group, child, false, null, activity.taskListFragment.expandableListView);
    }

    private String details(int group, int child) {
        return ((TextView) row(group, child).findViewById(R.id.details)).getText().toString();
    }

    private int background(int group, int child) {
        return ((ColorDrawable) row(group, child).findViewById(R.id.item).getBackground()).getColor();
    }

    @Test
    public void followsStopsAndRemovesTransfers() throws Exception {
        File root = tmp.newFolder("root");
        // 2563 bytes is 2.5 KiB, which the rows show whole as "2kb/2kb".
        Files.write(new File(root, "a.bin").toPath(), Host.randomBytes(2563));
        port = Host.freePort();
        startService(new Intent("tftp_server_start").putExtra("port", port).putExtra("local_folder", root.getPath()));
        // Requests are only sent once the server's channel exists, so none arrives before it
        // listens.
        Host.await(() -> TftpService.getServerThread().server.channel != null);
        assertEquals(activity.getString(R.string.tftp_server_listening, port), adapter.getGroup(0));

        // A finished client transfer and the server's side of it
        get(port, "a.bin").join(10000);
        // The server side may end after the client does, so this also waits for the server task to
        // stop before the done state is read.
        Host.await(() -> adapter.getChildrenCount(0) == 1 && adapter.getChildrenCount(1) == 1
                && !adapter.serverTasks.get(0).isAlive());
        assertEquals(activity.getString(R.string.sent_done, "2kb/2kb"), details(0, 0));
        assertEquals(activity.getString(R.string.received_done, "2kb/2kb"), details(1, 0));
        assertEquals(activity.getColor(R.color.item_done), background(1, 0));

        // A failed one shows its error
        TftpClientThread failed = get(port, "missing.bin");
        failed.join(10000);
        Host.await(() -> adapter.getChildrenCount(1) == 2 && !adapter.clientTasks.get(0).isAlive());
        assertEquals(failed.errorMessage, details(1, 0));
        assertEquals(activity.getColor(R.color.item_error), background(1, 0));

        // Its row button removes it
        row(1, 0).findViewById(R.id.button).performClick();
        Host.runStartedService();
        // Only the finished a.bin client is left.
        Host.await(() -> adapter.getChildrenCount(1) == 1);

        // A running server transfer is stopped from its row
        try (DatagramSocket socket = new DatagramSocket()) {
            // A raw TFTP write request (opcode 2) for held.bin in octet mode. The socket never
            // sends data, so the server transfer stays alive and waiting.
            byte[] wrq = "\0\2held.bin\0octet\0".getBytes("US-ASCII");
            socket.send(new DatagramPacket(wrq, wrq.length, InetAddress.getLoopbackAddress(), port));
            // Three server rows: the a.bin send, the refused missing.bin read and this write.
            Host.await(() -> adapter.getChildrenCount(0) == 3 && adapter.serverTasks.get(0).isAlive());
            // No data block has come in yet, so the progress reads "0kb".
            assertEquals(activity.getString(R.string.receiving_progress, "0kb"), details(0, 0));
            row(0, 0).findViewById(R.id.button).performClick();
            Host.runStartedService();
            Host.await(() -> !adapter.serverTasks.get(0).isAlive());
            assertEquals(activity.getString(R.string.cancelled_by_user), details(0, 0));
        }

        // A stopped client transfer leaves the list
        try (DatagramSocket silent = new DatagramSocket()) {
            // The silent socket is bound but never replies, so this client keeps waiting and is
            // still running when its button is pressed.
            TftpClientThread running = get(silent.getLocalPort(), "b.bin");
            Host.await(() -> adapter.getChildrenCount(1) == 2);
            row(1, 0).findViewById(R.id.button).performClick();
            Host.runStartedService();
            running.join(5000);
            // Back to the one finished a.bin row.
            Host.await(() -> adapter.getChildrenCount(1) == 1);
        }
    }

    @Test
    public void groupButtonsCleanUpOnlyFinishedTransfers() throws Exception {
        try (DatagramSocket silent = new DatagramSocket()) {
            // Nothing answers on loopback port 1, so with a 1 s timeout and 1 retry this client
            // ends on its own.
            TftpClientThread finished = get(1, "a.bin");
            finished.join(5000);
            TftpClientThread running = get(silent.getLocalPort(), "b.bin");
            Host.await(() -> adapter.getChildrenCount(1) == 2);
            // The header view of group 1 carries the button that clears the client group.
            adapter.getGroupView(1, true, null, activity.taskListFragment.expandableListView)
                    .findViewById(R.id.button).performClick();
            Host.runStartedService();
            Host.await(() -> adapter.getChildrenCount(1) == 1);
            // Only the finished client went; the running one stays listed.
            assertTrue(adapter.clientTasks.contains(running));
            // Stops the still-running client before its silent peer is closed.
            running.interrupt();
        }
    }
}
