/**
 * Unchecked error raised by the cipher code through BaseScreenImpl.
 */
public class BaseScreen extends RuntimeException {

    public BaseScreen() {
    }

    public BaseScreen(String message) {
        super(message);
    }
}
