import java.util.TimerTask;

/**
 * Closes the splash screen when its timer fires.
 */
public class MClosure extends TimerTask {
	private SplashCanvas splash;

	public MClosure(SplashCanvas splash) {
		this.splash = splash;
	}

	/**
	 * Runs on the timer's thread, not on the display's.
	 */
	public void run() {
		SplashCanvas.close(splash);
	}
}
