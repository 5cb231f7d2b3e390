/**
 * Plain data holder for short size, head, tail and index plus an int count.
 */
public class ScanBuffer {
	public short size;

	public short head;

	public short tail;

	public short index;

	public int count;
}
