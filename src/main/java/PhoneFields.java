/**
 * Three strings that a mode 9 reply fills from its fields one to three.
 */
public class PhoneFields {
	public static String adfUrl;
	public static String command;
	public static String parameter;
}
