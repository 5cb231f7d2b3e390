/**
 * Static recipient and message that a mode 3 reply fills and sendSms sends.
 */
public class AddressFields {
	public static String recipient;
	public static String message;
}
