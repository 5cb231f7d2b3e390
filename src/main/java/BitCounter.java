/**
 * Wraps one public mutable count so it can be shared as an object.
 */
public class BitCounter {
	public int count;
}
