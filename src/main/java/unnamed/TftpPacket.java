/*
 * Holds one TFTP packet in a byte buffer and reads or writes its fields in place. For a received
 * packet, TftpSocket fills the array, sets the position to the datagram length and calls getType
 * to check the opcode. The body classes read fields by absolute offset, so they never move that
 * position. DataBodyImpl and AckBodyImpl read the outer buffer live, while RequestBody and
 * ErrorBodyImpl copy their strings when made. Outgoing packets come from the static factories,
 * which build the bytes in a scratch buffer and copy them into a packet sized to fit.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One TFTP packet (RFC 1350, options of RFC 2347) in a buffer of blockSize + 4 bytes. The buffer's
 * position is the packet's length: received packets end there, packets being built grow up to it.
 */
public class TftpPacket {

    public enum PacketType {
        RRQ(1), WRQ(2), DATA(3), ACK(4), ERROR(5), OACK(6);

        public final short opcode;

        PacketType(int opcode) {
            this.opcode = (short) opcode;
        }
    }

    public ByteBuffer buffer;
    public InetSocketAddress address;

    public TftpPacket(InetSocketAddress address, int blockSize) {
        this.address = address;
        // The 4 extra bytes hold the opcode and the block number or error code ahead of the data;
        // blockSize 0 gives the 4-byte buffer of an ACK.
        this.buffer = ByteBuffer.allocate(blockSize + 4);
    }

    public PacketType getType() throws MalformedPacketException {
        // With fewer than two bytes there is no opcode, so such packets reach the exception, as do
        // opcodes 0, above 6, or negative as a signed short.
        if (buffer.position() >= 2) {
            int opcode = buffer.getShort(0);
            for (PacketType type : PacketType.values())
                if (type.opcode == opcode)
                    return type;
        }
        throw new MalformedPacketException("Unknown opcode");
    }

    public RequestBody getRequest() throws MalformedPacketException {
        return new RequestBody();
    }

    public ErrorBody getError() throws MalformedPacketException {
        return new ErrorBodyImpl();
    }

    public DataBody getData() {
        return new DataBodyImpl();
    }

    public AckBody getAck() {
        return new AckBodyImpl();
    }

    /** The options of an OACK packet. */
    public TftpOptions getOptionAck() throws MalformedPacketException {
        TftpOptions options = new TftpOptions();
        readOptions(options, 2);
        return options;
    }

    /** A view of the packet from its first byte to its length, ready to be sent. */
    public ByteBuffer getSendBuffer() {
        // duplicate shares the bytes but has its own position and limit, so flipping it leaves the
        // packet's length untouched and the same packet can be sent again, as TftpSocket does with
        // lastSent.
        ByteBuffer send = buffer.duplicate();
        send.flip();
        return send;
    }

    public static TftpPacket createAck(InetSocketAddress address, int blockNumber) {
        TftpPacket packet = new TftpPacket(address, 0);
        // The position ends at 4, the packet's length; the short cast stores block numbers modulo
        // 65536, so 65536 goes out as 0.
        packet.buffer.putShort(PacketType.ACK.opcode).putShort((short) blockNumber);
        return packet;
    }

    public static TftpPacket createOptionAck(InetSocketAddress address, TftpOptions options) {
        return create(address, PacketType.OACK, options);
    }

    /** A read or write request for the file, with the options to ask for. */
    public static TftpPacket createRequest(InetSocketAddress address, PacketType type, String fileName,
                                           TftpSocket.TransferMode mode, TftpOptions options) {
        return create(address, type, options, fileName, mode.name);
    }

    public static TftpPacket createError(InetSocketAddress address, ErrorBody.ErrorCode code, String message) {
        TftpPacket packet = create(address, PacketType.ERROR, null, message);
        // The absolute put overwrites the zero placeholder that create wrote, and leaves the
        // position, and so the length, unchanged.
        packet.buffer.putShort(2, (short) code.code);
        return packet;
    }

    /** Builds a packet of the opcode, then each string and option NUL-terminated. */
    private static TftpPacket create(InetSocketAddress address, PacketType type, TftpOptions options,
                                     String... strings) {
        // 65468 is the largest block size TftpOptions keeps, 65464, plus the 4 header bytes;
        // content longer than that throws BufferOverflowException.
        ByteBuffer body = ByteBuffer.allocate(65468);
        body.putShort(type.opcode);
        if (type == PacketType.ERROR)
            body.putShort((short) 0);
        for (String s : strings)
            putString(body, s);
        if (options != null)
            for (Map.Entry<String, Long> option : options.values.entrySet()) {
                putString(body, option.getKey());
                putString(body, String.valueOf(option.getValue()));
            }
        // The packet's capacity ends up equal to the content length. For example, an RRQ for "a"
        // in octet mode is 2 + 2 + 6 = 10 bytes, and the copy leaves the position at 10.
        TftpPacket packet = new TftpPacket(address, body.position() - 4);
        body.flip();
        packet.buffer.put(body);
        return packet;
    }

