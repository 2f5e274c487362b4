/*
 * Moves one file between this device and a TFTP server on its own thread. run shows an ongoing
 * notification and calls transfer, which sends the request and handles the server's first reply.
 * transfer then hands over to sendBlocks or receiveBlocks, which move the data one block and one
 * ACK at a time. Any exception becomes errorMessage, and the final notification shows it or the
 * byte count. interrupt sets the socket's stopped flag, and a stopped transfer removes its
 * notification instead of showing a result.
 */
package unnamed;

import androidx.core.app.NotificationCompat;

import it.valrevan.tftpcs.R;
import it.valrevan.tftpcs.TftpService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One client transfer (RRQ or WRQ, RFC 1350) asking for the options blksize, timeout and tsize.
 * netascii turns the local line ends into CR LF on the wire and back.
 */
public class TftpClientThread extends Thread {
    public enum RequestType {GET, PUT}

    /** Notification ids; 1 is the server's. */
    private static final AtomicInteger nextId = new AtomicInteger(ServiceListener.NOTIFICATION_ID);

    /**
     * incrementAndGet on the shared counter gives the threads 2, 3, 4 and so on, so each transfer
     * has its own notification.
     */
    public final int id = nextId.incrementAndGet();
    public final TftpService service;
    public final RequestType requestType;
    public final String host;
    public final int port;
    public final String fileName;
    public final String remoteFile;
    public final TftpSocket.TransferMode mode;
    public final TftpSocket connection;
    public final int blockSize;
    /**
     * Volatile because the service's task list reads it from other threads while this thread
     * writes it.
     */
    public volatile long bytesTransferred;
    public volatile String errorMessage;
    private final NotificationCompat.Builder notification;
    private long lastNotified;

    public TftpClientThread(TftpService service, RequestType requestType, String host, int port, String localFile,
                            String remoteFile, TftpSocket.TransferMode mode, int blockSize, int timeout, int retries) {
        this.service = service;
        this.requestType = requestType;
        this.host = host;
        this.port = port;
        this.fileName = localFile;
        this.remoteFile = remoteFile;
        this.mode = mode;
        this.blockSize = blockSize;
        connection = new TftpSocket(service);
        connection.timeout = timeout;
        connection.retries = retries;
        // The title puts the source first: the local file for an upload, host:port for a download.
        notification = new NotificationCompat.Builder(service, service.getNotificationChannelId())
                .setSmallIcon(R.drawable.ic_stat_tftp_server_run)
                .setContentTitle(isUpload() ? service.getString(R.string.file_info, fileName, host + ":" + port)
                        : service.getString(R.string.file_info, host + ":" + port, fileName));
    }

    public boolean isUpload() {
        return requestType == RequestType.PUT;
    }

    @Override
    public void interrupt() {
        // The flag is set before the thread is interrupted. run checks it after the socket closes
        // and cancels the notification instead of reporting a result.
        connection.stopped = true;
        super.interrupt();
    }

    @Override
    public void run() {
        // An indeterminate bar shows until a known size lets progress draw a real one.
        service.showNotification(id, notification.setOngoing(true).setProgress(0, 0, true).build());
        service.notifyClientsChanged();
        try {
            connection.open(null);
            transfer(new InetSocketAddress(InetAddress.getByName(host), port));
        } catch (Exception e) {
            errorMessage = e.getMessage();
        } finally {
            connection.close();
        }
        if (connection.stopped) {
            service.cancelNotification(id);
        } else {
            String done = service.getString(isUpload() ? R.string.sent_done : R.string.received_done,
                    bytesTransferred / 1024 + "kb");
            service.showNotification(id, notification.setOngoing(false).setProgress(0, 0, false)
                    .setContentText(errorMessage != null ? errorMessage : done).build());
        }
        service.notifyClientsChanged();
    }

