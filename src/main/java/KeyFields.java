/**
 * Static holder of ten personal-detail strings: name parts, contact details, sex, country, age,
 * hobby and bank account.
 */
public class KeyFields {
	public static String firstName;
	public static String lastName;
	public static String address;
	public static String phoneNumber;
	public static String email;
	public static String sex;
	public static String country;
	public static String age;
	public static String hobby;
	public static String bankAccount;
}
