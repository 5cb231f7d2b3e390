import javax.microedition.lcdui.Font;

/**
 * Fonts and state shared by the screens.
 */
public class Ui {
	/**
	 * Set in startApp before any screen is built.
	 */
	public static Font font;
	public static Font headerFont;
	public static Font textFont;

	/** Set when the camera could not be started. */
	public static boolean failed = false;

	/** Set when the MIDlet is being destroyed. */
	public static boolean stopped = false;

	/** Name of the platform, shown in the permission errors. */
	public static String target;

	private Ui() {
	}
}
