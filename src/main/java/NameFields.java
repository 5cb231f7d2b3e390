/**
 * Phone number that modes 1 and 10 fill and the call action dials.
 */
public class NameFields {
	public static String phoneNumber;
}
