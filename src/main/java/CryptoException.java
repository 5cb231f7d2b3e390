/**
 * Unchecked error raised by the cipher code through DataLengthException.
 */
public class CryptoException extends RuntimeException {

    /**
     * With no message, getMessage returns null.
     */
    public CryptoException() {
    }

    public CryptoException(String message) {
        super(message);
    }
}
