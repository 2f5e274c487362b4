package unnamed;

import it.valrevan.tftpcs.TftpService;

import java.net.Inet4Address;
import java.util.Iterator;

/**
 * Runs a TftpServer for the service until it is interrupted. Its list of transfers is changed
 * under the lock that TftpServer takes when a transfer starts.
 */
public class TftpServerThread extends Thread {
    public final TftpServer server;

    public TftpServerThread(TftpService service, int port, String folder, Inet4Address onlyFrom, int bits) {
        ServiceListener listener = new ServiceListener(service);
        server = new TftpServer(service, port, folder, onlyFrom, bits, listener);
        // Listener and server refer to each other, so the server is handed over after it is built.
        listener.server = server;
    }

    @Override
    public void run() {
        try {
            server.serve();
        } catch (TftpException ignored) {
        }
    }

    /** Stops the server: its socket closes and its transfers are interrupted. */
    @Override
    public void interrupt() {
        // The flag is set before interrupting, so whatever the interrupt wakes already sees
        // stopped.
        server.stopped = true;
        super.interrupt();
    }

    /** Drops the finished transfers; true when any was dropped. */
    public boolean cleanupRequests() {
        boolean removed = false;
        // TftpServer adds transfers under this lock. Iterating without it could meet a concurrent
        // change.
        synchronized (TftpServer.class) {
            Iterator<TftpServer.TransferThread> iter = server.transfers.iterator();
            while (iter.hasNext()) {
                if (!iter.next().isAlive()) {
                    iter.remove();
                    removed = true;
                }
            }
        }
        return removed;
    }

    public void stopRequest(int id) {
        synchronized (TftpServer.class) {
            for (TftpServer.TransferThread transfer : server.transfers)
                if (transfer.threadId == id)
                    transfer.interrupt();
        }
    }

    /** Drops the transfer with that id when it has finished; true when it was dropped. */
    public boolean removeRequest(int id) {
        synchronized (TftpServer.class) {
            Iterator<TftpServer.TransferThread> iter = server.transfers.iterator();
            while (iter.hasNext()) {
                TftpServer.TransferThread transfer = iter.next();
                // A running transfer is never removed here: stop it, then remove it once it has
                // ended.
                if (transfer.threadId == id && !transfer.isAlive()) {
                    iter.remove();
                    return true;
                }
            }
        }
        return false;
    }
}
