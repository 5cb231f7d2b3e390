/*
 * Stand-in for the MMAPI Manager of a phone with a camera (MicroEmulator has no capture):
 * createPlayer("capture://...") gives a player whose snapshot is the image file named by the
 * system property camera.image. Without that property there is no camera and createPlayer fails.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VideoControl;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!locator.startsWith("capture://") || System.getProperty("camera.image") == null) {
			throw new MediaException("No player for " + locator);
		}
		return new CapturePlayer();
	}

	private static class CapturePlayer implements Player, VideoControl {
		private int state = UNREALIZED;

		public void realize() {
			state = REALIZED;
		}

		public void prefetch() {
			state = PREFETCHED;
		}

		public void start() {
			state = STARTED;
		}

		public void stop() {
			state = PREFETCHED;
		}

		public void deallocate() {
			state = REALIZED;
		}

		public void close() {
			state = CLOSED;
		}

		public long setMediaTime(long now) {
			return 0;
		}

		public long getMediaTime() {
			return TIME_UNKNOWN;
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			return TIME_UNKNOWN;
		}

		public String getContentType() {
			return "image/png";
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
		}

		public void removePlayerListener(PlayerListener listener) {
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public Control getControl(String type) {
			return type.endsWith("VideoControl") ? this : null;
		}

		public Object initDisplayMode(int mode, Object arg) {
			return null;
		}

		public void setDisplayLocation(int x, int y) {
		}

		public void setDisplaySize(int width, int height) {
		}

		public void setVisible(boolean visible) {
		}

		/** The bytes of the image file that camera.image names at the time of the snapshot. */
		public byte[] getSnapshot(String imageType) throws MediaException {
			try {
				InputStream in = new FileInputStream(System.getProperty("camera.image"));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				in.close();
				return out.toByteArray();
			} catch (IOException e) {
				throw new MediaException(e.getMessage());
			}
		}
	}
}
