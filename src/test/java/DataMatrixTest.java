import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class DataMatrixTest {

    @Test
    public void decodesTheTextOfASymbol() throws Exception {
        BufferedImage picture = DataMatrix.render("HELLO", 4, 320, 240, 16);
        assertEquals("HELLO", new ImageDecoder().decode(PointingCodeTest.image(picture)));
    }

    @Test
    public void pictureWithoutSymbolGivesNull() throws Exception {
        BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        assertNull(new ImageDecoder().decode(PointingCodeTest.image(picture)));
    }
}
