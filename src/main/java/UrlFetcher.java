import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class UrlFetcher implements Runnable {

	/**
	 * Static, so a cancel is seen by every fetcher and each new fetcher clears it.
	 */
	public static boolean cancelled = false;

	private String url;

	private InputStream inputStream = null;
	private HttpConnection connection = null;

	/**
	 * Retrieved body of the reply.
	 */
	private String body;

	private StringBuffer urlBuilder;

	/**
	 * Reference to scanner app.
	 */
	private myScanner scanner;

	private String fallbackUrl;

	/**
	 * Error message if an import fails.
	 */
	private String errorMessage;

	/**
	 * Return code if no result is available.
	 */
	private final int noResult = -1;

	/**
	 * Success return code.
	 */
	private final int success = 0;

	/**
	 * Return code if an import was canceled.
	 */
	private final int cancelledCode = -2;

	/**
	 * Error code.
	 */
	private final String errorCode1 = "e01";

	/**
	 * Error code.
	 */
	private final String errorCode2 = "e02";

	/**
	 * Error code.
	 */
	private final String errorCode3 = "e03";

	/**
	 * Error code.
	 */
	private final String errorCode4 = "e04";

	public UrlFetcher(final myScanner midlet) {

		cancelled = false;
		scanner = midlet;
		errorMessage = " ";
	}

	/**
	 * Set the cancel flag. This interrupts the import that is in progress.
	 */
	public void cancel() {
		cancelled = true;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	/**
	 * Close all network connections.
	 */
	private void closeConnection() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (final IOException e) {
			// ignore at this place.
		}
	}

	/**
	 * Fetches the reply for the current url, retrying with the fallback url
	 * if the first one is not found.
	 */
	public void run() {

		// next step either to the target URL or fallback URL
		int status = fetchUrl(UrlSource.getUrl());

		// Only a not found reply triggers the fallback; other error codes do not.
		if (status == HttpConnection.HTTP_NOT_FOUND) {
			fallbackUrl = UrlSource.getFallbackUrl();
			if (fallbackUrl == null || fallbackUrl.equals("")) {
				scanner.showError(Messages.getMessage("apperror09")); //$NON-NLS-1$
				return;
			} else {
				status = fetchUrl(fallbackUrl);
			}

		}

		// If the scanning has been cancelled no error message is shown
		if (status == cancelledCode) {
			return;
		}

		// an error occurred, or the server answered with an error code. The error itself is stored
		// in errorMessage.
		if (status != success && status != HttpConnection.HTTP_NOT_FOUND) {
			scanner.showError(errorMessage);
		}
	}

	/**
	 * Method to fetch the url
	 */
	private int fetchUrl(final String baseUrl) {
		// The final URL is the base URL followed by the path set through setUrl.
		urlBuilder = new StringBuffer();
		// tracer records the stage of the import that was reached
		String tracer = "";
		try {

			if (baseUrl == null || baseUrl.equals("")) {
				errorMessage = Messages.getMessage("apperror10"); //$NON-NLS-1$
				return noResult;
			}

			urlBuilder.append(baseUrl);
			urlBuilder.append(this.url);

			tracer += "2";
			final String urlString = urlBuilder.toString();
			String workingUrl;
			// URLs without a scheme are sent as plain http.
			if (! (urlString.startsWith("http://") || urlString
					.startsWith("https://"))) {
				workingUrl = "http://" + urlString;
			} else {
				workingUrl = urlString;
			}

			tracer += "3";

			System.out.println(" Barcode Type = " + Config.barcodeType);

			System.out.println(" URL " + workingUrl);

			// exit if the scanning has been cancelled.
			if (cancelled == true) {
				tracer += "a5";
				closeConnection();
				tracer += "a2";
				scanner.resetScanner();
				return cancelledCode;
			}
			tracer += "a4";
			connection = (HttpConnection) Connector.open(workingUrl,
					Connector.READ_WRITE);

			tracer += "a6";
			// exit if the scanning has been cancelled.
			if (cancelled == true) {
				tracer += "a8";
				closeConnection();
				scanner.resetScanner();
				return cancelledCode;
			}
			tracer += "a7";

		} catch (ConnectionNotFoundException cnfe) {
			tracer += "b1";
			errorMessage = Messages.getMessage("apperror11"); //$NON-NLS-1$
			tracer += "b2";
			return noResult;
		} catch (SecurityException se) {
			errorMessage = Messages.format("apperror12", new String[] { Ui.target }); //$NON-NLS-1$
			return noResult;
		} catch (Exception e) {
			tracer += "b3";
			errorMessage = Messages.getMessage("apperror11"); //$NON-NLS-1$
			System.out.println(e);
			e.printStackTrace();

			tracer += "b4";
			return noResult;
		}

		try {
			tracer += "b5a";
			// exit if the scanning has been cancelled.
			if (cancelled == true) {
				closeConnection();
				scanner.resetScanner();
				tracer += "b5";
				return cancelledCode;
			}
			tracer += "b5b";
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				inputStream = connection.openInputStream();
				tracer += "b6";

				// At most 1000 bytes of the body are read; a longer reply is cut off.
				int chunkSize = 1000;
				final byte[] buffer = new byte[chunkSize];
				int off = 0;
				// Reads repeat because one read may return fewer bytes than asked; a negative
				// count marks the end of the stream.
				while (off < chunkSize && cancelled != true) {
					final int l = inputStream.read(buffer, off, chunkSize
							- off);
					if (l < 0) {
						break;
					}
					off += l;
				}
				inputStream.close();
				tracer += "b6a";

				// Convert the bytes to a String using the default encoding.
				body = new String(buffer, 0, off);

				System.out.println("HTTP data " + body);
				// exit if the scanning has been cancelled.
				if (cancelled == true) {
					closeConnection();
					scanner.resetScanner();
					return cancelledCode;
				}
				tracer += "b7";
				closeConnection();
				tracer += "b7a";

				// Hand over the body to the reply handler and pass the
				// parsed result on to the scanner.

				boolean errorFlag[] = { false, false };

				body = PimReplyHandler.getInstance().parseReply(body, errorFlag);
				scanner.handleReply(body, true, Config.separator, errorFlag[0]);

				tracer += "b8";
				// exit with a success code to indicate that data is
				// available and processed.
				return success;
			}

			else if (connection.getResponseCode() == HttpConnection.HTTP_NOT_FOUND) {
				closeConnection();
				return HttpConnection.HTTP_NOT_FOUND;

			} else {
				final int code = connection.getResponseCode();
				closeConnection();
				errorMessage = Messages.getMessage("apperror13"); //$NON-NLS-1$
				// Other HTTP codes are returned as is so the caller can tell them apart from not
				// found.
				return code;
			}
		} catch (IOException e) {
			closeConnection();
			errorMessage = Messages.getMessage("apperror11"); //$NON-NLS-1$
			System.out.println(e);
			e.printStackTrace();
			return noResult;

		} catch (Exception e) {
			errorMessage = Messages.getMessage("apperror11"); //$NON-NLS-1$
			return noResult;
		}
	}
}
