package unnamed;

import android.content.Context;

import it.valrevan.tftpcs.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;

/**
 * The UDP endpoint of one side of a TFTP exchange. receive waits up to timeout seconds and then
 * sends the last packet again, up to retries times.
 */
public class TftpSocket {

    public enum TransferMode {
        /**
         * Mode names are matched regardless of case.
         */
        BINARY("octet"), ASCII("netascii");

        /** The mode's name in a request. */
        public final String name;

        TransferMode(String name) {
            this.name = name;
        }

        /** The mode named in a request, or null for another mode. */
        public static TransferMode of(String name) {
            for (TransferMode mode : values())
                if (mode.name.equalsIgnoreCase(name))
                    return mode;
            return null;
        }
    }

    public Context context;
    /**
     * Volatile, so a stop set by another thread is seen by the loop in receive.
     */
    public volatile boolean stopped;
    /** Seconds to wait for a packet; 0 waits without limit. */
    public int timeout = 5;
    /**
     * Resends after the first timeout. With 5 and 5, receive waits up to 6 × 5 = 30 seconds before
     * failing.
     */
    public int retries = 5;
    public int blockSize = 512;
    public long transferSize;
    public DatagramChannel channel;
    public TftpPacket lastSent;

    public TftpSocket(Context context) {
        this.context = context;
    }

    /** Binds to local, or to any free port when local is null. */
    public void open(InetSocketAddress local) throws IOException {
        channel = DatagramChannel.open();
        // A null address binds to a free port chosen by the system.
        channel.bind(local);
    }

    public void close() {
        try {
            if (channel != null)
                channel.close();
        } catch (IOException ignored) {
        }
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public void send(TftpPacket packet) throws IOException {
        channel.send(packet.getSendBuffer(), packet.address);
        // Only packets sent here are kept for resending on timeout.
        lastSent = packet;
    }

    public void sendError(InetSocketAddress to, TftpPacket.ErrorBody.ErrorCode code) throws IOException {
        sendErrorMessage(to, code, code.name());
    }

    public void sendErrorMessage(InetSocketAddress to, TftpPacket.ErrorBody.ErrorCode code, String message)
            throws IOException {
        // Errors bypass lastSent, so a timeout never resends an error.
        channel.send(TftpPacket.createError(to, code, message).getSendBuffer(), to);
    }

    /**
     * Receives the next packet from the address from (from anyone when null) into the packet, and
     * sets its address to the sender.
     */
    public void receive(InetSocketAddress from, TftpPacket into) throws TftpException {
        int tries = 0;
        while (true) {
            if (stopped)
                throw new TftpException(context.getString(R.string.cancelled_by_user));
            // The datagram fills the array from offset 0 up to capacity. A longer datagram is cut
            // to fit.
            DatagramPacket datagram = new DatagramPacket(into.buffer.array(), into.buffer.capacity());
            try {
                // Set on every pass because the wait starts over. 0 waits without limit.
                channel.socket().setSoTimeout(timeout * 1000);
                channel.socket().receive(datagram);
            } catch (SocketTimeoutException e) {
                // If nothing has been sent yet, the first timeout fails at once.
                if (lastSent == null || ++tries > retries)
                    throw new TftpException(context.getString(R.string.tftp_error_timeout));
                try {
                    channel.send(lastSent.getSendBuffer(), lastSent.address);
                } catch (IOException ignored) {
                }
                continue;
            } catch (IOException e) {
                // A closed channel or an interrupt surfaces here as an I/O error. It is reported
                // as a cancellation when the transfer was stopped.
                throw new TftpException(stopped || Thread.currentThread().isInterrupted() ?
                        context.getString(R.string.cancelled_by_user) : String.valueOf(e.getMessage()));
            }
            InetSocketAddress sender = (InetSocketAddress) datagram.getSocketAddress();
            // Packets from other senders are dropped and do not count as tries. The wait then
            // starts over.
            if (from != null && !from.equals(sender))
                continue;
            // The position is set to the datagram length, because TftpPacket takes its position as
            // the packet's length.
            into.buffer.clear();
            into.buffer.position(datagram.getLength());
            into.address = sender;
            // An unknown opcode or a packet too short to hold one ends receive with
            // MalformedPacketException instead of being skipped.
            into.getType();
            return;
        }
    }
}
