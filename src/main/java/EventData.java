/*
 * Event of a mode 7 reply; a null start or end date is not stored.
 */
import java.util.Date;

public class EventData {
	public static String summary;
	public static String location;
	public static String attendee;
	public static Date start;
	public static Date end;
}
