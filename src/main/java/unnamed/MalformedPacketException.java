package unnamed;

/** A packet that cannot be parsed as TFTP. */
public class MalformedPacketException extends TftpException {
    /**
     * The message becomes the transfer's error text in its notification.
     */
    public MalformedPacketException(String message) {
        super(message);
    }
}
