/*
 * Feeds rendered Data Matrix pictures, made into MIDP images by PointingCodeTest.image, to
 * ImageDecoder and checks the text it returns, or null when no symbol is present.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class DataMatrixTest {

    @Test
    public void decodesTheTextOfASymbol() throws Exception {
        BufferedImage picture = DataMatrix.render("HELLO", 4, 320, 240, 16);
        assertEquals("HELLO", new ImageDecoder().decode(PointingCodeTest.image(picture)));
    }

    @Test
    public void symbolIsFoundPastADamagedOne() throws Exception {
        BufferedImage damaged = DataMatrix.render("WORLD", 4, 100, 100, 16);
        // The graphics of a new BufferedImage paint white by default, so this box erases the
        // middle modules of the left symbol.
        damaged.createGraphics().fillRect(26, 26, 48, 20);
        BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.fillRect(0, 0, 320, 240);
        g.drawImage(damaged, 20, 70, null);
        g.drawImage(DataMatrix.render("HELLO", 4, 100, 100, 16), 190, 70, null);
        assertEquals("HELLO", new ImageDecoder().decode(PointingCodeTest.image(picture)));
    }

    @Test
    public void pictureWithoutSymbolGivesNull() throws Exception {
        // A new TYPE_INT_RGB picture is all black, with nothing to decode.
        BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        assertNull(new ImageDecoder().decode(PointingCodeTest.image(picture)));
    }
}
