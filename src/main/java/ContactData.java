/*
 * Static fields of a contact that a mode 2 reply fills and addPimItem stores as a phone contact;
 * birthday may be null.
 */
import java.util.Date;

public class ContactData {
	public static String name;
	public static String mobile;
	public static String telephone;
	public static String email;
	public static String secondEmail;
	public static String address;
	public static String organization;
	public static Date birthday;
}
