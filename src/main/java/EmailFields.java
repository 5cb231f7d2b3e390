/**
 * Recipient, subject and body of a mode 6 reply, joined into a mailto request.
 */
public class EmailFields {
	public static String recipient;
	public static String subject;
	public static String message;
}
