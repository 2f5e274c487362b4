/*
 * Drives the TFTP server through its settings form. startServer fills port, folder and subnet
 * filter, presses the toggle, runs the service that starts, and waits until the server listens.
 * The atftp command-line client and raw packets sent from test sockets then check the files served
 * and stored. They also check the refusals and the error text each transfer keeps, and the subnet
 * filter. The same form's field checks and profiles are tested as well.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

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
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import it.valrevan.tftpcs.Host;
import it.valrevan.tftpcs.MainActivity;
import it.valrevan.tftpcs.R;
import it.valrevan.tftpcs.TftpService;

@RunWith(RobolectricTestRunner.class)
public class TftpServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final TftpSettingsFragment form = activity.tftpServerFragment;
    /**
     * Set by startServer to the service its toggle click started.
     */
    private TftpService service;
    /**
     * Set by startServer; atftp and request both send to it.
     */
    private int port;

    @After
    public void stop() throws Exception {
        Host.stopServer();
    }

    /** Fills the form and presses the toggle; the service it starts runs until the port answers. */
    private File startServer(String subnet) throws Exception {
        File root = tmp.newFolder("root");
        port = Host.freePort();
        form.portEdit.setText(String.valueOf(port));
        form.directoryEdit.setText(root.getPath());
        form.subnetEdit.setText(subnet);
        form.toggleButton.performClick();
        service = Host.runStartedService();
        // Both checks are needed: the server must be running and its channel must be open before
        // any client sends.
        Host.await(() -> TftpService.isServerRunning() && TftpService.getServerThread().server.channel != null);
        return root;
    }

    private int atftp(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "atftp";
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = "127.0.0.1";
        command[args.length + 2] = String.valueOf(port);
        return Host.run(tmp.getRoot(), command);
    }

    @Test
    public void servesAFolderToAStandardClientAndStops() throws Exception {
        File root = startServer("127.0.0.1/8");
        assertEquals(form.getString(R.string.stop_server), form.toggleButton.getText().toString());
        // 3684 bytes: seven full 512-byte blocks and a 100-byte tail.
        byte[] data = Host.randomBytes(512 * 7 + 100);
        Files.write(new File(root, "get.bin").toPath(), data);

        assertEquals(0, atftp("-g", "-r", "get.bin", "-l", "plain.bin"));
        // The same download with options: 1024-byte blocks, a tsize of 0 that asks the server for
        // the size, and a 2 s timeout.
        assertEquals(0, atftp("--option", "blksize 1024", "--option", "tsize 0", "--option", "timeout 2",
                "-g", "-r", "get.bin", "-l", "options.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "plain.bin").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "options.bin").toPath()));

        assertEquals(0, atftp("-p", "-l", "plain.bin", "-r", "put.bin"));
        // An upload that states its real size, 3684, in tsize.
        assertEquals(0, atftp("--option", "blksize 1024", "--option", "tsize " + data.length,
                "-p", "-l", "plain.bin", "-r", "put2.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File(root, "put.bin").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(root, "put2.bin").toPath()));

        // The foreground notification: idle icon, and a tap opens the task list
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat_tftp_server_idle, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("show_stask_list", tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // The toggle stops the server and frees the port
        TftpServerThread thread = TftpService.getServerThread();
        form.toggleButton.performClick();
        Host.runStartedService();
        thread.join(5000);
        // Binding the port again throws if the stopped server still holds it.
        new DatagramSocket(port).close();
        assertEquals(form.getString(R.string.start_server), form.toggleButton.getText().toString());

        // Restarted as sticky after the process was killed, the service gets no intent and stops
        TftpService restarted = Robolectric.buildService(TftpService.class).create().get();
        // A null intent with start id 2 is the call a sticky restart makes; the service must stop
        // itself.
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    /** Sends a request from a socket of the test and returns the answer, or null on none. */
    private DatagramPacket request(DatagramSocket socket, int opcode, String name, String mode) throws Exception {
        // A 2-byte big-endian opcode, then the name and mode, each ending in a zero byte. The
        // buffer's position gives the length sent.
        ByteBuffer packet = ByteBuffer.allocate(100).putShort((short) opcode);
        packet.put((name + "\0" + mode + "\0").getBytes(StandardCharsets.US_ASCII));
        socket.send(new DatagramPacket(packet.array(), packet.position(), InetAddress.getLoopbackAddress(), port));
        DatagramPacket answer = new DatagramPacket(new byte[600], 600);
        // Waits at most 2 s; no answer gives null, which is how a filtered client is detected.
        socket.setSoTimeout(2000);
        try {
            socket.receive(answer);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return answer;
    }

    private static int opcode(DatagramPacket packet) {
        // Reads the first two bytes big-endian: 3 is DATA, 4 is ACK and 5 is ERROR.
        return ByteBuffer.wrap(packet.getData()).getShort(0);
    }

    @Test
    public void refusesWithAnErrorKeptOnTheTransfer() throws Exception {
        // An empty subnet sets no filter.
        File root = startServer("");
        Files.write(new File(root, "a.txt").toPath(), new byte[10]);
        try (DatagramSocket socket = new DatagramSocket()) {
            // A path leaving the root, a missing file and netascii mode must each get an ERROR
            // packet. The name labels any failure.
            String[][] refused = {{"../a.txt", "octet"}, {"missing.bin", "octet"}, {"a.txt", "netascii"}};
            for (String[] request : refused)
                assertEquals(request[0], 5, opcode(request(socket, 1, request[0], request[1])));

            // A write in progress holds the file: the run icon shows, and a read of it is refused
            assertEquals(4, opcode(request(socket, 2, "held.bin", "octet")));
            TftpServer server = TftpService.getServerThread().server;
            Host.await(() -> server.activeCount == 1 && shadowOf(service.notificationManager).getNotification(1)
                    .getSmallIcon().getResId() == R.drawable.ic_stat_tftp_server_run);
            try (DatagramSocket other = new DatagramSocket()) {
                assertEquals(5, opcode(request(other, 1, "held.bin", "octet")));
            }
            // Five transfers: three refused reads, the held write and the refused read of it.
            Host.await(() -> server.transfers.size() == 5);
            // Newest first: the refused read of held.bin, then the held write with no error yet,
            // then the three first refusals in reverse order.
            String[] errors = {
                    form.getString(R.string.tftp_error_file_in_use, new File(root, "held.bin").getAbsolutePath()),
                    null,
                    form.getString(R.string.tftp_error_only_binary, new File(root, "a.txt").getAbsolutePath()),
                    form.getString(R.string.tftp_error_file_cant_read, new File(root, "missing.bin").getAbsolutePath()),
                    form.getString(R.string.tftp_error_backdir, "../a.txt")};
            for (int i = 0; i < errors.length; i++)
                assertEquals(errors[i], server.transfers.get(i).errorMessage);
            // Ends the held write, which would otherwise stay waiting for data.
            server.transfers.get(1).interrupt();
        }
    }

    @Test
    public void aClientOutsideTheFilterGetsNoAnswer() throws Exception {
        File root = startServer("10.0.0.0/8");
        Files.write(new File(root, "a.bin").toPath(), new byte[10]);
        try (DatagramSocket socket = new DatagramSocket()) {
            assertNull(request(socket, 1, "a.bin", "octet"));
            assertTrue(TftpService.getServerThread().server.transfers.isEmpty());

            // Started again with the filter cleared, the server answers every client
            TftpServerThread thread = TftpService.getServerThread();
            // Stops the server and waits for its thread, so the same port is free to start on
            // again.
            form.toggleButton.performClick();
            Host.runStartedService();
            thread.join(5000);
            form.subnetEdit.setText("");
            form.toggleButton.performClick();
            Host.runStartedService();
            Host.await(() -> TftpService.isServerRunning() && TftpService.getServerThread().server.channel != null);
            // With the filter cleared, the read is answered with DATA.
            assertEquals(3, opcode(request(socket, 1, "a.bin", "octet")));
        }
    }

    @Test
    public void theFormShowsEachBadField() throws Exception {
        String folder = tmp.getRoot().getPath();
        String file = tmp.newFile("file").getPath();
        // Columns are port, folder, subnet, the field that should show the error, and the message.
        // The server port must be 1024 to 65535, a prefix over 32 is rejected, and so is a bare
        // "/".
        Object[][] cases = {
                {"69", folder, "", form.portEdit, form.getString(R.string.error_out_of_range_field, 1024, 65535)},
                {"1069", "", "", form.directoryEdit, form.getString(R.string.error_mandatory_field)},
                {"1069", file, "", form.directoryEdit, form.getString(R.string.error_must_be_directory)},
                {"1069", folder, "10.0.0.1/40", form.subnetEdit, form.getString(R.string.error_must_be_ip_address_or_subnet)},
                {"1069", folder, "/", form.subnetEdit, form.getString(R.string.error_must_be_ip_address_or_subnet)}};
        for (Object[] c : cases) {
            form.portEdit.setText((String) c[0]);
            form.directoryEdit.setText((String) c[1]);
            form.subnetEdit.setText((String) c[2]);
            form.toggleButton.performClick();
            assertEquals(c[4], String.valueOf(((android.widget.EditText) c[3]).getError()));
            // Each rejected form must start no service.
            assertNull(Host.runStartedService());
        }
        assertFalse(TftpService.isServerRunning());
    }

    @Test
    public void aProfileFillsThePortAndFolderSavedUnderIt() throws Exception {
        File root = startServer("");
        // Profile 1 has nothing saved, so it shows port 1069 and an empty folder.
        form.profileSpinner.setSelection(1);
        Host.idle();
        assertEquals("1069", form.portEdit.getText().toString());
        assertEquals("", form.directoryEdit.getText().toString());
        form.profileSpinner.setSelection(0);
        Host.idle();
        // Profile 0 gets back the port and folder that startServer used.
        assertEquals(String.valueOf(port), form.portEdit.getText().toString());
        assertEquals(root.getPath(), form.directoryEdit.getText().toString());
    }
}
