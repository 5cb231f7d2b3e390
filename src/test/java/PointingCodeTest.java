/*
 * Renders pointing codes with PointingCode, turns them into MIDP images inside the emulator and
 * runs TargetFinder on them as the app does. The tests check decoded list fields, grid point and
 * rotation of turned codes, the slice chosen past the last whole slice, and that a corrupted code
 * neither validates nor spoils the next detection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PointingCodeTest {
    /** Type 10, list kind 1, three entries with price flags: (0, 0), (2, 3), (1, 5). */
    static final BitArray list = PointingCode.word(0xA17, (0x00L << 58) | (0x23L << 52) | (0x15L << 46));

    /** Type 12, a five-digit number 0x12345 and the text "Pizza". */
    static final BitArray menu = PointingCode.word(0xC51,
            (0x12345L << 32) | 25L << 24 | 44L << 18 | 61L << 12 | 61L << 6 | 36L);

    static Image image(BufferedImage picture) throws Exception {
        // createRGBImage runs on MicroEmulator's device, so the emulator must be up; start returns
        // at once after its first call.
        Emulator.start();
        int[] argb = picture.getRGB(0, 0, picture.getWidth(), picture.getHeight(), null, 0, picture.getWidth());
        return Image.createRGBImage(argb, picture.getWidth(), picture.getHeight(), false);
    }

    /** Detects as the app does and returns the valid target nearest the centre, or null. */
    static Codeword scan(TargetFinder finder, BufferedImage picture) throws Exception {
        finder.setEnabled(true);
        finder.detect(image(picture), null, new Point(0, 0), 0, 0, 0);
        int index = finder.nearestIndex(new Point(picture.getWidth() / 2, picture.getHeight() / 2), true);
        return index < 0 ? null : finder.getTargets()[index];
    }

    @Test
    public void listCodeGivesItsListFields() throws Exception {
        // At module 5 the 55-pixel code spans 52..107 by 32..87, so the image centre (80, 60) lies
        // 5.6 modules in on each axis, on module (5, 5).
        Codeword code = scan(new TargetFinder(), PointingCode.render(list, 5, 160, 120, 52, 32, 0));
        DecodeResult result = new DecodeResult();
        new TargetFinder().applyTrack(code, result);
        assertEquals(10, result.type);
        assertEquals(1, result.listKind);
        assertEquals(3, result.listSize);
        // Each 6-bit entry is a flag nibble over a value nibble: 0x23 gives flag 2 and value 3.
        assertEquals("0,3,5,", result.valueList);
        assertEquals("0,2,1,", result.flagList);
        assertEquals(5, code.gridPoint().x);
        assertEquals(5, code.gridPoint().y);
    }

    @Test
    public void gridPointAndRotationFollowTheCode() throws Exception {
        Codeword code = scan(new TargetFinder(), PointingCode.render(list, 6, 160, 120, 59, 27, 180));
        assertEquals(180, code.rotation());
        // The image centre is 3.5 modules right and 5.5 down from the drawn top-left corner;
        // turned 180 degrees about the code's centre that becomes 11 − 3.5 = 7.5 and 11 − 5.5 =
        // 5.5 in the code's own grid, hence (7, 5).
        assertEquals(7, code.gridPoint().x);
        assertEquals(5, code.gridPoint().y);
        code = scan(new TargetFinder(), PointingCode.render(list, 6, 160, 120, 47, 27, 90));
        assertEquals(90, code.rotation());
        code = scan(new TargetFinder(), PointingCode.render(list, 6, 160, 120, 47, 27, 270));
        assertEquals(270, code.rotation());
    }

    @Test
    public void pointPastTheLastWholeSliceSelectsTheLastSlice() throws Exception {
        // Type 6, layout 3, radius 20 and 7 slices of 51 degrees; the image centre is at about
        // 358 degrees from the code's centre.
        Codeword code = scan(new TargetFinder(), PointingCode.render(PointingCode.word(0x630, 5L << 60), 5, 320, 120, 5, 27, 0));
        DecodeResult result = new DecodeResult();
        new TargetFinder().applyTrack(code, result);
        // Seven slices of 51 degrees cover 357 degrees, so 358 lies past the last whole slice and
        // still selects index 6, the last one.
        assertEquals(7, result.count);
        assertEquals(6, result.selection);
    }

    @Test
    public void corruptedCodeIsNotValidAndTheNextDetectWorks() throws Exception {
        BitArray corrupted = new BitArray();
        corrupted.setSize(83);
        corrupted.set(40);
        corrupted.xor(list);
        TargetFinder finder = new TargetFinder();
        assertEquals(null, scan(finder, PointingCode.render(corrupted, 5, 160, 120, 52, 32, 0)));
        // The corrupted code is still found as a target, only not a valid one.
        assertEquals(1, finder.getTargetCount());
        assertTrue(scan(finder, PointingCode.render(list, 5, 160, 120, 52, 32, 0)).isValid());
    }
}
