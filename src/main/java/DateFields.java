/*
 * Summary, description and due date of a mode 8 reply, saved as a to-do.
 */
import java.util.Date;

public class DateFields {
	public static String summary;
	public static String description;
	public static Date start;
}
