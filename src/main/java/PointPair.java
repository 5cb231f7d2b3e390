/* Holds a pair of points. */

public final class PointPair {
	/* Starting point of vector. */
	public Point start;

	/* Ending point of vector. */
	public Point end;

	/** Constructs a pair of points, initializing them to (0,0). */
	public PointPair() {
		start = new Point();
		end = new Point();
		setEndpoints(0, 0, 0, 0);
	}

	public PointPair(int startX, int startY, int endX, int endY) {
		start = new Point();
		end = new Point();
		setEndpoints(startX, startY, endX, endY);
	}

	/**
	 * Writes into the existing Point objects, so anyone holding start or end sees the new values.
	 */
	public final void setEndpoints(int startX, int startY, int endX, int endY) {
		start.x = startX;
		start.y = startY;
		end.x = endX;
		end.y = endY;

	}

}
