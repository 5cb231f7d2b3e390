import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

/**
 * Decodes a sampled Data Matrix grid (row-major, 1 = dark module) with ZXing's decoder.
 */
public class Sampler {
	private static Sampler instance;

	private com.google.zxing.datamatrix.decoder.Decoder decoder = new com.google.zxing.datamatrix.decoder.Decoder();

	public static Sampler getInstance() {
		if (instance == null) {
			instance = new Sampler();
		}
		return instance;
	}

	/**
	 * Copies the text into the point's table and returns its length, which is also stored as the
	 * point's length; returns 0 when the grid does not decode.
	 */
	public int sample(GridSpec spec, TargetPoint point) {
		BitMatrix matrix = new BitMatrix(spec.width, spec.height);
		for (int row = 0; row < spec.height; row++) {
			for (int col = 0; col < spec.width; col++) {
				// Only the value 1 marks a dark module; any other value is light.
				if (spec.data[row * spec.width + col] == 1) {
					// BitMatrix takes x before y, so the column comes first.
					matrix.set(col, row);
				}
			}
		}
		String text;
		try {
			DecoderResult result = decoder.decode(matrix);
			text = result.getText();
		} catch (Exception e) {
			return 0;
		}
		// Longer text is cut to the table: 40 characters into a 32-slot table keep 32.
		int length = Math.min(text.length(), point.table.length);
		for (int i = 0; i < length; i++) {
			// Each char is stored as its 16-bit code.
			point.table[i] = (short) text.charAt(i);
		}
		point.length = (short) length;
		return length;
	}
}