    private void transfer(InetSocketAddress server) throws IOException, TftpException {
        TftpOptions options = new TftpOptions();
        options.setBlockSize(blockSize);
        options.setTimeout(connection.timeout);
        long localSize = new File(fileName).length();
        // The size of a netascii transfer is not known before it ends, so it is asked only in binary.
        if (mode == TftpSocket.TransferMode.BINARY)
            options.setTransferSize(isUpload() ? localSize : 0);
        InputStream in = null;
        if (isUpload()) {
            in = new BufferedInputStream(new FileInputStream(fileName));
            if (mode == TftpSocket.TransferMode.ASCII)
                in = new NetasciiInputStream(in);
            else
                connection.transferSize = localSize;
        }
        connection.send(TftpPacket.createRequest(server, isUpload() ? TftpPacket.PacketType.WRQ
                : TftpPacket.PacketType.RRQ, remoteFile, mode, options));

        // The server answers from its own port, which the rest of the transfer talks to.
        TftpPacket reply = new TftpPacket(null, Math.max(blockSize, 512));
        try {
            do {
                connection.receive(null, reply);
            } while (!reply.address.getAddress().equals(server.getAddress()));
            if (reply.getType() == TftpPacket.PacketType.ERROR)
                throw peerError(reply);
            if (reply.getType() == TftpPacket.PacketType.OACK) {
                TftpOptions accepted = reply.getOptionAck();
                if (accepted.hasBlockSize())
                    connection.setBlockSize(accepted.getBlockSize());
                if (accepted.hasTransferSize() && !isUpload())
                    connection.transferSize = accepted.getTransferSize();
            } else if (isUpload()) {
                // Without an OACK, an upload must get ACK of block 0 before block 1 is sent. Any
                // other packet type makes expectAck throw.
                expectAck(reply, 0);
            }
            if (isUpload())
                sendBlocks(reply.address, in);
        } finally {
            // The local input is closed here even when sending fails, so the file handle does not
            // outlive the transfer.
            if (in != null)
                in.close();
        }
        if (!isUpload()) {
            // The local file is opened only after the server accepted the request, so a refused
            // download does not create or truncate it.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
            try {
                if (mode == TftpSocket.TransferMode.ASCII)
                    out = new NetasciiOutputStream(out);
                // After an OACK no data has arrived yet, so receiveBlocks starts by sending ACK 0.
                // Otherwise the reply already holds block 1 and is handed over as it is.
                receiveBlocks(reply.address, reply.getType() == TftpPacket.PacketType.OACK ? null : reply, out);
            } finally {
                out.close();
            }
        }
    }

    /** Throws the peer's error, or the error of a packet that is not the ACK of block. */
    private boolean expectAck(TftpPacket packet, int block) throws TftpException {
        TftpPacket.PacketType type = packet.getType();
        if (type == TftpPacket.PacketType.ERROR)
            throw peerError(packet);
        if (type != TftpPacket.PacketType.ACK)
            throw new TftpException(service.getString(R.string.tftp_error_expected_but_received,
                    TftpPacket.PacketType.ACK.name(), type.name()));
        // Returns false for an ACK of another block, such as a duplicate of an earlier one, so the
        // caller keeps waiting instead of failing.
        return ((TftpPacket.AckBodyImpl) packet.getAck()).getBlockNumber() == block;
    }

    private TftpException peerError(TftpPacket packet) throws MalformedPacketException {
        TftpPacket.ErrorBodyImpl error = (TftpPacket.ErrorBodyImpl) packet.getError();
        return new TftpException(service.getString(R.string.tftp_error, error.getCode().code, error.getMessage()));
    }

    private void sendBlocks(InetSocketAddress remote, InputStream in) throws IOException, TftpException {
        TftpPacket data = new TftpPacket(remote, connection.blockSize);
        TftpPacket ack = new TftpPacket(remote, 512);
        int block = 0;
        int length;
        do {
            // Block numbers wrap at 16 bits: 65535 + 1 is 65536, and masking with 0xFFFF makes it
            // 0.
            block = (block + 1) & 0xFFFF;
            data.buffer.clear();
            data.buffer.putShort(TftpPacket.PacketType.DATA.opcode).putShort((short) block);
            length = 0;
            // Reads until the block is full or the stream gives no more bytes, since one read may
            // return less than asked for.
            for (int n; length < connection.blockSize && (n = in.read(data.buffer.array(), 4 + length,
                    connection.blockSize - length)) > 0; )
                length += n;
            // The position records the packet length, a 4-byte header plus the data; receiveBlocks
            // reads lengths back the same way.
            data.buffer.position(4 + length);
            connection.send(data);
            do {
                connection.receive(remote, ack);
            } while (!expectAck(ack, block));
            bytesTransferred += length;
            progress();
        } while (length == connection.blockSize);
    }

