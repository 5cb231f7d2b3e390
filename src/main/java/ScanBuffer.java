public class ScanBuffer {
	public short left;

	public short top;

	public short right;

	public short bottom;

	public int flags;
}
