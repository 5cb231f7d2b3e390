/**
 * A candidate of the 83-cell pointing code: its sampled bits and the homography that maps code
 * units (0..10, centre (5,5)) to image pixels.
 */
public class Codeword {
	public BitArray bits;

	/** Set once Decoder has corrected the bits. */
	public boolean corrected = false;

	private Homography homography;
	private int width, height;

	/**
	 * The corners are the centres of the regions at code (0,0), (10,0), the short bar and (0,10);
	 * the bar is the centre of the long guide bar.
	 */
	public Codeword(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int barX,
			int barY, int width, int height, BitArray bits, Homography homography) {
		this.width = width;
		this.height = height;
		this.bits = bits;
		this.homography = homography;
	}

	/** Copies the value, since Decoder reuses its arrays. */
	public void setValue(BitArray value) {
		bits.copyFrom(value);
	}

	public boolean isValid() {
		return corrected;
	}

	/** Image pixel of a point in code units. */
	public Point locate(Point p) {
		return homography.transform(p.x, p.y);
	}

	/** Code units of the image centre. */
	public Point gridPoint() {
		// Integer halves: a 240x180 image gives the pixel (120, 90).
		return homography.inverseTransform(width / 2, height / 2);
	}

	/** Angle of the code's x axis in the image, counterclockwise in degrees 0..359. */
	public int rotation() {
		Point origin = locate(new Point(0, 0));
		Point end = locate(new Point(10, 0));
		// Image y grows downward, so the y difference is negated to count counterclockwise; the
		// factor is 180/π, from radians to degrees.
		int angle = (int) (Angles.atan2(origin.y - end.y, end.x - origin.x) * 57.29577951308232);
		// The cast truncates toward zero; adding 360 brings negatives into range, e.g. -90 becomes
		// 270.
		return (angle + 360) % 360;
	}
}
