/**
 * Link of a mode 4 reply, opened with platformRequest when the form is confirmed.
 */
public class UrlHolder {
	public static String url;
}
