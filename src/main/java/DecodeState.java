/**
 * A mutable bundle of decoding inputs, an eight-entry history, a table, and scan and counter
 * helpers, with no behaviour.
 */
public class DecodeState {
	public short[] values;
	public int format;
	public int width;
	public int height;
	public int decodeFlags;
	public short flags;
	public int[] history = new int[ 8 ];
	public short tableSize;
	public short textLength;
	public short[] table;
	public ScanBuffer source;
	public ScanCounter handler;
	public BitCounter context;
}
