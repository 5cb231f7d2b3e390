/**
 * Two public mutable integers, a count and a value, shared as one object.
 */
public class ScanCounter {
	public int count;

	public int value;
}
