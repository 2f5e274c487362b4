package it.valrevan.tftpcs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.DatagramSocket;
import java.util.concurrent.TimeUnit;

import unnamed.TftpServerThread;

/** What Android does for the app under test: runs started services, and tools on loopback. */
public final class Host {
    private Host() {
    }

    /** Takes the next service start that the app asked for and runs it, as Android would. */
    public static TftpService runStartedService() {
        // Null when the app asked for no service start.
        Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null)
            return null;
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(TftpService.class, intent).create().startCommand(0, 1).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the condition holds, idling the main looper in between. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 seconds, then one last idle and check.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        if (!condition.getAsBoolean())
            throw new AssertionError("condition not reached");
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed before returning, so the
        // port is only likely to stay free.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Stops a server left by a test, since the service keeps it in a static field. */
    public static void stopServer() throws InterruptedException {
        TftpServerThread thread = TftpService.serverThread;
        // Cleared first so later tests start without a server; the old thread gets up to 5 seconds
        // to end.
        TftpService.serverThread = null;
        if (thread != null) {
            thread.interrupt();
            thread.join(5000);
        }
        TftpService.clientThreads.clear();
    }

    /** Runs a program and returns its exit code. */
    public static int run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        // Waits up to 60 seconds before destroying the process.
        if (!process.waitFor(60, TimeUnit.SECONDS))
            process.destroy();
        return process.exitValue();
    }

    public static byte[] randomBytes(int length) {
        byte[] data = new byte[length];
        // Seeded with the length, so the same length gives the same bytes on every run.
        new java.util.Random(length).nextBytes(data);
        return data;
    }
}
