package unnamed;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * A file served by TftpServer, with the streams of its transfer. Transfers lock the file by path:
 * several may read it at once, a writer needs it alone.
 */
public class TftpFile extends java.io.File {
    /** Readers per path; -1 marks a writer. */
    private static final HashMap<String, Integer> locks = new HashMap<>();

    public FileInputStream inputStream;
    public FileOutputStream outputStream;
    /**
     * 1 after a read lock, -1 after a write lock, 0 when none is held. This lets close release
     * only what this instance took, and only once.
     */
    private int held;

    public TftpFile(String path) {
        super(path);
    }

    public TftpFile(TftpFile parent, String child) {
        super(parent, child);
    }

    /** Takes a shared lock; false while a writer holds the file. */
    public boolean lockForRead() {
        return lock(1);
    }

    /** Takes the file alone; false while any other transfer holds it. */
    public boolean lockForWrite() {
        return lock(-1);
    }

    private boolean lock(int kind) {
        synchronized (locks) {
            Integer count = locks.get(getAbsolutePath());
            // Any entry blocks a writer, and a writer's -1 blocks everyone.
            if (count != null && (count < 0 || kind < 0))
                return false;
            // Readers count up from 1: the first makes 1, a second makes 2. The entry is removed
            // when the last reader closes.
            locks.put(getAbsolutePath(), kind < 0 ? -1 : (count == null ? 0 : count) + 1);
            held = kind;
            return true;
        }
    }

    /** Closes the streams and releases the lock. */
    public void close() {
        synchronized (locks) {
            // A second close, or a close with no lock taken, finds held at 0 and leaves other
            // transfers' counts alone.
            if (held != 0) {
                Integer count = locks.get(getAbsolutePath());
                if (held < 0 || count == null || count <= 1)
                    locks.remove(getAbsolutePath());
                else
                    locks.put(getAbsolutePath(), count - 1);
                held = 0;
            }
        }
        try {
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
        } catch (IOException ignored) {
        }
    }
}
