import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Renders the 83-cell pointing code as CodeDetector reads it: 11 x 11 modules, corner stones at
 * (0,0), (10,0), (0,10), the guide bar at column 10, rows 2..8, the short bar at row 10, columns
 * 6..10, and the cells in the order of CodeDetector's sampling loops, a dark cell being a 1.
 */
final class PointingCode {
    /** Rows from, to and columns from, to of the three sampling loops, highest bit first. */
    private static final int[][] loops = {{10, 9, 4, 2}, {8, 2, 8, 0}, {1, 0, 8, 2}};

    /**
     * The sampled word of a 76-bit payload (bits 64..75 in high, 0..63 in low): the payload with
     * bits 64..75 moved up to 71..82, the parity bits 64..70 that Decoder accepts, and Decoder's
     * first mask.
     */
    static BitArray word(int high, long low) {
        // Tries all 128 values of the seven parity bits until Decoder accepts one; if none fits,
        // the test fails.
        for (int parity = 0; parity < 128; parity++) {
            BitArray word = new BitArray();
            word.setSize(83);
            // The mask is set first and the built value is XORed into it below.
            word.parseHex("7fa7ea7fa7ea7fa7ea7f");
            BitArray value = new BitArray();
            value.setSize(83);
            // Payload bits 0..63 stay at 0..63.
            for (int i = 0; i < 64; i++) {
                if ((low >>> i & 1) == 1) {
                    value.set(i);
                }
            }
            for (int i = 0; i < 12; i++) {
                if ((high >> i & 1) == 1) {
                    // High bit i goes to 71 + i, so bits 0..11 land at 71..82.
                    value.set(71 + i);
                }
            }
            for (int i = 0; i < 7; i++) {
                if ((parity >> i & 1) == 1) {
                    // The parity bits fill 64..70, the gap left between the two payload parts.
                    value.set(64 + i);
                }
            }
            word.xor(value);
            // tryCorrect gets a copy, so the word returned stays as built whatever tryCorrect does
            // to its argument.
            BitArray copy = new BitArray();
            copy.setSize(83);
            copy.copyFrom(word);
            Decoder decoder = new Decoder();
            decoder.initStates();
            if (decoder.tryCorrect(new Codeword(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, copy, null))) {
                return word;
            }
        }
        throw new AssertionError("no parity");
    }

    /**
     * Draws the word with its top-left module at (left, top) on a white picture, turned
     * counterclockwise by the angle in degrees about the code's centre.
     */
    static BufferedImage render(BitArray word, int module, int width, int height, int left, int top,
            int angle) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        // With y pointing down, a positive Java2D angle turns clockwise on screen, so -angle turns
        // counterclockwise. 5.5 modules is the middle of the 11.
        g.rotate(Math.toRadians(-angle), left + 5.5 * module, top + 5.5 * module);
        // Cells as {column, row}: three corner stones, seven guide-bar cells and five short-bar
        // cells.
        int[][] fixed = {{0, 0}, {10, 0}, {0, 10}, {10, 2}, {10, 3}, {10, 4}, {10, 5}, {10, 6}, {10, 7},
            {10, 8}, {6, 10}, {7, 10}, {8, 10}, {9, 10}, {10, 10}};
        for (int[] cell : fixed) {
            g.fillRect(left + cell[0] * module, top + cell[1] * module, module, module);
        }
        // Counts down, so the first sampled cell holds bit 82. The loops cover 2x3 + 7x9 + 2x7 =
        // 83 cells.
        int bit = 83;
        for (int[] loop : loops) {
            for (int row = loop[0]; row >= loop[1]; row--) {
                for (int col = loop[2]; col >= loop[3]; col--) {
                    if (word.get(--bit) == 1) {
                        g.fillRect(left + col * module, top + row * module, module, module);
                    }
                }
            }
        }
        return picture;
    }
}
