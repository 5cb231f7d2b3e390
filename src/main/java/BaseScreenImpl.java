/**
 * Adds no behaviour; both constructors only forward to BaseScreen.
 */
public class BaseScreenImpl extends BaseScreen {

    public BaseScreenImpl() {
    }

    public BaseScreenImpl(String title) {
        super(title);
    }
}