    private static void putString(ByteBuffer buffer, String s) {
        // String.getBytes writes '?' for characters outside US-ASCII, and a NUL inside s would end
        // the field early for a reader.
        buffer.put(s.getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
    }

    /** Reads the NUL-terminated string at offset; returns the offset after it. */
    private int readString(int offset, StringBuilder out) throws MalformedPacketException {
        int end = offset;
        while (end < buffer.position() && buffer.get(end) != 0)
            end++;
        // If the packet length is reached without a NUL, the field is cut off, so the packet is
        // rejected rather than read past its end.
        if (end >= buffer.position())
            throw new MalformedPacketException("Unterminated string");
        out.append(new String(buffer.array(), offset, end - offset, StandardCharsets.US_ASCII));
        return end + 1;
    }

    private void readOptions(TftpOptions options, int offset) throws MalformedPacketException {
        while (offset < buffer.position()) {
            StringBuilder name = new StringBuilder();
            StringBuilder value = new StringBuilder();
            // Options come as name and value pairs. A name with no value after it makes the second
            // readString start at the length and throw.
            offset = readString(readString(offset, name), value);
            options.put(name.toString(), value.toString());
        }
    }

    /** RRQ or WRQ: file name, mode and options. */
    public class RequestBody {
        private final String filename;
        private final TftpSocket.TransferMode mode;
        private final TftpOptions options = new TftpOptions();

        RequestBody() throws MalformedPacketException {
            StringBuilder name = new StringBuilder();
            StringBuilder modeName = new StringBuilder();
            // The fields start at offset 2, right after the opcode: the filename first, then the
            // mode, and anything after that is read as options.
            int offset = readString(readString(2, name), modeName);
            filename = name.toString();
            mode = TftpSocket.TransferMode.of(modeName.toString());
            readOptions(options, offset);
        }

        public String getFilename() {
            return filename;
        }

        /** The transfer mode, or null when the mode is not one of TftpSocket.TransferMode. */
        public TftpSocket.TransferMode getMode() {
            return mode;
        }

        public TftpOptions getOptions() {
            return options;
        }
    }

    public interface ErrorBody {
        enum ErrorCode {
            EUNDEF(0), ENOTFOUND(1), EACCESS(2), ENOSPACE(3), EBADOP(4), EBADID(5), EEXISTS(6), ENOUSER(7),
            EOPTNEG(8);

            public final int code;

            ErrorCode(int code) {
                this.code = code;
            }
        }
    }

    public class ErrorBodyImpl implements ErrorBody {
        private final String message;

        ErrorBodyImpl() throws MalformedPacketException {
            StringBuilder text = new StringBuilder();
            // A packet with only an opcode and a code gets an empty message; otherwise the message
            // must be NUL-terminated.
            if (buffer.position() > 4)
                readString(4, text);
            message = text.toString();
        }

        /** The error code; codes outside RFC 1350 and RFC 2347 read as EUNDEF. */
        public ErrorCode getCode() {
            // getShort is signed, so a code of 0xFFFF reads as -1 and also falls back to EUNDEF.
            int code = buffer.getShort(2);
            for (ErrorCode errorCode : ErrorCode.values())
                if (errorCode.code == code)
                    return errorCode;
            return ErrorCode.EUNDEF;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface DataBody {
    }

    public class DataBodyImpl implements DataBody {
        public int getBlockNumber() {
            // Masking makes the block number unsigned, so the bytes FF FF read as 65535 instead of
            // -1.
            return buffer.getShort(2) & 0xFFFF;
        }

        /** The packet's buffer, positioned at the data so that the next block is read into it. */
        public ByteBuffer getDataBuffer() {
            // Resetting the limit to capacity undoes any limit left from earlier use, so a full
            // block of blockSize bytes fits after the header; bytes 0 to 3 keep their old
            // contents.
            buffer.limit(buffer.capacity()).position(4);
            return buffer;
        }
    }

    public interface AckBody {
    }

    public class AckBodyImpl implements AckBody {
        public int getBlockNumber() {
            return buffer.getShort(2) & 0xFFFF;
        }

        public void setBlockNumber(int blockNumber) {
            // The block number is written in place at offset 2 with the position unchanged, so an
            // ACK packet can be renumbered without rebuilding it.
            buffer.putShort(2, (short) blockNumber);
        }
    }
}
