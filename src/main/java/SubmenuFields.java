/**
 * Recipient, subject and message of a mode 5 reply, sent together as one SMS.
 */
public class SubmenuFields {
	public static String recipient;
	public static String subject;
	public static String message;
}
