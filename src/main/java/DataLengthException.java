/**
 * Adds no behaviour; both constructors only forward to CryptoException.
 */
public class DataLengthException extends CryptoException {

    /**
     * Being unchecked, it need not be declared by the methods that throw it.
     */
    public DataLengthException() {
    }

    public DataLengthException(String message) {
        super(message);
    }
}
