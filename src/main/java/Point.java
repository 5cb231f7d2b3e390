/**
 * An integer x, y coordinate pair.
 */

public class Point {
	/**
	 * Coordinate X.
	 */
	public int x;

	/**
	 * Coordinate Y.
	 */
	public int y;

	/**
	 * Constructs and initializes a <CODE> Point </CODE> object from the default
	 * (0, 0)-coordinate.
	 */
	public Point() {
		set(0, 0);
	}

	/**
	 * Constructs and initializes a <CODE> Point </CODE> object from specified
	 * coordinates.
	 * 
	 * @param _x
	 *            x coordinate value
	 * @param _y
	 *            y coordinate value
	 */
	public Point(int _x, int _y) {
		set(_x, _y);
	}

	/**
	 * Constructs and initializes a <CODE> Point </CODE> object having the same
	 * coordinate as the point argument <CODE> p </CODE>.
	 * 
	 * @param p
	 *            Point to derive coordination values from.
	 */
	public Point(Point p) {
		set(p.x, p.y);
	}

	/**
	 * Sets the point to the given coordinates.
	 */
	public void set(int _x, int _y) {
		// Every constructor goes through set. Point(Point p) copies the values, and a null p
		// throws NullPointerException.
		x = _x;
		y = _y;
	}

}
