/*
 * Runs a TFTP server: serve binds the listening socket on port, loops on requests until stopped is
 * set, drops senders outside the optional IPv4 subnet and starts one TransferThread per accepted
 * request. Each thread opens its own socket and refuses paths with a ".." segment. It then opens
 * and locks the file under rootDir and answers options with an OACK. Next it sends the file for
 * RRQ or writes it for WRQ, one acknowledged block at a time. The static callbacks update
 * activeCount and transfers under the class lock and drive the listener's notification icon and
 * refresh notices. When serving ends, the socket closes and live transfers are interrupted.
 */
package unnamed;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import it.valrevan.tftpcs.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class TftpServer extends TftpSocket {

    public interface Listener {
    }

    /**
     * The allowed IPv4 subnet is held as unsigned 32-bit values in longs. A network of 0 turns the
     * address filter off.
     */
    public long netmask;
    public long network;
    public int port;
    /**
     * Transfers are kept newest first. onTransferStarted adds to the list and the shutdown sweep
     * in serve iterates it, both holding the TftpServer class lock.
     */
    public ArrayList<TransferThread> transfers;
    public Listener listener;
    public int activeCount;
    /**
     * threadCounter is pre-incremented for each accepted request, so transfer ids start at 1.
     */
    public int threadCounter;
    public TftpFile rootDir;

    /**
     * Counts a new transfer, lists it first and updates the listener's notification and state.
     * Transfers start and end under one lock, so the count and the icon follow them in order.
     */
    public static synchronized void onTransferStarted(TftpServer server, TransferThread thread) {
        // Runs on the transfer thread at the start of run, before the request is checked, so
        // requests that are later rejected are also counted and listed.
        server.activeCount++;
        server.transfers.add(0, thread);
        Listener listener = server.listener;

        if (listener != null) {
            // The listener is cast to ServiceListener here and in the other callbacks, so a
            // listener of any other Listener type fails with ClassCastException.
            ServiceListener serviceListener = (ServiceListener) listener;
            // First active transfer: switch the notification to the running icon
            if (serviceListener.server.activeCount == 1) {
                NotificationCompat.Builder builder = serviceListener.notificationBuilder;
                builder.setSmallIcon(R.drawable.ic_stat_tftp_server_run);
                serviceListener.service.showNotification(serviceListener.notificationId, builder.build());
            }
            serviceListener.service.notifyServerChanged();
        }
    }

    /**
     * Not synchronized: transfer threads call this once per data block, and it only asks the
     * service to refresh progress.
     */
    public static void onTransferProgress(TftpServer server, TransferThread thread) {
        Listener listener = server.listener;
        if (listener != null) {
            ((ServiceListener) listener).service.notifyProgressUpdate();
        }
    }

    /**
     * Called from run's finally, pairing with onTransferStarted. Holding the class lock keeps the
     * zero check consistent with a transfer starting at the same time.
     */
    public static synchronized void onTransferEnded(TftpServer server, TransferThread thread) {
        server.activeCount--;
        Listener listener = server.listener;
        if (listener != null) {
            ServiceListener serviceListener = (ServiceListener) listener;
            // No transfers left: switch the notification back to the idle icon
            if (serviceListener.server.activeCount == 0) {
                NotificationCompat.Builder builder = serviceListener.notificationBuilder;
                builder.setSmallIcon(R.drawable.ic_stat_tftp_server_idle);
                serviceListener.service.showNotification(serviceListener.notificationId, builder.build());
            }
            serviceListener.service.notifyServerChanged();
        }
    }

    /**
     * Called when a transfer stops; failure paths set errorMessage before calling it.
     */
    public static void onTransferDone(TftpServer server, TransferThread thread) {
        Listener listener = server.listener;
        if (listener != null) {
            ((ServiceListener) listener).service.notifyProgressUpdate();
        }

    }

    public static boolean isBackPath(TftpServer server, String path) {
        // Backslashes become slashes first, so "dir\..\x" turns into "dir/../x", whose middle
        // segment is "..", and the method returns true. Only a segment that is exactly ".."
        // counts, so "a..b" passes.
        String normalized = path.replace('\\', '/');
        for (String segment : normalized.split("/")) {
            if (segment.equals("..")) {
                return true;
            }
        }

        return false;
    }

    public TftpServer(Context context, int port, String rootDir, Inet4Address inetaddr, int bitmask,
                      Listener listener) {
        super(context);
        this.port = port;
        this.rootDir = new TftpFile(rootDir);
        this.listener = listener;
        this.transfers = new ArrayList<TransferThread>();

        if (inetaddr != null) {
            // Example: bitmask 24 shifts 0xFFFFFFFF left by 8 to 0xFFFFFFFF00, and the mask keeps
            // 0xFFFFFF00; bitmask 32 keeps 0xFFFFFFFF. Bitmask 0 shifts by 32, leaving 0, which
            // turns filtering off.
            netmask = 0xFFFFFFFFL << (32 - bitmask) & 0xFFFFFFFFL;
            network = ByteBuffer.wrap(inetaddr.getAddress()).getInt() & netmask;
        } else {
            // Without an address both values are zero, and isAllowedAddress then accepts every
            // sender.
            network = netmask = 0;
        }

        threadCounter = 0;
        activeCount = 0;
    }

    public final boolean isAllowedAddress(InetAddress address) {
        if ((network != 0) && (address instanceof Inet4Address)) {
            long addr = ByteBuffer.wrap(address.getAddress()).getInt() & netmask;

            if (network != addr) {
                return false;
            }
        }

        return true;
    }

    public void serve() throws TftpException {
        try
        {
            Listener listener = this.listener;

            // onServerStarted runs before open, so the listener hears of the start even when
            // binding the port then fails.
            if (listener != null) {
                ((ServiceListener) listener).onServerStarted();
            }
            open(new InetSocketAddress(port));
            timeout = 0;
            while (!stopped)
            {
                // A TftpException from one receive is dropped, so a bad packet does not end
                // serving; only the stopped flag ends the loop.
                try
                {
                    // Waiting for TFTP client request.
                    TftpPacket req = new TftpPacket(null, blockSize);
                    // A fresh packet is made on each pass because the started thread keeps this
                    // one as its request.
                    receive(null, req);

                    // Refused senders get no reply; their packet is just dropped.
                    if (isAllowedAddress(req.address.getAddress()))
                    {
                        TransferThread th = new TransferThread(
                                ++threadCounter,
                                context,
                                rootDir,
                                req);
                        th.start();
                    }
                }
                catch (TftpException ignore)
                {
                }
            }
            // Stop service and notification area
            listener = this.listener;
            // Reached only when the loop exits normally; the error path below reports through
            // onServerError instead.
            if (listener != null) {
                ServiceListener serviceListener = (ServiceListener) listener;
                serviceListener.service.stopForeground(true);
                serviceListener.service.notifyServerChanged();
                serviceListener.service.stopIfIdle();
            }
        } catch (Exception e) {
            Listener listener = this.listener;

            // Without a listener the failure is rethrown as a TftpException carrying only the
            // message. With one, it is reported and serve returns normally.
            if (listener == null) {
                throw new TftpException(e.getMessage());
            }

            String msg = e.getMessage();
            ((ServiceListener) listener).onServerError(msg);
        } finally {
            // Interrupt any transfers in progress, under the lock that guards the list.
            close();
            synchronized (TftpServer.class) {
                for (TransferThread t : transfers) {
                    try
                    {
                        // The list still holds finished threads, so isAlive filters them. The
                        // overridden interrupt also sets each connection's stopped flag.
                        if (t.isAlive())
                        {
                            t.interrupt();
                        }
                    }
                    catch (Exception ignore)
                    {
                    }
                }
            }
        }
    }

    /**
     * An inner class: it takes context from the enclosing server and reports to the listener
     * through the server's static callbacks.
     */
    public class TransferThread extends Thread {
        public TftpSocket connection;

        public TftpFile file;

        public long bytesTransferred;
        public TftpPacket request;
        /**
         * Stays null on success; each failure path fills it with a readable message before
         * onTransferDone.
         */
        public String errorMessage;
        public InetSocketAddress remote;
        public int threadId;

        public TftpFile rootDir;

        private TransferThread(int id, Context context, TftpFile rootDir, TftpPacket request) {
            threadId = id;
            // The socket is only created here; run opens it.
            connection = new TftpSocket(context);
            this.rootDir = rootDir;
            this.request = request;
            errorMessage = null;
            bytesTransferred = 0;
        }

        /**
         * Returns false when getType throws, for example on a request that cannot be parsed.
         */
        public boolean isReadRequest() {
            boolean rrq = false;

            try {
                rrq = (request.getType() == TftpPacket.PacketType.RRQ);
            } catch (Exception ignore) {
            }

            return rrq;
        }

        @Override
        public void interrupt() {
            // sendFile and receiveFile check stopped at the top of each pass and then throw a
            // cancellation error.
            connection.stopped = true;
            super.interrupt();
        }

        @Override
        public void run() {
            // Only binary (octet) mode is served; any other mode is refused below.
            TftpSocket.TransferMode mode = TftpSocket.TransferMode.BINARY;
            // Called before the try, so the finally's onTransferEnded pairs with it on every path
            // through the try.
            TftpServer.onTransferStarted(TftpServer.this, this);
            try
            {
                FileChannel fCh;
                FileChannel writeChannel = null;

                // The transfer uses its own socket, apart from the server's listening one, and
                // talks to the request's sender address.
                connection.open(null);
                remote = request.address;



                if (TftpServer.isBackPath(TftpServer.this, request.getRequest().getFilename())) {

                    errorMessage = context.getString(R.string.tftp_error_backdir, request.getRequest().getFilename());
                    connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.EACCESS);
                    TftpServer.onTransferDone(TftpServer.this, this);
                    return;
                }

                // file is assigned only after the path check, so for a refused ".." path it stays
                // null and the finally skips closing it.
                file = new TftpFile(rootDir, request.getRequest().getFilename());

                if (request.getType() == TftpPacket.PacketType.RRQ)
                {
                    // Read request (RRQ).
                    try
                    {
                        // The stream is opened before the lock is taken, so a missing file throws
                        // here and maps to ENOTFOUND rather than to a lock error.
                        FileInputStream in = file.inputStream;
                        if (in == null) {
                            in = new FileInputStream(file);
                            file.inputStream = in;
                        }
                        fCh = in.getChannel();

                        // A failed lock means another transfer holds the file. The request then
                        // ends before the mode check.
                        if (!file.lockForRead())
                        {
                            errorMessage = context.getString(R.string.tftp_error_file_in_use, file.getAbsolutePath());

                            connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.EACCESS);
                            TftpServer.onTransferDone(TftpServer.this, this);
                            return;
                        }
                    } catch (Exception e) {
                        errorMessage = context.getString(R.string.tftp_error_file_cant_read, file.getAbsolutePath());

                        connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.ENOTFOUND);
                        TftpServer.onTransferDone(TftpServer.this, this);
                        return;
                    }

                    if (request.getRequest().getMode() != mode) {
                        errorMessage = context.getString(R.string.tftp_error_only_binary, file.getAbsolutePath());

                        connection.sendErrorMessage(remote, TftpPacket.ErrorBody.ErrorCode.EACCESS, errorMessage);
                        TftpServer.onTransferDone(TftpServer.this, this);
                        return;
                    }

                    // The file length is kept so a tsize option can report it in the OACK.
                    connection.transferSize = file.length();
                }
                else
                {
                    // Write request (WRQ).
                    if (request.getRequest().getMode() != mode) {
                        errorMessage = context.getString(R.string.tftp_error_only_binary, file.getAbsolutePath());

                        connection.sendErrorMessage(remote, TftpPacket.ErrorBody.ErrorCode.EACCESS, errorMessage);
                        TftpServer.onTransferDone(TftpServer.this, this);
                        return;
                    }

                    // The mode is checked before the lock and before FileOutputStream creates or
                    // truncates the file, so a refused write leaves any existing file unchanged.
                    try
                    {
                        // The lock is taken before the output stream opens, so a file another
                        // transfer holds is not truncated.
                        if (!file.lockForWrite())
                        {
                            errorMessage = context.getString(R.string.tftp_error_file_in_use, file.getAbsolutePath());

                            connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.EACCESS);
                            TftpServer.onTransferDone(TftpServer.this, this);
                            return;
                        }
                        FileOutputStream out = file.outputStream;
                        if (out == null) {
                            out = new FileOutputStream(file);
                            file.outputStream = out;
                        }
                        writeChannel = out.getChannel();
                    }
                    catch (Exception e)
                    {
                        errorMessage = context.getString(R.string.tftp_error_file_cant_write, file.getAbsolutePath());

                        connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.ENOTFOUND);
                        TftpServer.onTransferDone(TftpServer.this, this);
                        return;
                    }

                    // A write has no read channel; only sendFile uses fCh.
                    fCh = null;
                }

                // Process options, if any.
                TftpOptions o = request.getRequest().getOptions();

                if (!o.isEmpty()) {
                    if (o.hasBlockSize()) {
                        connection.setBlockSize(o.getBlockSize());
                    }

                    if (o.hasTimeout()) {
                        connection.timeout = o.getTimeout();
                    }

                    if (o.hasTransferSize()) {
                        if ((request.getType() == TftpPacket.PacketType.RRQ) &&
                                (request.getRequest().getMode() == mode)) {
                            // The mode has already been checked above, so a read reports the real
                            // file length in the OACK, while a write keeps the size the client
                            // announced.
                            o.setTransferSize(connection.transferSize);
                        } else {
                            connection.transferSize = o.getTransferSize();
                        }
                    }
                    // Options are confirmed with an OACK; a read then needs an ACK from the client
                    // before the first block is sent, while a write goes on with the client's block 1.
                    connection.send(TftpPacket.createOptionAck(remote, o));

                    if (request.getType() == TftpPacket.PacketType.RRQ) {
                        // The reply is read with the negotiated block size, since setBlockSize has
                        // already run.
                        TftpPacket oack = new TftpPacket(remote, connection.blockSize);
                        connection.receive(remote, oack);

                        // An ERROR reply gets no answer, since the client has ended the transfer.
                        if (oack.getType() == TftpPacket.PacketType.ERROR) {
                            TftpPacket.ErrorBodyImpl error = (TftpPacket.ErrorBodyImpl) oack.getError();
                            errorMessage = context.getString(R.string.tftp_error, error.getCode().code, error.getMessage());

                            TftpServer.onTransferDone(TftpServer.this, this);
                            return;
                        }
                        if (request.getType() == TftpPacket.PacketType.RRQ) {
                            if (oack.getType() != TftpPacket.PacketType.ACK) {
                                errorMessage = context.getString(R.string.tftp_error_expected_but_received, TftpPacket.PacketType.ACK.name(), oack.getType().name());

                                connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.EBADOP);
                                TftpServer.onTransferDone(TftpServer.this, this);
                                return;
                            }
                        }
                    }
                } else if (request.getType() == TftpPacket.PacketType.WRQ) {
                    // A write without options is confirmed with ACK 0, after which the client
                    // sends block 1; a read without options starts straight with data.
                    connection.send(TftpPacket.createAck(remote, 0));
                }

                if (request.getType() == TftpPacket.PacketType.RRQ)
                {
                    sendFile(fCh);
                }
                else
                {
                    receiveFile(writeChannel);
                }
            }
            catch (MalformedPacketException e)
            {
                // Only the message is recorded here; unlike sendFile, no error packet is sent.
                errorMessage = context.getString(R.string.tftp_error_malformed_packet);
                TftpServer.onTransferDone(TftpServer.this, this);
            }


            catch (Exception e)
            {

                errorMessage = e.getMessage();
                TftpServer.onTransferDone(TftpServer.this, this);
            }
            finally
            {
                if (file != null) {
                    file.close();
                }
                connection.close();
                // Runs last, after the socket is closed, so the active count falls only once the
                // transfer is fully torn down.
                TftpServer.onTransferEnded(TftpServer.this, this);
            }
        }

        public final void sendFile(FileChannel fCh) {
            try
            {
                // Send file.
                TftpPacket sendData = new TftpPacket(remote, connection.blockSize);
                // Layout: opcode at offset 0, block number at 2, file data from 4. The zero
                // written here is overwritten at offset 2 on each pass.
                ByteBuffer buf = sendData.buffer;
                buf.putShort(TftpPacket.PacketType.DATA.opcode);
                buf.putShort((short) 0);
                TftpPacket.DataBody packet = sendData.getData();

                TftpPacket ack = new TftpPacket(remote, connection.blockSize);

                // Starts at 0 so the first block sent is block 1.
                int blockNo = 0;
                boolean sendFile = true;
                int sent = 0;

                while (true) {
                    if (connection.stopped) {
                        throw new TftpException(context.getString(R.string.cancelled_by_user));
                    }

                    if (sendFile) {
                        sent = fCh.read(((TftpPacket.DataBodyImpl) packet).getDataBuffer());
                        // At end of file read returns -1, which is clamped to 0. With blockSize
                        // 512, a 1024-byte file sends full blocks 1 and 2, then an empty block 3
                        // that ends the transfer.
                        sent = Math.max(0, sent);

                        // The counter wraps after 65535 to 0, matching the 16-bit field; the short
                        // cast writes 65535 as 0xFFFF.
                        if (++blockNo > 65535) {
                            blockNo = 0;
                        }

                        sendData.buffer.putShort(2, (short) blockNo);
                        connection.channel.send(sendData.getSendBuffer(), sendData.address);
                        // lastSent is updated after each direct channel send, so it matches the
                        // packet most recently put on the wire.
                        connection.lastSent = sendData;
                        // Bytes are counted when a block is first sent, not on resends.
                        bytesTransferred += sent;
                        TftpServer.onTransferProgress(TftpServer.this, this);
                    }

                    // Read ACK
                    connection.receive(remote, ack);

                    if (ack.getType() == TftpPacket.PacketType.ERROR) {
                        TftpPacket.ErrorBodyImpl error = (TftpPacket.ErrorBodyImpl) ack.getError();
                        throw new TftpException(context.getString(R.string.tftp_error, error.getCode().code, error.getMessage()));
                    }

                    if (ack.getType() != TftpPacket.PacketType.ACK) {
                        connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.EBADOP);
                        throw new TftpException(context.getString(R.string.tftp_error_expected_but_received, TftpPacket.PacketType.ACK.name(), ack.getType().name()));
                    }

                    // After a wrap, blockNo is 0 and the previous block is (0 - 1) & 0xFFFF =
                    // 65535, so a late ACK 65535 counts as the duplicate case.
                    int ackNo = ((TftpPacket.AckBodyImpl) ack.getAck()).getBlockNumber();
                    if (ackNo != blockNo) {
                        // Out of order ACK: resend the current block and keep waiting. A duplicate
                        // ACK of the previous block only waits, since a timeout resends anyway.
                        if (ackNo != ((blockNo - 1) & 0xFFFF)) {
                            connection.channel.send(sendData.getSendBuffer(), sendData.address);
                            connection.lastSent = sendData;
                        }
                        // With sendFile false the next pass skips reading the file and only waits
                        // for the ACK of the current block.
                        sendFile = false;
                        continue;
                    }

                    // sent is the payload of the block just acknowledged; a short block, including
                    // an empty one, is the last.
                    if (sent < connection.blockSize) {
                        // Last block acknowledged.
                        return;
                    }

                    // The next pass reads and sends the following block.
                    sendFile = true;
                }
            } catch (MalformedPacketException priorE) {
                errorMessage = context.getString(R.string.tftp_error_malformed_packet);

                try {
                    // Sending the error is best effort; a failure while sending it is ignored so
                    // onTransferDone is still reached.
                    connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.EBADOP);
                } catch (Exception ignore) {
                }
            } catch (Exception priorE) {
                errorMessage = priorE.getMessage();

                try {
                    connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.EUNDEF);
                } catch (Exception ignore) {
                }
            }

            // Reached after success and after a handled failure alike.
            TftpServer.onTransferDone(TftpServer.this, this);
        }

        public final void receiveFile(FileChannel outputHandle) {
            try {
                // One ACK packet is reused; only its block number is rewritten before each send.
                TftpPacket ack = TftpPacket.createAck(remote, 0);
                TftpPacket.AckBody sack = ack.getAck();

                TftpPacket packet = new TftpPacket(remote, connection.blockSize);
                // The next expected block starts at 1, since ACK 0 or the OACK has already been
                // sent.
                int lastBlock = 1;
                // The do-while runs at least once. It stops when sent, the size of the last block
                // written, falls below blockSize. A duplicate leaves sent unchanged, so the last
                // accepted block still decides whether the loop goes on.
                int sent = 0;

                do {
                    if (connection.stopped) {
                        throw new TftpException(context.getString(R.string.cancelled_by_user));
                    }

                    connection.receive(remote, packet);

                    if (packet.getType() == TftpPacket.PacketType.ERROR) {
                        TftpPacket.ErrorBodyImpl error = (TftpPacket.ErrorBodyImpl) packet.getError();
                        throw new TftpException(context.getString(R.string.tftp_error, error.getCode().code, error.getMessage()));
                    }

                    if (packet.getType() != TftpPacket.PacketType.DATA) {
                        connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.EBADOP);
                        throw new TftpException(context.getString(R.string.tftp_error_expected_but_received, TftpPacket.PacketType.DATA.name(), packet.getType().name()));
                    }

                    TftpPacket.DataBodyImpl filedata = (TftpPacket.DataBodyImpl) packet.getData();

                    if (lastBlock == filedata.getBlockNumber()) {
                        // The copy leaves the packet buffer's position and limit alone. flip
                        // limits it to the received bytes and position(4) skips opcode and block
                        // number, so a 516-byte packet writes 512 bytes.
                        ByteBuffer bb = packet.buffer.duplicate();
                        ((Buffer) bb).flip();
                        ((Buffer) bb).position(4);

                        sent = outputHandle.write(bb);
                        bytesTransferred += sent;
                        TftpServer.onTransferProgress(TftpServer.this, this);

                        ((TftpPacket.AckBodyImpl) sack).setBlockNumber(lastBlock);
                        connection.channel.send(ack.getSendBuffer(), ack.address);
                        connection.lastSent = ack;

                        // Wraps like sendFile's counter, so the expected number after 65535 is 0.
                        if (++lastBlock > 65535) {
                            lastBlock = 0;
                        }
                    } else {
                        // Got dup, ack again
                        if (lastBlock - 1 == filedata.getBlockNumber()) {
                            ((TftpPacket.AckBodyImpl) sack).setBlockNumber(lastBlock - 1);
                            // Blocks that are neither expected nor the previous one get no reply.
                            connection.channel.send(ack.getSendBuffer(), ack.address);
                            connection.lastSent = ack;
                        }
                    }
                } while (sent >= connection.blockSize);

                // A final progress refresh after the last block has been written and acknowledged.
                TftpServer.onTransferProgress(TftpServer.this, this);
                return;
            } catch (MalformedPacketException priorE) {
                errorMessage = context.getString(R.string.tftp_error_malformed_packet);

                try {
                    connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.EBADOP);
                } catch (Exception ignore) {
                }
            } catch (Exception priorE) {
                try {
                    // The error goes to the client before the message is recorded; a failure while
                    // sending it is ignored.
                    connection.sendError(remote, TftpPacket.ErrorBody.ErrorCode.EUNDEF);
                } catch (Exception ignore) {
                }

                errorMessage = priorE.getMessage();
            }

            // Reached after success and after a handled failure alike.
            TftpServer.onTransferDone(TftpServer.this, this);
        }
    }
}
