package unnamed;

/** A TFTP transfer failed; the message tells why. */
public class TftpException extends Exception {
    /**
     * Messages come from string resources or from an I/O error's text.
     */
    public TftpException(String message) {
        super(message);
    }
}
