/*
 * Drives the app end to end in the emulator: each test starts on the camera screen, then feeds the
 * camera a picture and presses FIRE, or calls lookUp or handleReply on the MIDlet by name. It then
 * waits for the alert, list or form that appears, edits fields and presses commands as a user
 * would. Confirmed forms are checked through printed output such as tel:5551234 or the SMS and PIM
 * lines. form() polls because replies arrive on other threads and the one DataEntryForm is reused
 * between replies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the app as a user runs them, on MicroEmulator's headless device. */
public class AppTest {

    @Before
    public void camera() throws Exception {
        // Every test starts from the camera screen, so no earlier form or alert is still current.
        Emulator.home();
    }

    /** Looks the code up as the app does after a scan, and waits for what it shows. */
    static <T> T lookUp(String code, Class<T> shown) throws Exception {
        // Calls the MIDlet's lookUp by name, as scan would after decoding, skipping the camera.
        Emulator.call("lookUp", code);
        return Emulator.await(shown);
    }

    static String text(Form form, int item) {
        return ((TextField) form.get(item)).getString();
    }

    /** Waits for the form to be built with this first field, as the reply fills it. */
    static Form form(String first) throws Exception {
        // Up to 100 tries 50 ms apart, about five seconds, to wait for the reply to arrive.
        for (int i = 0; i < 100; i++) {
            Form form = Emulator.await(Form.class);
            // The same form object is reused, so a current Form is not enough; its first field
            // must hold the reply's value.
            if (form.size() > 0 && first.equals(text(form, 0))) {
                return form;
            }
            Emulator.sleep(50);
        }
        throw new AssertionError("no form with " + first);
    }

    static Form reply(String code, String first) throws Exception {
        Emulator.call("lookUp", code);
        return form(first);
    }

    /** Presses FIRE on the camera screen with the picture in front of the camera. */
    static void snap(BufferedImage picture) throws Exception {
        Emulator.camera(picture);
        // FIRE is sent as the key code the current canvas reports for it.
        Emulator.key(((Canvas) Emulator.current()).getKeyCode(Canvas.FIRE));
    }

