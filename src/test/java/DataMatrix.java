/*
 * Each symbol module becomes a module-by-module square of pixels, and every pixel is mapped back
 * to a module to choose black or white.
 */
import java.awt.image.BufferedImage;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

/** Renders a square Data Matrix symbol of the text with ZXing's writer, centred on white. */
final class DataMatrix {
    static BufferedImage render(String text, int module, int width, int height, int size) {
        // Width and height 0 make ZXing return the symbol at one bit per module, so all scaling
        // happens in the loop below; MIN_SIZE asks for at least size by size modules.
        BitMatrix symbol = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0,
                Map.of(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE, EncodeHintType.MIN_SIZE, new com.google.zxing.Dimension(size, size)));
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int left = (width - symbol.getWidth() * module) / 2;
        int top = (height - symbol.getHeight() * module) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // floorDiv keeps pixels left of the symbol negative: with module 4, x − left = −3
                // gives column −1, where −3 / 4 would give 0 and draw a dark stripe.
                int col = Math.floorDiv(x - left, module);
                int row = Math.floorDiv(y - top, module);
                boolean dark = col >= 0 && row >= 0 && col < symbol.getWidth() && row < symbol.getHeight()
                        && symbol.get(col, row);
                picture.setRGB(x, y, dark ? 0 : 0xFFFFFF);
            }
        }
        return picture;
    }
}
