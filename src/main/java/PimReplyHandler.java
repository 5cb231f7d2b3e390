/**
 * Checks a lookup reply: "mode|value|value...", the mode being a form mode from 1 to 10.
 */
public class PimReplyHandler {
	private static PimReplyHandler instance;

	public static PimReplyHandler getInstance() {
		if (instance == null) {
			instance = new PimReplyHandler();
		}
		return instance;
	}

	/** Returns the trimmed body; errorFlag[0] is set when it does not start with a mode. */
	public String parseReply(String body, boolean[] errorFlag) {
		body = body.trim();
		// Without a separator the whole body is the mode, e.g. "4" gives mode 4.
		int end = body.indexOf(Config.separator);
		String first = end < 0 ? body : body.substring(0, end);
		int mode = 0;
		try {
			// An unparsable mode stays 0, which counts as an error.
			mode = Integer.parseInt(first.trim());
		} catch (NumberFormatException e) {
		}
		errorFlag[0] = mode < 1 || mode > 10;
		return body;
	}
}
