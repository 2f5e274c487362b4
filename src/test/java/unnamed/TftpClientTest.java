/*
 * Tests the TFTP client form of MainActivity from start to finish. The helper connect fills the
 * form, clicks connect, runs the service command that the click started, and joins the client
 * thread it created. The peer is the app's own server started through TftpService, an AsciiPeer
 * that answers one request by hand, or a bound socket that never replies. Other tests cover
 * profiles, the file picker, and field checks that must block the service from starting.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import it.valrevan.common.filepicker.FilePickerActivity;
import it.valrevan.tftpcs.Host;
import it.valrevan.tftpcs.MainActivity;
import it.valrevan.tftpcs.R;
import it.valrevan.tftpcs.TftpService;

@RunWith(RobolectricTestRunner.class)
public class TftpClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The client form is found by its container id, not through a field of the activity.
     */
    private final TftpClientFragment form =
            (TftpClientFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tftp_client);

    @After
    public void stop() throws Exception {
        Host.stopServer();
    }

    /** Fills the form, presses connect, and runs the transfer that the service starts. */
    private TftpClientThread connect(int action, int mode, int port, String local, String remote, String blksize)
            throws Exception {
        form.serverText.setText("127.0.0.1");
        form.portText.setText(String.valueOf(port));
        form.localFileText.setText(local);
        form.remoteFileText.setText(remote);
        form.blksizeText.setText(blksize);
        // Timeout and retries are always 1 and 2, so a silent peer ends the transfer after its
        // retries instead of hanging.
        form.timeoutText.setText("1");
        form.retriesText.setText("2");
        form.actionGroup.check(action);
        form.modeGroup.check(mode);
        activity.findViewById(R.id.connect).performClick();
        TftpService service = Host.runStartedService();
        TftpClientThread client = TftpService.clientThreads.get(0);
        // Waits up to 20 s for the transfer to end before its state is read.
        client.join(20000);
        // The service posts a notification under the client's id.
        assertNotNull(shadowOf(service.notificationManager).getNotification(client.id));
        return client;
    }

    private File startAppServer() throws Exception {
        File root = tmp.newFolder("root");
        int port = Host.freePort();
        // Starts the app's own server on a free port, serving a new folder that is returned so
        // tests can put files in it.
        Intent start = new Intent("tftp_server_start").putExtra("port", port).putExtra("local_folder", root.getPath());
        Robolectric.buildService(TftpService.class, start).create().startCommand(0, 1);
        // Waits until the server's channel exists, so the first request is not lost.
        Host.await(() -> TftpService.getServerThread().server.channel != null);
        return root;
    }

    @Test
    public void getsAndPutsThroughTheForm() throws Exception {
        File root = startAppServer();
        int port = TftpService.getServerThread().server.port;
        // 2563 bytes make five full 512-byte blocks plus a final 3-byte block.
        byte[] data = Host.randomBytes(512 * 5 + 3);
        Files.write(new File(root, "remote.bin").toPath(), data);
        File local = new File(tmp.getRoot(), "local.bin");

        TftpClientThread get = connect(R.id.get, R.id.binary, port, local.getPath(), "remote.bin", "512");
        assertNull(get.errorMessage);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        assertEquals(data.length, get.connection.transferSize);

        TftpClientThread put = connect(R.id.put, R.id.binary, port, local.getPath(), "copy.bin", "1024");
        assertNull(put.errorMessage);
        // The put asked for 1024-byte blocks, and the connection records that size as agreed.
        assertEquals(1024, put.connection.blockSize);
        assertArrayEquals(data, Files.readAllBytes(new File(root, "copy.bin").toPath()));
        // The newer put is listed before the get.
        assertEquals(Arrays.asList(put, get), TftpService.clientThreads);
    }

    /** A peer on loopback that answers a request in netascii without options, as RFC 1350 allows. */
    private static class AsciiPeer extends Thread {
        /**
         * Bound to a free port when the object is built, so its port can be handed to the form
         * before run starts.
         */
        final DatagramSocket socket = new DatagramSocket();
        final byte[] block;
        /**
         * The second packet the client sent, written by this thread and read by the test after
         * join.
         */
        byte[] received;

        AsciiPeer(byte[] block) throws Exception {
            this.block = block;
            // Starts in the constructor, so the peer is already waiting when connect sends the
            // request.
            start();
        }

        @Override
        public void run() {
            try {
                // 600 bytes fit a request and a 4-byte header with a 512-byte block.
                DatagramPacket packet = new DatagramPacket(new byte[600], 600);
                socket.receive(packet);
                // Byte 1 holds the low byte of the opcode. A read request (1) gets a DATA packet
                // (3), block 1, carrying the whole block; a write request gets a 4-byte ACK (4) of
                // block 0. For the 9-byte wire text the DATA reply is 13 bytes.
                byte[] reply = new byte[4 + (packet.getData()[1] == 1 ? block.length : 0)];
                reply[1] = (byte) (packet.getData()[1] == 1 ? 3 : 4);
                reply[3] = (byte) (packet.getData()[1] == 1 ? 1 : 0);
                System.arraycopy(block, 0, reply, 4, reply.length - 4);
                // No option acknowledgement is sent, so the client has to fall back to plain RFC
                // 1350 behaviour.
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                // On a GET this is the client's ACK of block 1; on a PUT it is the client's first
                // DATA packet.
                socket.receive(packet);
                received = Arrays.copyOfRange(packet.getData(), 0, packet.getLength());
                // Acknowledges block 1 only when DATA came in, which lets a PUT finish. A block
                // under 512 bytes ends the transfer, so one block is enough.
                if (received[1] == 3)
                    socket.send(new DatagramPacket(new byte[]{0, 4, 0, 1}, 4, packet.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }
    }

    @Test
    public void asciiModeConvertsLineEndsBothWays() throws Exception {
        // In netascii, CR LF stands for a local LF and CR NUL for a bare CR. So the 9 wire bytes
        // map to the 5 local bytes "a\nb\rc".
        byte[] wire = "a\r\nb\r\0c".getBytes(StandardCharsets.US_ASCII);
        byte[] local = "a\nb\rc".getBytes(StandardCharsets.US_ASCII);
        File file = new File(tmp.getRoot(), "text.txt");

        AsciiPeer server = new AsciiPeer(wire);
        assertNull(connect(R.id.get, R.id.ascii, server.socket.getLocalPort(), file.getPath(), "t", "512").errorMessage);
        assertArrayEquals(local, Files.readAllBytes(file.toPath()));

        // The peer only acknowledges a PUT, so it needs no block to send.
        server = new AsciiPeer(new byte[0]);
        assertNull(connect(R.id.put, R.id.ascii, server.socket.getLocalPort(), file.getPath(), "t", "512").errorMessage);
        server.join(5000);
        // Drops the 4-byte DATA header, leaving the file as the client converted it for the wire.
        assertArrayEquals(wire, Arrays.copyOfRange(server.received, 4, server.received.length));
    }

    @Test
    public void endsWithTheServersErrorOrAfterItsRetries() throws Exception {
        startAppServer();
        String local = new File(tmp.getRoot(), "x").getPath();
        TftpClientThread missing = connect(R.id.get, R.id.binary, TftpService.getServerThread().server.port, local,
                "missing.bin", "512");
        // The app's server answers a missing file with TFTP error code 1, and the client shows
        // that code with the server's text.
        assertEquals(form.getString(R.string.tftp_error, 1, "ENOTFOUND"), missing.errorMessage);

        // This socket is bound but never answers, so the client gives up after its retries with
        // the timeout message.
        try (DatagramSocket silent = new DatagramSocket()) {
            TftpClientThread client = connect(R.id.get, R.id.binary, silent.getLocalPort(), local, "a", "512");
            assertEquals(form.getString(R.string.tftp_error_timeout), client.errorMessage);
        }
    }

    @Test
    public void aProfileFillsEveryField() throws Exception {
        File local = tmp.newFile("local.bin");
        form.actionGroup.check(R.id.put);
        // The transfer's outcome is not checked; only the form values that connect stored under
        // the current profile matter.
        connect(R.id.put, R.id.ascii, 9, local.getPath(), "r.bin", "1024");
        form.profileSpinner.setSelection(1);
        // Lets the spinner's selection callback run before the fields are read.
        Host.idle();
        assertEquals("", form.serverText.getText().toString());
        // Profile 1 holds nothing saved, so the fields show an empty server and GET.
        assertEquals(R.id.get, form.actionGroup.getCheckedRadioButtonId());
        form.profileSpinner.setSelection(0);
        Host.idle();
        EditText[] fields = {form.serverText, form.portText, form.localFileText, form.remoteFileText,
                form.blksizeText, form.timeoutText, form.retriesText};
        String[] saved = {"127.0.0.1", "9", local.getPath(), "r.bin", "1024", "1", "2"};
        for (int i = 0; i < fields.length; i++)
            assertEquals(saved[i], fields[i].getText().toString());
        assertEquals(R.id.put, form.actionGroup.getCheckedRadioButtonId());
        assertEquals(R.id.ascii, form.modeGroup.getCheckedRadioButtonId());
    }

    @Test
    public void theLocalFileIsPickedWithTheFilePicker() {
        form.actionGroup.check(R.id.get);
        activity.findViewById(R.id.browse).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("P06", false));
        // Hands a picked path back as the picker's result, as if it had returned.
        form.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("P03", "/sdcard/picked.bin"));
        assertEquals("/sdcard/picked.bin", form.localFileText.getText().toString());
    }

    @Test
    public void theFormShowsEachBadField() throws Exception {
        String missing = new File(tmp.getRoot(), "missing").getPath();
        // Columns are server, port, remote file, block size, action, the field that should show
        // the error, and the message. The local file never exists, so only the PUT case fails on
        // it. The other cases show that a GET does not need the local file.
        Object[][] cases = {
                {"", "69", "r", "512", R.id.get, form.serverText, form.getString(R.string.error_invalid_host_field)},
                {"127.0.0.1", "0", "r", "512", R.id.get, form.portText, form.getString(R.string.error_out_of_range_field, 1, 65535)},
                {"127.0.0.1", "69", "", "512", R.id.get, form.remoteFileText, form.getString(R.string.error_mandatory_field)},
                {"127.0.0.1", "69", "r", "511", R.id.get, form.blksizeText, form.getString(R.string.error_out_of_range_field, 512, 65464)},
                {"127.0.0.1", "69", "r", "512", R.id.put, form.localFileText, form.getString(R.string.error_file_not_exist)}};
        for (Object[] c : cases) {
            form.serverText.setText((String) c[0]);
            form.portText.setText((String) c[1]);
            form.localFileText.setText(missing);
            form.remoteFileText.setText((String) c[2]);
            form.blksizeText.setText((String) c[3]);
            form.actionGroup.check((Integer) c[4]);
            activity.findViewById(R.id.connect).performClick();
            // String.valueOf turns a missing error into "null", so the check fails plainly instead
            // of throwing.
            assertEquals(c[6], String.valueOf(((EditText) c[5]).getError()));
            assertTrue(((EditText) c[5]).hasFocus());
            // A field error must stop the click from starting any service.
            assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        }
    }
}
