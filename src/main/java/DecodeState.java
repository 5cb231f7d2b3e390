public class DecodeState {
	public short[] values;
	public int length;
	public int offset;
	public int position;
	public int limit;
	public short flags;
	/**
	 * Fixed at eight entries when created.
	 */
	public int[] history = new int[ 8 ];
	public short checksum;
	public short mode;
	public short[] table;
	public ScanBuffer source;
	public ScanCounter handler;
	public BitCounter context;
}
