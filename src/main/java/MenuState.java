/*
 * Static, non-instantiable holder for menu mode, items, caption, label and hint, plus three
 * default item texts looked up from Messages.
 */
import java.util.Vector;

public class MenuState {
public static int mode = -1;

public static Vector items;
public static String caption;

public static String label;

public static String hint;

private MenuState() {
}

public static final String[] defaultItems = {
    Messages.getMessage("personalmenu.call.text"),
    Messages.getMessage("personalmenu.url.text"),
    Messages.getMessage("personalmenu.sms.text")
};

}
