package unnamed;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The options of RFC 2347 that are understood: blksize (RFC 2348), timeout and tsize (RFC 2349).
 * Unknown options and values out of range are left out, so they are neither used nor acknowledged.
 */
public class TftpOptions {
    public static final String BLOCK_SIZE = "blksize";
    public static final String TIMEOUT = "timeout";
    public static final String TRANSFER_SIZE = "tsize";

    /**
     * Insertion order is kept, so options go back in an OACK in the order they arrived.
     */
    public final Map<String, Long> values = new LinkedHashMap<>();

    /** Takes one option as read from a packet. */
    public void put(String name, String value) {
        // Names match without regard to case. They are stored in lower case, so "BLKSIZE" and
        // "blksize" share one entry.
        name = name.toLowerCase(Locale.ROOT);
        long number;
        try {
            number = Long.parseLong(value);
        } catch (NumberFormatException e) {
            // A value that is not a number drops the option silently.
            return;
        }
        // A blksize below 8 is refused and one above 65464 is cut to it (70000 becomes 65464).
        // 65464 plus the 4-byte header is the 65468-byte packet TftpPacket.create builds.
        if (BLOCK_SIZE.equals(name) && number >= 8)
            values.put(name, Math.min(number, 65464));
        else if (TIMEOUT.equals(name) && number >= 1 && number <= 255)
            values.put(name, number);
        else if (TRANSFER_SIZE.equals(name) && number >= 0)
            values.put(name, number);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean hasBlockSize() {
        return values.containsKey(BLOCK_SIZE);
    }

    public int getBlockSize() {
        // The getters fail on unboxing null when the option is absent, so check the matching has
        // method first.
        return values.get(BLOCK_SIZE).intValue();
    }

    public void setBlockSize(int blockSize) {
        values.put(BLOCK_SIZE, (long) blockSize);
    }

    public boolean hasTimeout() {
        return values.containsKey(TIMEOUT);
    }

    public int getTimeout() {
        return values.get(TIMEOUT).intValue();
    }

    public void setTimeout(int timeout) {
        values.put(TIMEOUT, (long) timeout);
    }

    public boolean hasTransferSize() {
        return values.containsKey(TRANSFER_SIZE);
    }

    public long getTransferSize() {
        return values.get(TRANSFER_SIZE);
    }

    public void setTransferSize(long size) {
        values.put(TRANSFER_SIZE, size);
    }
}
