/**
 * Decoded Data Matrix characters that Sampler writes, with the number of them used.
 */
public class TargetPoint {
	public short[] table;

	public short length;
}
