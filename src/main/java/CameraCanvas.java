import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraCanvas extends Canvas {
	private Player player;

	private VideoControl videoControl;

	public boolean capturing = false;

	private byte[] snapshot = null;

	private final myScanner scanner;

	public boolean ready = true;


	/**
	 * Five digit key sequences; typing one of them on the keypad unlocks the scanner or opens the
	 * settings.
	 */
	private String unlockCode = "72262";
	private String settingsCode = "62645";

	private char keyBuffer[] = new char[5];
	private int keyCount;

	private int centerX, centerY; // center of the canvas
	private int hideCount, stopCount;

	public CameraCanvas(myScanner midlet) {

		scanner = midlet;
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
	}

	public void showNotify() {
	}

	public void paint(Graphics g) {
		g.setColor(0xFFFFFF); // white
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0x333333);
		g.setFont(Ui.font);
	}

	public void hideNotify() {
		hideCount++;
	}

	/**
	 * Initializes the image capture and prepares a preview display in the canvas.
	 */
	public void initCamera() {
		if (player == null && videoControl == null) {

			// The image capture locator is tried first, then video; if both fail the camera is
			// marked failed and an error shown.
			if (initPlayer(true)) {
				return;
			}
			if (initPlayer(false)) {
				return;
			}

			Ui.failed = true;
			scanner.showError(Messages.getMessage("apperror06")); //$NON-NLS-1$
		}
	}

	private boolean initPlayer(final boolean image) {

		try {
			if (image) {
				player = Manager.createPlayer("capture://image");
			} else {
				player = Manager.createPlayer("capture://video");
			}
			player.realize();

			// Get the video control for taking snapshots

			videoControl = (VideoControl) player.getControl("VideoControl");
			// Direct video draws the preview on this canvas; it fills the whole canvas below.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

			// Size of the Preview Window
			int prevWidth = getWidth();
			int prevHeight = getHeight();
			videoControl.setDisplayLocation(0, 0);
			videoControl.setDisplaySize(prevWidth, prevHeight);

			ready = true;

			return true;

		} catch (final Exception e) {
			// the failed player is released, so a later attempt starts afresh
			if (player != null) {
				player.close();
			}
			player = null;
			return false;
		}
	}

	/**
	 * Start the video preview regardless how it was obtained.
	 */
	public void startCapture() {
		if (player != null && capturing == false) {
			try {
				player.start();
				// Wait until the player has been started.
				int state;
				// Busy waits with no timeout until the player reports the started state.
				do {
					state = player.getState();
				} while (state != Player.STARTED);

				videoControl.setVisible(true);
			} catch (final Exception e) {
				Ui.failed = true;
				scanner.showError(Messages.getMessage("apperror06") //$NON-NLS-1$
						+ e.toString());
				return;
			}
			capturing = true;
		}

	}

	/**
	 * Close the video preview.
	 */
	public void stopCapture() {
		if (player != null && capturing == true) {

			try {
				videoControl.setVisible(false);
				player.stop();
			} catch (Exception e) {
			}

			stopCount++;
		}
		// Cleared even when no player exists, so capture can start again later.
		capturing = false;
	}

	/**
	 * Capture an image and returns it as byte array.
	 */
	public synchronized byte[] getSnapshot() {
		snapshot = null;
		if (player != null && videoControl != null) {
			try {
				// A null encoding asks for the default snapshot format.
				snapshot = videoControl.getSnapshot(null);
			} catch (final SecurityException e) {
				scanner
						.showError(Messages
								.format("apperror07", new String[] { Ui.target })); //$NON-NLS-1$
			} catch (final Exception e) {
				scanner
						.showError(Messages
								.format("apperror07", new String[] { Ui.target })); //$NON-NLS-1$
			}
		}
		return snapshot;

	}

	/**
	 * Keeps the last five pressed keys as digits; the code minus 48 maps number key codes to their
	 * digits.
	 */
	public void keyPressed(int keyCode) {
		// Once five keys are held the buffer slides left by one so the newest key sits at the end.
		if (keyCount > 4) {
			for (int i = 1; i < keyBuffer.length; i++) {
				keyBuffer[i - 1] = keyBuffer[i];
			}
			keyBuffer[4] = Integer.toString((keyCode - 48)).charAt(0);
			keyCount++;
		} else {
			keyBuffer[keyCount] = Integer.toString((keyCode - 48)).charAt(0);
			keyCount++;
		}

		if (unlockCode.equals(new String(keyBuffer))) {
			scanner.unlocked = true;
		}

		if (settingsCode.equals(new String(keyBuffer))) {
			scanner.openSettings();
		}

		// Snap on the game "FIRE" action, unless it comes from the 5 key
		if (keyCode != KEY_NUM5 && getGameAction(keyCode) == FIRE) {
			scanner.takeSnap();
		}
	}

	public void pauseVideo() {
		if (videoControl != null) {
			videoControl.setVisible(false);
		}
	}

	public void showVideo() {
		if (videoControl != null) {
			videoControl.setVisible(true);
		}
	}

	public void releasePlayer() {
		try {
			if (player != null) {
				player.close();
				player = null;
			}
			videoControl = null;

		} catch (Exception ex) {
			scanner.showError(Messages.getMessage("apperror08")); //$NON-NLS-1$
		}
	}

	public String toString() {
		return "CameraCanvas";
	}

}