    /** Receives the data blocks, starting with first when the server sent block 1 without an OACK. */
    private void receiveBlocks(InetSocketAddress remote, TftpPacket first, OutputStream out)
            throws IOException, TftpException {
        TftpPacket data = first != null ? first : new TftpPacket(remote, connection.blockSize);
        // One ACK packet is reused. It always carries the last acknowledged block number, starting
        // at 0, so resending it repeats that acknowledgement.
        TftpPacket ack = TftpPacket.createAck(remote, 0);
        if (first == null)
            connection.send(ack);
        int expected = 1;
        while (true) {
            // On the first pass a packet handed over by transfer is used instead of waiting for a
            // new one.
            if (first == null)
                connection.receive(remote, data);
            first = null;
            TftpPacket.PacketType type = data.getType();
            if (type == TftpPacket.PacketType.ERROR)
                throw peerError(data);
            if (type != TftpPacket.PacketType.DATA)
                throw new TftpException(service.getString(R.string.tftp_error_expected_but_received,
                        TftpPacket.PacketType.DATA.name(), type.name()));
            int block = ((TftpPacket.DataBodyImpl) data.getData()).getBlockNumber();
            if (block == expected) {
                // The data length is the packet length minus the 4-byte header. A length below the
                // block size marks the last block.
                int length = data.buffer.position() - 4;
                out.write(data.buffer.array(), 4, length);
                ((TftpPacket.AckBodyImpl) ack.getAck()).setBlockNumber(block);
                connection.send(ack);
                bytesTransferred += length;
                progress();
                if (length < connection.blockSize)
                    return;
                // Blocks that are neither the expected one nor the previous one are ignored, and
                // the loop waits for the next packet.
                expected = (expected + 1) & 0xFFFF;
            } else if (block == ((expected - 1) & 0xFFFF)) {
                // The ACK was lost: send it again
                connection.send(ack);
            }
        }
    }

    private void progress() {
        long size = connection.transferSize;
        long now = System.currentTimeMillis();
        // The bar is redrawn at most once per second, and only when the total size is known;
        // notifyProgressUpdate still runs on every block.
        if (size > 0 && now - lastNotified >= 1000) {
            lastNotified = now;
            // Both values are in KiB so they fit in an int. A 3,000,000-byte file gives a maximum
            // of 2929.
            service.showNotification(id, notification.setProgress((int) (size / 1024), (int) (bytesTransferred / 1024),
                    false).build());
        }
        service.notifyProgressUpdate();
    }

    /** Local bytes to netascii: LF becomes CR LF, a lone CR becomes CR NUL. */
    private static class NetasciiInputStream extends InputStream {
        private final InputStream in;
        /**
         * Holds the second byte of an expanded pair, or -1 when none is waiting. Example: "a\nb"
         * reads as a, CR, LF, b.
         */
        private int pending = -1;

        NetasciiInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            if (pending >= 0) {
                int c = pending;
                pending = -1;
                return c;
            }
            int c = in.read();
            if (c == '\n') {
                pending = '\n';
                return '\r';
            }
            if (c == '\r')
                pending = 0;
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = 0;
            for (int c; n < len && (c = read()) >= 0; n++)
                b[off + n] = (byte) c;
            // -1 is returned only when the stream ended before any byte was read. A zero-length
            // request returns 0.
            return n == 0 && len > 0 ? -1 : n;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /** netascii to local bytes: CR LF becomes LF, CR NUL becomes CR. */
    private static class NetasciiOutputStream extends OutputStream {
        private final OutputStream out;
        /**
         * Set after a CR whose meaning depends on the next byte, which decides between a line end,
         * a literal CR and a lone CR.
         */
        private boolean carriageReturn;

        NetasciiOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int c) throws IOException {
            if (carriageReturn) {
                carriageReturn = false;
                if (c == '\n' || c == 0) {
                    out.write(c == 0 ? '\r' : '\n');
                    return;
                }
                // A CR followed by any other byte is written as it is. The other byte then goes
                // through the checks below, so a second CR sets the flag again.
                out.write('\r');
            }
            if (c == '\r')
                carriageReturn = true;
            else
                out.write(c);
        }

        @Override
        public void close() throws IOException {
            // A CR still pending at the end has no following byte and is written as a plain CR.
            if (carriageReturn)
                out.write('\r');
            out.close();
        }
    }
}
