/**
 * Settings of the current scan and of the server replies.
 */
public class Config {
	/** 1 for a Data Matrix, 2 for a pointing code. */
	public static int barcodeType = 0;

	/** Separates the fields of a server reply. */
	public static String separator = "|";

	/**
	 * 12 marks the personal menu list; with any other value the chosen list item is looked up on
	 * the server.
	 */
	public static int menuCode = 0;
	public static String menuTitle;
	public static int viewOnlyMode = 0;

	private Config() {
	}
}