    static void keys(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            Emulator.key(c);
        }
    }

    @Test
    public void startShowsCameraWithExitAndAboutScreen() throws Exception {
        // Kept to check that Back returns to the very same camera screen.
        Displayable camera = Emulator.current();
        assertEquals("Exit", Emulator.find("Exit").getLabel());
        Emulator.command("About");
        assertEquals("SplashCanvas", Emulator.current().getClass().getName());
        Emulator.command("Back");
        assertEquals(camera, Emulator.current());
    }

    @Test
    public void scannedDataMatrixIsLookedUpAndItsFormCalls() throws Exception {
        // A picture with a Data Matrix of HELLO, whose reply fills a call form with 5551234.
        snap(DataMatrix.render("HELLO", 5, 240, 180, 12));
        form("5551234");
        // OK on a call form dials tel: plus the number.
        Emulator.command("OK");
        Emulator.awaitOutput("tel:5551234");
        ((TextField) reply("call", "5550010").get(0)).setString("5550011");
        // The edited number is dialled, so the form's field is read on OK rather than the reply's
        // value.
        Emulator.command("OK");
        Emulator.awaitOutput("tel:5550011");
    }

    @Test
    public void pictureWithoutCodeGivesInfo() throws Exception {
        // A blank picture holds no code, so scan ends with the no-code info.
        snap(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB));
        assertEquals("No code was found. Please try again.", Emulator.await(Alert.class).getString());
    }

    @Test
    public void unknownCodeGetsTheFallbackReply() throws Exception {
        // An unknown code still gets a form, here a link form from the fallback reply.
        reply("nosuchcode", "http://localhost:8000/unknown");
    }

    @Test
    public void replyThatIsNoModeIsShownAsError() throws Exception {
        // A reply that does not start with a mode must end as an error alert, not a form.
        assertEquals("This code is not active.", lookUp("inactive", Alert.class).getString());
    }

    @Test
    public void serverErrorIsShown() throws Exception {
        assertEquals("The lookup server answered with an error.", lookUp("broken", Alert.class).getString());
    }

    @Test
    public void unreachableServerGivesError() throws Exception {
        // Nothing listens on port 1; the finally restores the URL so later tests reach the server.
        Emulator.field("UrlSource", "url").set(null, "http://localhost:1/");
        try {
            assertEquals("The lookup server could not be reached.", lookUp("HELLO", Alert.class).getString());
        } finally {
            Emulator.field("UrlSource", "url").set(null, Emulator.lookupUrl);
        }
    }

    @Test
    public void cancelledLookUpReturnsToCamera() throws Exception {
        // The slow code keeps the progress screen up long enough to press Cancel.
        lookUp("slow", Canvas.class);
        assertEquals("SplashCanvas2", Emulator.current().getClass().getName());
        Emulator.command("Cancel");
        Emulator.await("CameraCanvas", Canvas.class);
        // Waits past the fetch to check that a late reply does not replace the camera.
        Emulator.sleep(1500);
        assertEquals("CameraCanvas", Emulator.current().getClass().getName());
    }

    @Test
    public void formOkSendsSms() throws Exception {
        // Field 1 of the SMS form holds the message, field 0 the number.
        assertEquals("Hello from the scanner", text(reply("sms", "5550003"), 1));
        Emulator.command("OK");
        Emulator.awaitOutput("SMS to sms://5550003: Hello from the scanner");
        assertEquals("The message was sent.", Emulator.await(Alert.class).getString());
        ((TextField) reply("order", "5550004").get(2)).setString("Two coffees please");
        // A mode 5 form sends its subject and message joined by a newline.
        Emulator.command("OK");
        Emulator.awaitOutput("SMS to sms://5550004: Order\nTwo coffees please");
    }

    @Test
    public void emptySmsIsNotSent() throws Exception {
        // A reply with an empty message; OK must give an info alert instead of sending.
        reply("emptysms", "5550003");
        Emulator.command("OK");
        assertEquals("The message is empty.", Emulator.await(Alert.class).getString());
    }

    @Test
    public void formOkAddsContactEventAndToDo() throws Exception {
        Form contact = reply("contact", "Jane Doe");
        // A contact form has eight fields, one per reply value after the mode.
        assertEquals(8, contact.size());
        assertEquals("Example Ltd", text(contact, 6));
        Emulator.command("OK");
        Emulator.awaitOutput("PIM contact added: [Jane Doe, 5550001, 5550002, jane@example.com");
        assertEquals("The item was added.", Emulator.await(Alert.class).getString());
        // Back to the camera between items, so each reply shows its own form.
        Emulator.home();
        reply("meeting", "Team meeting");
        Emulator.command("OK");
        Emulator.awaitOutput("PIM event added: [Team meeting, Room 1, Jane");
        Emulator.home();
        ((TextField) reply("todo", "Buy milk").get(0)).setString("Buy bread");
        Emulator.command("OK");
        Emulator.awaitOutput("PIM to-do added: [Buy bread, Two litres");
        Emulator.home();
        // A short reply: fields after the third are empty, so the contact gets only name and
        // mobile.
        Emulator.call("handleReply", "2|John Roe|5550005", true, "|", false);
        form("John Roe");
        Emulator.command("OK");
        Emulator.awaitOutput("PIM contact added: [John Roe, 5550005]");
    }

    @Test
    public void formOkOpensLinkAndMail() throws Exception {
        reply("link", "http://localhost:8000/welcome");
        Emulator.command("OK");
        Emulator.awaitOutput("http://localhost:8000/welcome");
        Form mail = reply("mail", "jane@example.com");
        // The email field is typed EMAILADDR.
        assertEquals(TextField.EMAILADDR, ((TextField) mail.get(0)).getConstraints());
        ((TextField) mail.get(1)).setString("Hi");
        Emulator.command("OK");
        Emulator.awaitOutput("mailto:jane@example.com?subject=Hi&body=See you soon");
    }

    @Test
    public void formBackReturnsToCamera() throws Exception {
        reply("call", "5550010");
        Emulator.command("Back");
        Emulator.await("CameraCanvas", Canvas.class);
    }

    /** The form is built before it is shown, so its first field has the focus scan after scan. */
    @Test
    public void formIsShownBuiltWithFocusOrTheReplyEndsOnCamera() throws Exception {
        // hasFocus is not public, so it is reached by reflection.
        Method hasFocus = Item.class.getDeclaredMethod("hasFocus");
        hasFocus.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            Form form = reply("call", "5550010");
            // The first field must have the focus every time, which holds only if the form is
            // built before it is shown.
            assertTrue((Boolean) hasFocus.invoke(form.get(0)));
            Emulator.command("Back");
            Emulator.await("CameraCanvas", Canvas.class);
        }
        // A 300-digit number must make the form fail to build, ending in the alert and then the
        // camera.
        Emulator.call("handleReply", "1|" + "5".repeat(300), true, "|", false);
        assertEquals("The reply could not be shown.", Emulator.await(Alert.class).getString());
        Emulator.command("OK");
        Emulator.await("CameraCanvas", Canvas.class);
    }

    @Test
    public void keypadCodesUnlockAndOpenTheSavedProfile() throws Exception {
        // The first key code sets unlocked; the second opens the profile form.
        keys("72262");
        assertTrue((Boolean) Emulator.midlet.getClass().getField("unlocked").get(Emulator.midlet));
        keys("62645");
        Form profile = Emulator.await(Form.class);
        ((TextField) profile.get(0)).setString("Ann");
        ((TextField) profile.get(3)).setString("5550099");
        Emulator.command("OK");
        Emulator.await("CameraCanvas", Canvas.class);
        // Reopening must show the saved values, so the profile survives leaving the form.
        keys("62645");
        profile = Emulator.await(Form.class);
        assertEquals("Ann", text(profile, 0));
        assertEquals("5550099", text(profile, 3));
    }

    @Test
    public void listCodeShowsPricedListAndLooksUpTheChosenItem() throws Exception {
        // The same list code is scanned twice, the second time after Back, so a repeat scan must
        // work too.
        snap(PointingCode.render(PointingCodeTest.list, 5, 160, 120, 52, 32, 0));
        Emulator.await(List.class);
        Emulator.command("Back");
        snap(PointingCode.render(PointingCodeTest.list, 5, 160, 120, 52, 32, 0));
        List list = Emulator.await(List.class);
        assertEquals("Menu of the day", list.getTitle());
        assertEquals(3, list.size());
        // Each row ends with its price flag after a bar, e.g. Soup|Free.
        assertTrue(list.getString(0).startsWith("Soup") && list.getString(0).endsWith("|Free"));
        assertTrue(list.getString(1).endsWith("|$$"));
        list.setSelectedIndex(1, true);
        // OK on row 1 looks up that item, whose reply is a link form.
        Emulator.command("OK");
        form("http://localhost:8000/menu/pizza");
    }

    @Test
    public void personalMenuCodeOffersCallLookUpAndSms() throws Exception {
        snap(PointingCode.render(PointingCodeTest.menu, 5, 160, 120, 52, 32, 0));
        List menu = Emulator.await(List.class);
        assertEquals("Pizza", menu.getTitle());
        // Row 0 calls the number decoded from the code.
        assertEquals("Call 74565", menu.getString(0));
        assertEquals("Look up", menu.getString(1));
        // Row 2 opens the SMS form for the same number.
        menu.setSelectedIndex(2, true);
        Emulator.command("OK");
        form("74565");
        Emulator.command("Back");
        Emulator.await("CameraCanvas", Canvas.class);
    }
}
