/*
 * Finds square two-dimensional codes in a MIDP Image and turns each one into an 83-bit sample plus
 * its geometry. Separately, it interprets a sampled code's bit fields. detect calls
 * detectInRegion, which on each pass runs three steps and then hands every candidate to a Decoder:
 * computeThreshold (adaptive binarization and connected-component labeling into labels and
 * unionParent), computeRegionStats (component numbering, centroid, bounding box, area, axis ratio
 * and angle into regions) and traceCandidates (finder search, homography and cell sampling into
 * results). The steps share these per-pass arrays and must run in that order, because each one
 * reads what the previous one wrote. decodeCandidate is static and does not touch that state: it
 * reads a type field from a Codeword's bits, fills a DecodeResult with that type's parameters, and
 * maps the codeword's grid point or rotation to a selection value.
 */
import javax.microedition.lcdui.Image;

final public class CodeDetector {

    /**
     * Marks a background pixel in labels. unionLabels also receives it for a missing neighbour
     * above or beside, and computeRegionStats skips pixels holding it. Real labels start at 1, so
     * it never collides with one.
     */
    private static int noLabel = -1;

    /**
     * Tuning constants for traceCandidates. stepRatio stretches the projected module step, and
     * searchScale and distanceLimit size the spiral and the allowed centre distance in
     * findRegionNear. minCurvature..maxCurvature bound the anchor's axis ratio, minSkew..maxSkew
     * the large neighbour's and lowerSkew..upperSkew the small ones'. ratioThreshold 0.5 keeps the
     * squared length ratio within 0.25..4, and angleSpread is the tolerance in degrees around a
     * right angle.
     */
    private static double stepRatio = 1.02,
            searchScale = 2.0,
            distanceLimit = 3.0,
            minCurvature = 0.0,
            maxCurvature = 0.1,
            minSkew = 0.0,
            maxSkew = 0.3,
            lowerSkew = 0.2,
            upperSkew = 1.0,
            ratioThreshold = 0.5,
            angleSpread = 30.0;

    /**
     * degToRad is pi/180, so the two bounds are 60 and 120 degrees in radians; they are checked
     * against the acos of two projected directions.
     */
    private static double degToRad = 0.017453292519943295,
            minAngleRad = (90.0 - angleSpread) * degToRad,
            maxAngleRad = (90.0 + angleSpread) * degToRad;

    /**
     * Set by detectInRegion. width and height are the size of the scanned window, which need not
     * be the whole image.
     */
    private Image image = null;
    private int width = 0;
    private int height = 0;

    /**
     * Window copy; computeThreshold reads pixels starting at bounds.start.
     */
    private PointPair bounds;

    /**
     * One entry per window pixel in row-major order, at index y * width + x. After
     * computeThreshold it holds raw union labels or noLabel. computeRegionStats then rewrites each
     * entry to its component number, which is also its index in regions.
     */
    private int[] labels = null;
    private int labelsLength = 0;
    /**
     * Per-column running sum left by the previous row. It is averaged with the current row's sum
     * to form the threshold, so smoothing runs vertically as well as horizontally.
     */
    private int[] rowAverage = null;
    private int rowAverageLength = 0;
    /**
     * Holds one row of packed RGB pixels fetched by Image.getRGB.
     */
    private int[] rowPixels = null;
    private int rowPixelsLength = 0;

    /**
     * unionParent[l] is the next label in the circular list that links all labels of one
     * component. Slot 0 is unused because labels start at 1.
     */
    private int[] unionParent = null;
    private int unionCapacity = 2000;
    /**
     * Highest label handed out in the current pass; unionCapacity doubles whenever this reaches
     * it.
     */
    private int labelCount;

    /**
     * Indexed by component number 1..regionCount; slot 0 stays null.
     */
    private Region[] regions = null;
    private int regionCount;

    /**
     * Filled by traceCandidates. The first resultCount slots hold candidates, and the rest of the
     * array allocated by resetResults is null.
     */
    public Codeword[] results;
    public int resultCount;

    /**
     * Created on the first pass and kept across later calls.
     */
    private Decoder collector;
    /**
     * When false, computeThreshold flips each gray value before thresholding. detectInRegion
     * toggles it between passes.
     */
    private boolean invert;

    /**
     * Returns the value bits.get gives for bitIndex, moved left by shift. The read helpers below
     * OR several of these together, so the higher bit index lands in the more significant
     * position.
     */
    private static final int readBitShifted(final BitArray bits,
                                            final int bitIndex,
                                            final int shift) {
        return bits.get(bitIndex) << shift;
    }

    /**
     * Assembles bits 75..72 into a 4-bit value with bit 75 highest. decodeCandidate uses it both
     * as the header test and as the type selector.
     */
    private static final int readHeader(final BitArray bits) {
        return readBitShifted(bits, 75, 3) | readBitShifted(bits, 74, 2)
                | readBitShifted(bits, 73, 1) | readBitShifted(bits, 72, 0);
    }

    /**
     * Bits 59..52 as an 8-bit value; decodeCandidate adds 2000 to it for the first part of
     * result.date.
     */
    private static final int readYear(final BitArray bits) {
        return readBitShifted(bits, 59, 7) | readBitShifted(bits, 58, 6)
                | readBitShifted(bits, 57, 5) | readBitShifted(bits, 56, 4)
                | readBitShifted(bits, 55, 3) | readBitShifted(bits, 54, 2)
                | readBitShifted(bits, 53, 1) | readBitShifted(bits, 52, 0);
    }

    /**
     * Bits 51..48 as a 4-bit value, the second part of result.date.
     */
    private static final int readMonth(final BitArray bits) {
        return readBitShifted(bits, 51, 3) | readBitShifted(bits, 50, 2)
                | readBitShifted(bits, 49, 1) | readBitShifted(bits, 48, 0);
    }

    /**
     * Bits 47..40 as an 8-bit value, the last part of result.date.
     */
    private static final int readDay(final BitArray bits) {
        return readBitShifted(bits, 47, 7) | readBitShifted(bits, 46, 6)
                | readBitShifted(bits, 45, 5) | readBitShifted(bits, 44, 4)
                | readBitShifted(bits, 43, 3) | readBitShifted(bits, 42, 2)
                | readBitShifted(bits, 41, 1) | readBitShifted(bits, 40, 0);
    }

    /**
     * Bits 71..68 as a 4-bit value; readDigitCount and readLayout read the same four bits for
     * other types.
     */
    private static final int readListKind(final BitArray bits) {
        return readBitShifted(bits, 71, 3) | readBitShifted(bits, 70, 2)
                | readBitShifted(bits, 69, 1) | readBitShifted(bits, 68, 0);
    }

    /**
     * Bits 67..65 as a 3-bit value, so a type 10 list has 0 to 7 entries.
     */
    private static final int readListSize(final BitArray bits) {
        return readBitShifted(bits, 67, 2) | readBitShifted(bits, 66, 1)
                | readBitShifted(bits, 65, 0);
    }

    /**
     * Bit 64 alone; when set, each type 10 entry carries a 2-bit flag before its value.
     */
    private static final int readListFlag(final BitArray bits) {
        return readBitShifted(bits, 64, 0);
    }

    /**
     * Bits 71..68. For types 8 and 12 this is the number of hex digits taken for result.number.
     */
    private static final int readDigitCount(final BitArray bits) {
        return readBitShifted(bits, 71, 3) | readBitShifted(bits, 70, 2)
                | readBitShifted(bits, 69, 1) | readBitShifted(bits, 68, 0);
    }

    /**
     * Bits 71..70 plus 3, so 3 to 6. Type 9 uses it as the number of trailing decimal digits split
     * off into result.suffix.
     */
    private static final int readOffset3(final BitArray bits) {
        return (readBitShifted(bits, 71, 1) | readBitShifted(bits, 70, 0)) + 3;
    }

    /**
     * Bit 69; type 9 offers three entries when it is set and two otherwise.
     */
    private static final int readBit69(final BitArray bits) {
        return readBitShifted(bits, 69, 0);
    }

    /**
     * Bits 71..68. Type 6 interprets values 0 to 3; any other value is stored in result.layout and
     * selects no further fields.
     */
    private static final int readLayout(final BitArray bits) {
        return readBitShifted(bits, 71, 3) | readBitShifted(bits, 70, 2)
                | readBitShifted(bits, 69, 1) | readBitShifted(bits, 68, 0);
    }

    /**
     * True when bit 67 is clear; stored as layoutFlag for layout 0.
     */
    private static final boolean isFlag67Clear(final BitArray bits) {
        return readBitShifted(bits, 67, 0) == 0;
    }

    /**
     * Bits 66..64 give a value v of 0..7, so (v + 2) * 2 yields even steps from 4 to 18; v = 3
     * gives 10.
     */
    private static final int readEvenSize(final BitArray bits) {
        return ((readBitShifted(bits, 66, 2) | readBitShifted(bits, 65, 1)
                | readBitShifted(bits, 64, 0)) + 2) * 2;
    }

    /**
     * Bits 63..60 plus 1, giving 1 to 16 entries for layout 0.
     */
    private static final int readCount60(final BitArray bits) {
        return (readBitShifted(bits, 63, 3) | readBitShifted(bits, 62, 2)
                | readBitShifted(bits, 61, 1) | readBitShifted(bits, 60, 0)) + 1;
    }

    /**
     * Bits 67..66 give 0..3, so the step is 4, 6, 8 or 10.
     */
    private static final int readEvenCount67(final BitArray bits) {
        return ((readBitShifted(bits, 67, 1) | readBitShifted(bits, 66, 0)) + 2) * 2;
    }

    /**
     * Bits 65..63 plus 1: 1 to 8 entries in layout 1's first column.
     */
    private static final int readCount65(final BitArray bits) {
        return (readBitShifted(bits, 65, 2) | readBitShifted(bits, 64, 1)
                | readBitShifted(bits, 63, 0)) + 1;
    }

    /**
     * Bits 62..60 plus 1: 1 to 8 entries in layout 1's second column.
     */
    private static final int readCount62(final BitArray bits) {
        return (readBitShifted(bits, 62, 2) | readBitShifted(bits, 61, 1)
                | readBitShifted(bits, 60, 0)) + 1;
    }

    /**
     * Bits 67..60 as an 8-bit mask, one bit per outer cell of layout 2's 3x3 grid.
     */
    private static final int readDirectionMask(final BitArray bits) {
        return readBitShifted(bits, 67, 7) | readBitShifted(bits, 66, 6)
                | readBitShifted(bits, 65, 5) | readBitShifted(bits, 64, 4)
                | readBitShifted(bits, 63, 3) | readBitShifted(bits, 62, 2)
                | readBitShifted(bits, 61, 1) | readBitShifted(bits, 60, 0);
    }

    /**
     * Bits 67..64 give 0..15, doubled and offset by 20, so the radius is an even value from 20 to
     * 50.
     */
    private static final int readScaled20(final BitArray bits) {
        return (readBitShifted(bits, 67, 3) | readBitShifted(bits, 66, 2)
                | readBitShifted(bits, 65, 1) | readBitShifted(bits, 64, 0)) * 2
                + 20;
    }

    /**
     * Bits 63..60 plus 2, so layout 3 has 2 to 17 slices and 360 / count never divides by zero.
     */
    private static final int readCount60Plus2(final BitArray bits) {
        return (readBitShifted(bits, 63, 3) | readBitShifted(bits, 62, 2)
                | readBitShifted(bits, 61, 1) | readBitShifted(bits, 60, 0)) + 2;
    }

    /**
     * Bits 71..70; type 5 stores this as numberKind.
     */
    private static final int readPair70(final BitArray bits) {
        return readBitShifted(bits, 71, 1) | readBitShifted(bits, 70, 0);
    }

    /**
     * Bits 69..68; type 5 turns this into the leading decimal digit of its number string.
     */
    private static final int readPair68(final BitArray bits) {
        return readBitShifted(bits, 69, 1) | readBitShifted(bits, 68, 0);
    }

    /**
     * Bit 67; type 5 prefixes the number with '+' when it is 1.
     */
    private static final int readBit67(final BitArray bits) {
        return readBitShifted(bits, 67, 0);
    }

    /**
     * True when bit 71 is clear; type 2 then reads its count as 1..16 instead of 2..17.
     */
    private static final boolean isFlag71Clear(final BitArray bits) {
        return readBitShifted(bits, 71, 0) == 0;
    }

    /**
     * Bits 70..68 give 0..7, so (v + 2) * 2 is an even step from 4 to 18.
     */
    private static final int readEvenSize70(final BitArray bits) {
        return ((readBitShifted(bits, 70, 2) | readBitShifted(bits, 69, 1)
                | readBitShifted(bits, 68, 0)) + 2) * 2;
    }

    /**
     * Bits 67..64 plus 1 (1 to 16); readCount64Plus2 reads the same bits plus 2 (2 to 17).
     */
    private static final int readCount64(final BitArray bits) {
        return (readBitShifted(bits, 67, 3) | readBitShifted(bits, 66, 2)
                | readBitShifted(bits, 65, 1) | readBitShifted(bits, 64, 0)) + 1;
    }

    private static final int readCount64Plus2(final BitArray bits) {
        return (readBitShifted(bits, 67, 3) | readBitShifted(bits, 66, 2)
                | readBitShifted(bits, 65, 1) | readBitShifted(bits, 64, 0)) + 2;
    }

    /**
     * True when bit 71 is clear; type 1 treats that as horizontal.
     */
    private static final boolean isLeadingFlagClear(final BitArray bits) {
        return readBitShifted(bits, 71, 0) == 0;
    }

    /**
     * True when bit 70 is clear. Type 1 treats that as continuous, so its selection becomes a
     * position rather than an index.
     */
    private static final boolean isFlag70Clear(final BitArray bits) {
        return readBitShifted(bits, 70, 0) == 0;
    }

    /**
     * Bits 69..68: range mode 0 to 3 for type 1.
     */
    private static final int readPair68Low(final BitArray bits) {
        return readBitShifted(bits, 69, 1) | readBitShifted(bits, 68, 0);
    }

    /**
     * Places the low 4 bits of bytes[8] above the top 2 bits of bytes[7], a 6-bit value 0..63.
     * Doubling it and adding 2 gives an even step from 2 to 128. The & 3 drops the sign bits that
     * >> copies in from a negative byte.
     */
    private static final int readSizeFrom8(final byte[] bytes) {
        return ((bytes[8] & 15) << 2 | bytes[7] >> 6 & 3) * 2 + 2;
    }

    /**
     * Places the low 6 bits of bytes[7] above the top bit of bytes[6], a 7-bit value, then adds 2.
     * The count is 2 to 129, so the count - 1 divisors in decodeCandidate are never zero.
     */
    private static final int readSizeFrom7(final byte[] bytes) {
        return ((bytes[7] & 63) << 1 | bytes[6] >> 7 & 1) + 2;
    }

    /**
     * Joins the low 7 bits of bytes[6], all of bytes[5] and the top bit of bytes[4] into 16 bits;
     * the short cast then makes bit 15 a sign. With bytes[6] = 0x40 and the rest zero the value is
     * 0x8000, which becomes -32768.
     */
    private static final int readOffsetFrom6(final byte[] bytes) {
        return (short) ((bytes[6] & 127) << 9 | (bytes[5] & 255) << 1
                | bytes[4] >> 7 & 1);
    }

    /**
     * Same signed 16-bit layout two bytes lower: bytes[4], bytes[3] and the top bit of bytes[2].
     */
    private static final int readOffsetFrom4(final byte[] bytes) {
        return (short) ((bytes[4] & 127) << 9 | (bytes[3] & 255) << 1
                | bytes[2] >> 7 & 1);
    }

    /**
     * True when bit 71 is clear; type 4 treats that as continuous.
     */
    private static final boolean isFlag71ClearAlt(final BitArray bits) {
        return readBitShifted(bits, 71, 0) == 0;
    }

    /**
     * Bits 70..69 as type 4's range mode, one bit lower than type 1's.
     */
    private static final int readPair70Low(final BitArray bits) {
        return readBitShifted(bits, 70, 1) | readBitShifted(bits, 69, 0);
    }

    /**
     * Places the low 5 bits of bytes[8] above the top bit of bytes[7], a 6-bit value, then adds 2:
     * a count of 2 to 65.
     */
    private static final int readSizeFrom8b(final byte[] bytes) {
        return ((bytes[8] & 31) << 1 | bytes[7] >> 7 & 1) + 2;
    }

    /**
     * Signed 16-bit value from bytes[7], bytes[6] and the top bit of bytes[5], read like
     * readOffsetFrom6 one byte higher.
     */
    private static final int readOffsetFrom7(final byte[] bytes) {
        return (short) ((bytes[7] & 127) << 9 | (bytes[6] & 255) << 1
                | bytes[5] >> 7 & 1);
    }

    /**
     * Signed 16-bit value from bytes[5], bytes[4] and the top bit of bytes[3].
     */
    private static final int readOffsetFrom5(final byte[] bytes) {
        return (short) ((bytes[5] & 127) << 9 | (bytes[4] & 255) << 1
                | bytes[3] >> 7 & 1);
    }

    /**
     * Bits 71..70; type 3 stores this as shape.
     */
    private static final int readPair71(final BitArray bits) {
        return readBitShifted(bits, 71, 1) | readBitShifted(bits, 70, 0);
    }

    /**
     * Bits 69..66 give 0..15, times 4 plus 4: a size from 4 to 64 in steps of 4.
     */
    private static final int readQuad69(final BitArray bits) {
        return (readBitShifted(bits, 69, 3) | readBitShifted(bits, 68, 2)
                | readBitShifted(bits, 67, 1) | readBitShifted(bits, 66, 0)) * 4
                + 4;
    }

    /**
     * Bits 65..62, scaled the same way as readQuad69.
     */
    private static final int readQuad65(final BitArray bits) {
        return (readBitShifted(bits, 65, 3) | readBitShifted(bits, 64, 2)
                | readBitShifted(bits, 63, 1) | readBitShifted(bits, 62, 0)) * 4
                + 4;
    }

    /**
     * Resets every field first, so fields a type does not set read as -1, 0 or false. It returns
     * early for a null codeword or a non-positive header. Otherwise the type switch fills the
     * fields that type uses. The second half converts codeword.gridPoint(), or rotation() for type
     * 4, into result.selection, clamped to the range the type allows.
     */
    public static void decodeCandidate(Codeword codeword, DecodeResult result) {
        result.header = -1;
        result.type = -1;
        result.compact = false;
        result.step = -1;
        result.count = -1;
        result.horizontal = false;
        result.continuous = false;
        result.rangeMode = -1;
        result.rangeStart = -1;
        result.rangeStep = -1;
        result.shape = -1;
        result.sizeX = -1;
        result.sizeY = -1;
        result.selection = -1;
        result.numberKind = -1;
        result.layout = -1;
        result.layoutFlag = false;
        result.firstCount = 0;
        result.secondCount = 0;
        result.directionMask = 0;
        result.radius = 0;

        if (codeword == null) {
            return;
        }

        BitArray bits;
        byte[] bytes;

        bits = codeword.bits;
        bytes = bits.bits;

        result.header = readHeader(bits);

        if (result.header > 0) {
            // type is read from the same four bits as header, so here it always equals header.
            result.type = readHeader(bits);

            switch (result.type) {
                case 1:
                    result.horizontal = isLeadingFlagClear(bits);
                    result.continuous = isFlag70Clear(bits);
                    result.rangeMode = readPair68Low(bits);

                    result.step = readSizeFrom8(bytes);
                    result.count = readSizeFrom7(bytes);

                    // Range mode 3 reads an explicit signed start and step. Mode 1 spreads 0..100
                    // over count - 1 steps: count 5 gives step 25, and count 4 gives 33 after
                    // integer division. Mode 2 runs from 100 downward, and mode 0 leaves both
                    // values at -1.
                    if (result.rangeMode == 3) {
                        result.rangeStart = readOffsetFrom6(bytes);
                        result.rangeStep = readOffsetFrom4(bytes);
                    } else if (result.rangeMode == 1) {
                        result.rangeStart = 0;
                        result.rangeStep = 100 / (result.count - 1);
                    } else if (result.rangeMode == 2) {
                        result.rangeStart = 100;
                        result.rangeStep = -100 / (result.count - 1);
                    }
                    break;
                case 2:
                    result.compact = isFlag71Clear(bits);
                    result.count = result.compact ? readCount64(bits)
                            : readCount64Plus2(bits);
                    result.step = readEvenSize70(bits);
                    break;
                case 3:
                    result.shape = readPair71(bits);
                    result.sizeX = readQuad69(bits);
                    result.sizeY = readQuad65(bits);
                    break;
                case 4:
                    result.continuous = isFlag71ClearAlt(bits);
                    result.rangeMode = readPair70Low(bits);
                    result.count = readSizeFrom8b(bytes);

                    // Same three range modes as type 1. count comes from readSizeFrom8b (2..65),
                    // so count - 1 is never zero.
                    if (result.rangeMode == 3) {
                        result.rangeStart = readOffsetFrom7(bytes);
                        result.rangeStep = readOffsetFrom5(bytes);
                    } else if (result.rangeMode == 1) {
                        result.rangeStart = 0;
                        result.rangeStep = 100 / (result.count - 1);
                    } else if (result.rangeMode == 2) {
                        result.rangeStart = 100;
                        result.rangeStep = -100 / (result.count - 1);
                    }
                    break;
                case 5:
                    // Type 5 always offers three entries; the selection step below uses the same
                    // count.
                    result.count = 3;
                    result.numberKind = readPair70(bits);

                    int ver = readPair68(bits);
                    String s1, s2;

                    // Works on the hex text of the whole bit array: it drops the first 6
                    // characters, then any leading zeros, then 4 more characters, and prefixes the
                    // rest with the decimal digit ver. The result is parsed as hex and printed in
                    // decimal, so ver 2 with remaining digits 1A gives 21A, which is 538.
                    s1 = codeword.bits.toHexString().substring(6);
                    int b = 0;
                    while (b < s1.length() && s1.charAt(b) == '0') {
                        b++;
                    }
                    s1 = s1.substring(b);
                    s2 = s1.substring(4);
                    s1 = new Integer(ver).toString().concat(s2);

                    result.number = (new Long(Long.parseLong(s1, 16)))
                            .toString();

                    int sign = readBit67(bits);
                    if (sign == 1) {
                        result.number = "+" + result.number;
                    }
                    break;
                case 6:
                    result.layout = readLayout(bits);
                    switch (result.layout) {
                        case 0:
                            result.layoutFlag = isFlag67Clear(bits);
                            result.step = readEvenSize(bits);
                            result.count = readCount60(bits);
                            break;
                        case 1:
                            result.step = readEvenCount67(bits);
                            result.firstCount = readCount65(bits);
                            result.secondCount = readCount62(bits);
                            break;
                        case 2:
                            // The byte cast keeps the low 8 bits. A zero mask sets layout to -1,
                            // so the selection step never runs for a layout 2 with nothing
                            // selectable.
                            result.directionMask = (byte) readDirectionMask(bits);
                            if (result.directionMask == 0) {
                                result.layout = -1;
                            }
                            break;
                        case 3:
                            result.radius = readScaled20(bits);
                            result.count = readCount60Plus2(bits);
                            break;
                    }
                    break;
                case 8:
                case 12:

                    s1 = "";
                    s2 = "";

                    int i = 0, j = 0, n, ml, sl;

                    n = readDigitCount(bits);

                    // Same hex text handling as type 5, but only 5 leading characters are dropped.
                    // After the zeros and 4 more characters go, the first n hex digits become
                    // result.number. The remaining digits fix how many 6-bit characters are
                    // decoded, at four bits per digit: 6 remaining digits give 24 bits and 4
                    // characters.
                    s1 = codeword.bits.toHexString().substring(5);
                    b = 0;
                    while (b < s1.length() && s1.charAt(b) == '0') {
                        b++;
                    }

                    s1 = s1.substring(b);
                    s2 = s1.substring(4);
                    s1 = s2.substring(0, n);
                    s2 = s2.substring(n, s2.length());

                    result.number = (new Long(Long.parseLong(s1, 16))).toString();
                    result.text = "";

                    // 6-bit characters: digits, upper case, lower case, space and '-'
                    char b_6[] = new char[(s2.length() * 4) / 6];
                    // Character i takes bits 6i..6i+5 of the BitArray, with bit 6i least
                    // significant, and is written from the end of the array backward. The lowest
                    // bits therefore become the last character: with four characters, bits 0..5
                    // fill b_6[3]. A value of 37 gives 'b'.
                    for (i = 0; i < b_6.length; i++) {
                        ml = i * 6;
                        sl = 0;
                        int p = 0;
                        while (p < 6 && ml + p <= s2.length() * 4) {
                            sl |= readBitShifted(bits, ml + p, p);
                            p++;
                        }

                        if (sl <= 9) {
                            b_6[b_6.length - i - 1] = (char) ('0' + sl);
                        } else if (sl <= 35) {
                            b_6[b_6.length - i - 1] = (char) ('A' + (sl - 10));
                        } else if (sl <= 61) {
                            b_6[b_6.length - i - 1] = (char) ('a' + (sl - 36));
                        } else if (sl == 62) {
                            b_6[b_6.length - i - 1] = (char)' ';
                        } else {
                            b_6[b_6.length - i - 1] = (char)'-';
                        }
                    }

                    result.text = String.valueOf(b_6);
                    break;
                case 9:
                    // count is 3 when bit 69 is set, else 2.
                    result.count = (readBit69(bits) == 1) ? 3 : 2;
                    ver = 0;
                    // The hex text, after dropping 5 characters, leading zeros and 4 more, is
                    // parsed as hex and printed in decimal. readOffset3 then splits off its last 3
                    // to 6 digits: for decimal 1234567 and a split of 3, number is 1234 and suffix
                    // is 567.
                    s1 = codeword.bits.toHexString().substring(5);
                    b = 0;
                    while (b < s1.length() && s1.charAt(b) == '0') {
                        b++;
                    }
                    s1 = s1.substring(b);
                    s2 = s1.substring(4);
                    s1 = (new Long(Long.parseLong(s2, 16))).toString();
                    sign = readOffset3(bits);
                    result.number = s1.substring(0, s1.length() - sign);
                    result.suffix = s1.substring(s1.length() - sign, s1.length());
                    break;
                case 10:
                    result.listKind = (short) readListKind(bits);
                    result.listSize = (short) readListSize(bits);
                    result.listFlag = (short) readListFlag(bits);
                    result.flagList = "";
                    result.valueList = "";

                    // Entries are read downward from bit 63. With listFlag set, each entry takes a
                    // 2-bit flag and then a 4-bit value; otherwise it takes only the 4-bit value.
                    // Both strings end every entry with a comma, so two entries with flags 3 and 2
                    // give flagList "3,2,".
                    i = 63;
                    for (j = 0; j < result.listSize; j += 1) {
                        if (result.listFlag > 0) {
                            ml = readBitShifted(bits, i, 1) | readBitShifted(bits, i - 1, 0);
                            i -= 2;
                            result.flagList = result.flagList + String.valueOf(ml);
                            result.flagList = result.flagList + ",";
                        }

                        sl = readBitShifted(bits, i, 3) | readBitShifted(bits, i - 1, 2)
                                | readBitShifted(bits, i - 2, 1) | readBitShifted(bits, i - 3, 0);
                        i -= 4;
                        result.valueList = result.valueList + String.valueOf(sl);
                        result.valueList = result.valueList + ",";
                    }
                    break;
                case 11:
                    // The year runs from 2000 to 2255. Month and day are zero-padded to at least
                    // two digits and appended to it in that order.
                    ver = readYear(bits);
                    ver += 2000;
                    n = readMonth(bits);
                    ml = readDay(bits);
                    result.date = String.valueOf(ver);
                    s1 = String.valueOf(n);
                    if (s1.length() < 2) {
                        s1 = "0" + s1;
                    }
                    result.date = result.date + s1;
                    s1 = String.valueOf(ml);
                    if (s1.length() < 2) {
                        s1 = "0" + s1;
                    }
                    result.date = result.date + s1;
                    break;
                // Other types set only header and type, and no selection branch below handles
                // them, so selection stays -1.
                default:
                    break;
            }
        } else {
            return;
        }

        // Every branch below treats coordinate 5 as the centre of the code; the point itself comes
        // from Codeword.
        Point point = codeword.gridPoint();
        int number = 0;

        if (result.type == 6 && result.layout != -1) {
            if (result.layout == 2) {
                // (v + 14) / 13 splits each axis into three bands. With division toward zero and
                // the clamps below, x of -2 or less lands in column 0, -1 to 11 in column 1, and
                // 12 or more in column 2.
                int a = (point.x + 14) / 13;

                if (a < 0) {
                    a = 0;
                } else if (a > 2) {
                    a = 2;
                }

                number = (point.y + 14) / 13;

                if (number < 0) {
                    number = 0;
                } else if (number > 2) {
                    number = 2;
                }

                // row << 2 | column packs the cell into one number; row 2, column 1 gives 9. The
                // switch walks the eight outer cells clockwise from row 0, column 0 and assigns
                // them mask bits 0 to 7. The centre cell, 5, has no bit.
                number = (number << 2) | a;

                switch (number) {
                    case 0:
                        number = ((result.directionMask & 1) > 0) ? 0 : -1;
                        break;
                    case 1:
                        number = ((result.directionMask & 2) > 0) ? 1 : -1;
                        break;
                    case 2:
                        number = ((result.directionMask & 4) > 0) ? 2 : -1;
                        break;
                    case 6:
                        number = ((result.directionMask & 8) > 0) ? 3 : -1;
                        break;
                    case 10:
                        number = ((result.directionMask & 16) > 0) ? 4 : -1;
                        break;
                    case 9:
                        number = ((result.directionMask & 32) > 0) ? 5 : -1;
                        break;
                    case 8:
                        number = ((result.directionMask & 64) > 0) ? 6 : -1;
                        break;
                    case 4:
                        number = ((result.directionMask & 128) > 0) ? 7 : -1;
                        break;
                    default:
                        number = -1;
                        break;
                }

                // result.selection was reset to -1 at the top of this method, so a disabled or
                // central cell falls through to the search below, which picks the lowest set mask
                // bit. That loop always ends, because a zero mask set layout to -1 and kept this
                // branch from running.
                if (number == -1) {
                    number = result.selection;
                }

                if (number == -1) {
                    do {
                        number = (number + 1) % 8;
                    } while ((result.directionMask & (1 << number)) == 0);
                }

                result.selection = number;
            }

            // Vertical list centred on 5, whose first entry starts at 5 - step * count / 2. With
            // step 4 and count 3 that start is -1, so y = 8 gives (8 + 1) / 4 = 2. Points above
            // the start give a negative or truncated-to-zero quotient and are clamped to entry 0.
            if (result.layout == 0) {
                int a = result.count;
                int b = 5 - ((result.step * result.count) / 2);
                number = (point.y - b) / result.step;

                if (number < 0) {
                    number = 0;
                } else if (number >= a) {
                    number = a - 1;
                }

                result.selection = number;
            }

            if (result.layout == 1) {
                // Points left of x = 5 use the first column and its firstCount entries. The rest
                // use the second column, whose indexes follow the first. With firstCount 3,
                // secondCount 2 and step 4, the point (7, 5) gives start 1, entry (5 - 1) / 4 = 1,
                // and selection 4.
                int a = (point.x < 5) ? 1 : 0;
                int count = (a != 0) ? result.firstCount : result.secondCount;
                int b = 5 - ((result.step * count) / 2);
                number = (point.y - b) / result.step;

                if (number < 0) {
                    number = 0;
                } else if (number >= count) {
                    number = count - 1;
                }

                if (a == 0) {
                    number += result.firstCount;
                }

                result.selection = number;
            }

            // y is flipped so angles grow counterclockwise from the +x axis. The angle in degrees,
            // 0..359, is split into count slices; for example, count 4 gives 90-degree slices, and
            // (5, 0) falls in slice 1. count is at least 2, so slice is never 0. Angles past the last
            // whole slice, such as 357..359 for count 7, are clamped to it. The centre point
            // selects 0.
            if (result.layout == 3) {
                number = 0;
                if (point.x == 5 && point.y == 5) {
                    number = 0;
                } else {
                    int a = point.x - 5;
                    int b = 5 - point.y;
                    int slice = 0;
                    double angle = Angles.atan2(b, a);
                    a = (int) (angle * 57.29577951308232);

                    if (a < 0) {
                        a = 360 + a;
                    }

                    slice = 360 / result.count;
                    number = a / slice;
                    if (number >= result.count) {
                        number = result.count - 1;
                    }
                }
                result.selection = number;
            }
        } else if (result.type == 9) {
            // Fixed step of 5 with 2 or 3 entries centred on 5: count 3 starts at 5 - 7 = -2, and
            // count 2 starts at 0. count and step are written back into result as well.
            number = 0;
            int a = result.count;
            int premask = 5 * result.count;
            int b = 5 - (premask / 2);
            number = (point.y - b) / 5;

            if (number < 0) {
                number = 0;
            } else if (number >= a) {
                number = a - 1;
            }

            result.count = a;
            result.step = 5;
            result.selection = number;
        } else if (result.type == 5) {
            // Same as type 9 with count fixed at 3, so the start is the precomputed -2.
            int a = 0;
            int b = -2;
            number = 0;
            a = 3;
            number = (point.y - b) / 5;

            if (number < 0) {
                number = 0;
            } else if (number >= a) {
                number = a - 1;
            }

            result.count = a;
            result.step = 5;
            result.selection = number;
        } else if ((result.type == 2) || (result.type == 1 && (result.horizontal == false && result.continuous == false))) {
            number = 0;
            int a = result.count;
            int b = 5 - ((result.step * result.count) / 2);
            number = (point.y - b) / result.step;

            if (number < 0) {
                number = 0;
            } else if (number >= a) {
                number = a - 1;
            }

            result.selection = number;
        } else if (result.type == 1 && (result.horizontal == false && result.continuous)) {
            number = 0;
            int a = result.count;
            // Continuous mode: the span is (count - 1) * step pixels centred on 5, and selection
            // is the clamped offset within it rather than an entry index. Count 5 with step 4
            // spans 16 from start -3, so y = 5 gives 8, the middle.
            int b = 5 - (((a - 1) * result.step) >> 1);
            number = point.y - b;

            if (number < 0) {
                number = 0;
            } else if (number > (a - 1) * result.step) {
                number = (a - 1) * result.step;
            }

            result.selection = number;
        } else if (result.type == 1 && (result.horizontal && result.continuous == false)) {
            // Horizontal discrete: the same index formula as the vertical case, applied to x.
            number = 0;
            int a = result.count;
            int b = 5 - ((result.step * result.count) / 2);
            number = (point.x - b) / result.step;

            if (number < 0) {
                number = 0;
            } else if (number >= a) {
                number = a - 1;
            }

            result.selection = number;
        } else if (result.type == 1 && (result.horizontal && result.continuous)) {
            // Horizontal continuous: the offset formula applied to x.
            number = 0;
            int a = result.count;
            int b = 5 - (((a - 1) * result.step) >> 1);
            number = point.x - b;

            if (number < 0) {
                number = 0;
            } else if (number > (a - 1) * result.step) {
                number = (a - 1) * result.step;
            }

            result.selection = number;
        } else if (result.type == 4 && result.continuous == false) {
            int a = result.count;
            // rotation is folded onto 0..180. Values 270..359 and 0..90 map linearly (270 to 0, 0
            // to 90, 90 to 180), while 91..179 snap to 180 and 180..269 snap to 0. The result is
            // rounded to the nearest of count - 1 equal steps: count 5 gives 45-degree steps, so
            // rotation 30 becomes 120 and then (120 + 22) / 45 = 3.
            number = codeword.rotation();

            if (number > 90 && number < 180) {
                number = 90;
            } else if (number >= 180 && number < 270) {
                number = 270;
            }

            if (number <= 90) {
                number += 90;
            } else {
                number -= 270;
            }

            int b = 180 / (a - 1);
            number = (number + (b >> 1)) / ((b > 0) ? b : 1);

            if (number < 0) {
                number = 0;
            } else if (number >= a) {
                number = a - 1;
            }

            result.selection = number;
        } else if (result.type == 4 && result.continuous) {
            // Same folding as the discrete case, but the folded angle itself, 0..180, becomes the
            // selection.
            number = codeword.rotation();

            if (number > 90 && number < 180) {
                number = 90;
            } else if (number >= 180 && number < 270) {
                number = 270;
            }

            if (number <= 90) {
                number += 90;
            } else {
                number -= 270;
            }

            if (number < 0) {
                number = 0;
            } else if (number > 180) {
                number = 180;
            }

            result.selection = number;
        }
    }

    /**
     * Binarizes the window and labels its foreground pixels in a single scan. a = width / 8, at
     * least 1, is the averaging length: the running sum b decays by 1 - 1/a per pixel, so on a
     * flat area it settles near a times the gray value. Comparing gray with threshold * contrast
     * >> 9 then tests against a fraction of the local mean. With width 320, a = 40, decay = 500,
     * contrast = 10 and the initial sum is 5080; integer truncation makes the effective factor
     * about 78% there.
     */
    private void computeThreshold() {
        int a, b, decay, contrast;

        a = width >> 3;

        if (a <= 0) {
            a = 1;
        }

        // threshold factor (85%) in 1/512 units
        contrast = 512 * 85 / (100 * a);
        b = 127 * a;
        decay = 512 - 512 / a;

        if ((labels == null) || labelsLength == (height * width)) {
            labelsLength = height * width;
            labels = new int[labelsLength];
        }

        if ((rowAverage == null) || rowAverageLength == width) {
            rowAverageLength = width;
            rowAverage = new int[rowAverageLength];
        }

        // Seeds each column with the sum a steady gray of 127 would settle at, so the first row
        // compares against a neutral baseline.
        for (a = 0; a < width; a += 1) {
            rowAverage[a] = b;
        }

        if (unionParent == null) {
            unionParent = new int[unionCapacity];
        }

        // Clears every union slot; labelCount restarts so the first new label is 1.
        for (a = 0; a < unionCapacity; a += 1) {
            unionParent[a] = 0;
        }

        labelCount = 0;

        if ((rowPixels == null) || rowPixelsLength == (3 * width)) {
            rowPixelsLength = width;
            rowPixels = new int[rowPixelsLength];
        }

        int gray, threshold;
        int x, y, yoffset = 0, yoffsetup, p, pc;
        // x and y are the window's top-left corner in the image; p counts rows within the window.
        y = bounds.start.y;
        x = bounds.start.x;
        p = 0;

        // rows are scanned alternately left-to-right and right-to-left with a running-average threshold
        while (p < height) {
            try {
                // Even rows run left to right, so the already-labelled neighbours are the pixel
                // above and the one to the left. Snaking keeps b, the horizontal running sum,
                // flowing from the last pixel of one row into the adjacent first pixel of the
                // next.
                image.getRGB(rowPixels, 0, width, x, y + p, width, 1);
                pc = 0;
                for (a = 0; a < width; a++) {
                    int rgb = rowPixels[pc++];
                    rgb &= 0x00ffffff;

                    // Only the red and green channels enter the gray value, averaged; blue is
                    // ignored.
                    gray = (((rgb & 0x0000ff00) >> 8)
                            + ((rgb & 0x00ff0000) >> 16))
                            >> 1;

                    // Without invert the value is flipped, so foreground means brighter than the
                    // surroundings in the image as read; with invert set it means darker.
                    if (!invert) {
                        gray = 0xff - gray;
                    }

                    // b = b * decay / 512 + gray is a decaying sum along the scan. Averaging it
                    // with the same column's sum from the previous row gives the threshold.
                    b = (b * decay) >> 9;
                    b += gray;
                    threshold = (b + rowAverage[a]) >> 1;
                    rowAverage[a] = b;

                    // In the reverse rows below, the side neighbour is at index + 1 instead, the
                    // pixel visited just before.
                    if (gray < threshold * contrast >> 9) {
                        unionLabels(yoffset + a, (p > 0) ? labels[yoffset - width + a] : noLabel,
                                ((a > 0) ? labels[yoffset + a - 1] : noLabel));
                    } else {
                        labels[yoffset + a] = noLabel;
                    }
                }
            } catch (Exception e) {
            }

            p += 1;
            // yoffsetup is the start of the odd row. The break ends an odd-height window after its
            // last even row.
            yoffsetup = yoffset + width;

            if (p == height) {
                break;
            }

            try {
                image.getRGB(rowPixels, 0, width, x, y + p, width, 1);
                for (a = width - 1; a >= 0; a--) {
                    int rgb = rowPixels[a];
                    rgb &= 0x00ffffff;

                    gray = (((rgb & 0x0000ff00) >> 8)
                            + ((rgb & 0x00ff0000) >> 16))
                            >> 1;

                    if (!invert) {
                        gray = 0xff - gray;
                    }

                    b = (b * decay) >> 9;
                    b += gray;

                    threshold = (b + rowAverage[a]) >> 1;
                    rowAverage[a] = b;

                    if (gray < threshold * contrast >> 9) {
                        unionLabels(yoffsetup + a, (p > 0) ? labels[yoffsetup - width + a] : noLabel,
                                ((a < width - 1) ? labels[yoffsetup + a + 1] : noLabel));
                    } else {
                        labels[yoffsetup + a] = noLabel;
                    }
                }
            } catch (Exception e) {
            }

            p += 1;
            // yoffset advances two rows, past the odd row just written.
            yoffset = yoffsetup + width;
        }
    }

    /**
     * Gives pixel labelIndex a label from its two already-scanned neighbours, labelA above and
     * labelB beside. If both exist, the pixel takes labelA and the two labels' cycles are merged.
     * If only one exists, the pixel takes it; if neither does, a fresh label starts its own
     * one-element cycle.
     */
    private void unionLabels(final int labelIndex,
                             final int labelA,
                             final int labelB) {
        int newCapacity, i;

        if (labelA != noLabel && labelB != noLabel) {
            labels[labelIndex] = labelA;
            if (labelA != labelB) {
                // labels of one component form a cycle; merge the cycles unless already joined
                int node = labelA;
                // Walks labelA's cycle. Meeting labelB means the two labels already share a
                // component; returning to labelA means they do not.
                while ((node = unionParent[node]) != labelB && node != labelA) {
                }

                // Swapping the two successors splices two cycles into one: with cycles 1 -> 2 -> 1
                // and 3 -> 3, setting next(1) = 3 and next(3) = 2 gives 1 -> 3 -> 2 -> 1. Within a
                // single cycle the same swap would split it, which is why the walk above checks
                // first.
                if (node == labelA) {
                    int parentA = unionParent[labelA];
                    int parentB = unionParent[labelB];
                    unionParent[labelA] = parentB;
                    unionParent[labelB] = parentA;
                }
            }
        } else {
            if (labelA != noLabel) {
                labels[labelIndex] = labelA;
            } else {
                if (labelB != noLabel) {
                    labels[labelIndex] = labelB;
                } else {
                    labelCount += 1;

                    // Growth happens before the new label is written. Label 2000 with capacity
                    // 2000 first doubles the array to 4000, copying old entries and zeroing the
                    // new ones.
                    if (labelCount >= unionCapacity) {
                        newCapacity = 2 * unionCapacity;
                        int[] newUnionParent = new int[newCapacity];

                        for (i = 0; i < unionCapacity; i += 1) {
                            newUnionParent[i] = unionParent[i];
                        }

                        for (; i < newCapacity; i += 1) {
                            newUnionParent[i] = 0;
                        }

                        unionParent = newUnionParent;
                        unionCapacity = newCapacity;
                    }

                    // A new label points to itself, a cycle of one.
                    unionParent[labelCount] = labelCount;
                    labels[labelIndex] = labelCount;
                }
            }
        }
    }

    /**
     * Turns union cycles into component numbers, then gathers per-component area, coordinate sums,
     * bounding box and second moments, and stores a Region for each. It rewrites labels in place
     * to component numbers, so it must run once per pass after computeThreshold; traceCandidates
     * relies on the rewritten values.
     */
    private void computeRegionStats() {
        int[] component = new int[labelCount + 1];

        for (int i = 1; i <= labelCount; i++) {
            component[i] = 0;
        }

        // Each unnumbered label starts a new component, and following unionParent around its cycle
        // numbers every member until a numbered one is reached. Labels 1, 3 and 2 in one cycle all
        // get component 1.
        int count = 0;
        for (int i = 1; i <= labelCount; i++) {
            if (component[i] != 0) {
                continue;
            }

            count += 1;
            int j = i;
            while (component[j] == 0) {
                component[j] = count;
                j = unionParent[j];
            }
        }
        regionCount = count;

        int[] a_sig = new int[count + 1];
        long x_sig[] = new long[count + 1];
        long y_sig[] = new long[count + 1];
        int xmin_sig[] = new int[count + 1];
        int xmax_sig[] = new int[count + 1];
        int ymin_sig[] = new int[count + 1];
        int ymax_sig[] = new int[count + 1];

        for (int i = 1; i <= count; i++) {
            // Bounds start inverted, with the minimum at the far edge and the maximum at 0, so the
            // first pixel of a component sets them.
            xmin_sig[i] = width - 1;
            xmax_sig[i] = 0;
            ymin_sig[i] = height - 1;
            ymax_sig[i] = 0;
            a_sig[i] = 0;
            x_sig[i] = 0;
            y_sig[i] = 0;
        }

        int x, y, c;
        c = 0;
        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                int label = labels[c++];

                if (label == noLabel) {
                    continue;
                }

                label = component[label];
                a_sig[label] += 1;
                x_sig[label] += x;
                y_sig[label] += y;

                if (xmin_sig[label] > x) {
                    xmin_sig[label] = x;
                }

                if (xmax_sig[label] < x) {
                    xmax_sig[label] = x;
                }

                if (ymin_sig[label] > y) {
                    ymin_sig[label] = y;
                }

                if (ymax_sig[label] < y) {
                    ymax_sig[label] = y;
                }

                // labels now holds component numbers; the moment loop below and traceCandidates
                // compare against these.
                labels[c - 1] = label;
            }
        }

        // detectInRegion sets regions to null after every pass, so this allocation is sized for
        // the current component count.
        if (regions == null) {
            regions = new Region[count + 1];
        }

        for (int i = 1; i <= count; i++) {
            double invArea = 1.0 / a_sig[i];

            // ceil(v - 0.5) rounds the centroid to the nearest integer with halves going down: 2.5
            // gives 2 and 2.6 gives 3.
            x = (int) Math.ceil(x_sig[i] * invArea - 0.5);
            y = (int) Math.ceil(y_sig[i] * invArea - 0.5);
            long xx = 0, yy = 0, xy = 0;
            int dx, dy;
            int yminsig = ymin_sig[i], ymaxsig = ymax_sig[i];
            int xminsig = xmin_sig[i], xmaxsig = xmax_sig[i];
            int k = yminsig * width, l;

            // Central second moments, summed only over this component's pixels inside its bounding
            // box and measured from the rounded centroid.
            for (int iy = yminsig; iy <= ymaxsig; iy++, k += width) {
                dy = iy - y;
                l = dy * dy;

                for (int ix = xminsig; ix <= xmaxsig; ix++) {
                    if (labels[k + ix] == i) {
                        dx = ix - x;
                        xx += dx * dx;
                        yy += l;
                        xy += dx * dy;
                    }
                }
            }

            double xxd, yyd, xyd;

            xxd = xx * invArea;
            yyd = yy * invArea;
            xyd = xy * invArea;

            // eigenvalues of the inverted second-moment matrix give the axis ratio
            double invDet = 4.0 * xxd * yyd - xyd * xyd;

            // A zero determinant, as for a one-pixel-thick straight line, leaves invDet at 0. All
            // inverse terms and both eigenvalues are then 0, and ratio becomes 0 below.
            if (invDet != 0.0) {
                invDet = 1.0 / invDet;
            }

            double invXX = yyd * invDet;
            double invXY = -xyd * invDet;
            double invYY = xxd * invDet;
            double temp = Math.sqrt((invXX - invYY)
                    * (invXX - invYY) + 4.0 * invXY * invXY);

            double bb, ss;
            bb = (invXX + invYY + temp) * 0.5;

            if (bb < 0.0) {
                bb = -bb;
            }

            ss = (invXX + invYY - temp) * 0.5;

            if (ss < 0.0) {
                ss = -ss;
            }

            // ratio is the smaller eigenvalue over the larger, so it lies in 0..1: near 0 for
            // elongated shapes and near 1 for round or square ones. isCurvatureValid picks anchors
            // with a ratio of at most 0.1.
            double ratio;
            if (bb == 0.0 || ss == 0.0) {
                ratio = 0.0;
            } else {
                ratio = (ss < bb ? ss : bb) / (ss >= bb ? ss : bb);
            }

            double angle = Angles.atan2(2.0 * invXY, invXX - invYY);

            // Half the atan2 angle gives the orientation of the principal axis in radians.
            angle = 0.5 * angle;

            if (regions[i] == null) {
                regions[i] = new Region();
            }

            regions[i].set(i, x, y, xmin_sig[i], xmax_sig[i], ymin_sig[i], ymax_sig[i],
                    ratio, angle, a_sig[i]);

        }
    }

    /**
     * Treats each elongated region as an anchor and finds regions just beyond both ends of its
     * axis. It checks their size, shape, length ratio and right angle, then searches for two more
     * regions. From the four centres it builds a Homography that samples the code cells into a
     * Codeword in results. Any failed test moves on to the next anchor.
     */
    private void traceCandidates() {
        resetResults();

        for (int i = 1; i <= regionCount; i++) {
            Region region1 = regions[i];

            // Anchors need at least 20 pixels and an axis ratio within minCurvature..maxCurvature.
            if (region1.area < 20 || !isCurvatureValid(region1)) {
                continue;
            }

            int xa[] = new int[2];
            int ya[] = new int[2];
            int l[] = new int[2];
            Region p2[] = new Region[2];
            double spixel = 0.0;
            // (sx, sy) = (-sin, cos) of the region angle is a unit step along the anchor's axis.
            double cx = Math.sin(region1.angle);
            double cy = Math.cos(region1.angle);
            double sx = -cx;
            double sy = cy;
            int xx, yy, x, y, j, s;

            // binary search for the region's edge along its axis, in both directions
            s = 1;
            for (int k = 0; k < 2; k += 1, s *= -1) {
                // + binds tighter than >>, so j is half of the bounding width plus height, an
                // upper bound on the centre-to-edge distance in any direction.
                j = region1.maxX - region1.minX + (region1.maxY - region1.minY) >> 1;
                int low = 0;
                int high = j;
                int med;
                x = Integer.MIN_VALUE;
                y = Integer.MIN_VALUE;

                while (true) {
                    med = (low + high) >> 1;
                    int oldx = x;
                    int oldy = y;

                    x = region1.centerX + (int) (s * med * sx);
                    if (x < 0) {
                        x = 0;
                    } else if (x >= width) {
                        x = width - 1;
                    }

                    y = region1.centerY + (int) (s * med * sy);
                    if (y < 0) {
                        y = 0;
                    } else if (y >= height) {
                        y = height - 1;
                    }

                    // The search also stops when the rounded point no longer moves, for example
                    // when clamping pins it to the image border. med then holds the distance of
                    // the last probe.
                    if (low >= high) {
                        break;
                    }

                    if (x == oldx && y == oldy) {
                        break;
                    }

                    if (!(x >= region1.minX && x <= region1.maxX
                            && y >= region1.minY && y <= region1.maxY
                            && labels[y * width + x] == region1.label)) {
                        high = med;
                    } else {
                        low = med + 1;
                    }
                }

                xa[k] = x;
                ya[k] = y;
                l[k] = med;
            }

            // continue past the edge until the next region is hit
            s = 1;
            for (int k = 0; k < 2; k += 1, s *= -1) {
                // The walk goes up to 11/7 of the centre-to-edge distance, so an edge at 14 gives
                // a limit of 22.
                j = l[k] * 11;
                j /= 7;

                x = xa[k];
                y = ya[k];
                int oldjj = l[k];

                while (true) {
                    if (oldjj > j) {
                        break;
                    }
                    if (x < 0 || x >= width || y < 0 || y >= height) {
                        break;
                    }
                    int label = labels[y * width + x];
                    if (!(label == noLabel || label == region1.label)) {
                        break;
                    }

                    x = region1.centerX + (int) (s * oldjj * sx);
                    y = region1.centerY + (int) (s * oldjj * sy);
                    oldjj += 1;
                }

                // If either side runs past the limit or the image edge, the loop ends with that p2
                // slot null and the anchor is dropped below.
                if (oldjj > j || x < 0 || x >= width || y < 0 || y >= height) {
                    break;
                }

                xa[k] = x;
                ya[k] = y;
                int label = labels[y * width + x];

                if (label < 0) {
                    break;
                }

                p2[k] = regions[label];
            }

            if (p2[0] == null || p2[1] == null) {
                continue;
            }

            // spixel is the distance between the two hit points divided by 9. (kx, ky) runs along
            // the anchor's axis and (lx, ly) across it, both scaled to that unit.
            spixel = Math.sqrt(squaredDistance(xa[0], ya[0], xa[1], ya[1]));
            spixel /= 9.0;
            double kx = -cx * spixel;
            double ky = cy * spixel;
            double lx = cy * spixel;
            double ly = cx * spixel;

            // The larger neighbour goes into p2[0]. Negating k and l together keeps them pointing
            // the same way relative to it.
            if (p2[0].area < p2[1].area) {
                kx = -kx;
                ky = -ky;
                lx = -lx;
                ly = -ly;
                Region p_swap = p2[0];
                p2[0] = p2[1];
                p2[1] = p_swap;
            }

            // p2[0] must have about 5/7 of the anchor's area and p2[1] about 1/7, each within its
            // own axis-ratio range.
            if (!isSizeCompatible(p2[0], region1) || !isSideCompatible(p2[1], region1)) {
                continue;
            }

            cx = Math.sin(p2[0].angle);
            cy = Math.cos(p2[0].angle);
            sx = -cx;
            sy = cy;
            xx = p2[0].centerX;
            yy = p2[0].centerY;
            int xxmin = p2[0].minX, xxmax = p2[0].maxX;
            int yymin = p2[0].minY, yymax = p2[0].maxY;
            int g = p2[0].label;
            s = 1;
            // Unit steps along p2[0]'s own axis measure its length, stopping at the first pixel
            // outside it; the last inside point on each side is kept.
            for (int k = 0; k < 2; k += 1, s *= -1) {
                j = 1;

                x = xx;
                x += (int) Math.ceil(s * j * sx - 0.5);
                y = yy;
                y += (int) Math.ceil(s * j * sy - 0.5);

                while (x >= xxmin && x <= xxmax && y >= yymin && y <= yymax
                        && labels[y * width + x] == g) {
                    j += 1;

                    x = xx;
                    x += (int) Math.ceil(s * j * sx - 0.5);
                    y = yy;
                    y += (int) Math.ceil(s * j * sy - 0.5);
                }
                j -= 1;
                xa[k] = xx;
                xa[k] += (int) Math.ceil(s * j * sx - 0.5);
                ya[k] = yy;
                ya[k] += (int) Math.ceil(s * j * sy - 0.5);
            }

            // That length over 5 estimates one module. The axis is then turned to agree with (lx,
            // ly) and scaled by the estimate and by stepRatio.
            double moduleEstimate = Math.sqrt(squaredDistance(xa[0], ya[0], xa[1], ya[1]));
            moduleEstimate /= 5.0;
            double dot = lx * sx + ly * sy;

            if (dot < 0.0) {
                sx = -sx;
                sy = -sy;
            }

            sx *= moduleEstimate;
            sy *= moduleEstimate;

            sx *= stepRatio;
            sy *= stepRatio;
            // Projects back 10 steps from p2[1] and 8 steps from p2[0]; together with p2[1]'s
            // centre these form the corner at x1 whose angle is tested below.
            int x1 = (int) Math.ceil(p2[1].centerX - 10 * sx - 0.5);
            int y1 = (int) Math.ceil(p2[1].centerY - 10 * sy - 0.5);
            int x3 = p2[1].centerX;
            int y3 = p2[1].centerY;
            int x2 = (int) Math.ceil(p2[0].centerX - 8 * sx - 0.5);
            int y2 = (int) Math.ceil(p2[0].centerY - 8 * sy - 0.5);

            double pa;

            // pa is |x1x3|² / |x1x2|². With ratioThreshold 0.5 the test below keeps 0.25..4, that
            // is, lengths within a factor of 2. Coinciding x1 and x2 give pa 0, which fails the
            // test.
            if (x1 == x2 && y1 == y2) {
                pa = 0.0;
            } else {
                pa = squaredDistance(x1, y1, x3, y3);
                pa /= squaredDistance(x1, y1, x2, y2);
            }

            if (pa < (ratioThreshold * ratioThreshold) || pa * ratioThreshold * ratioThreshold > 1) {
                continue;
            }

            double ux = x3 - x1;
            double uy = y3 - y1;

            double temp = Math.sqrt(ux * ux + uy * uy);
            // A zero-length vector keeps zero components after dividing by 1, which makes the dot
            // product 0.
            if (temp == 0.0) {
                temp = 1.0;
            }
            ux /= temp;
            uy /= temp;
            double vx = x2 - x1;
            double vy = y2 - y1;
            temp = Math.sqrt(vx * vx + vy * vy);

            if (temp == 0.0) {
                temp = 1.0;
            }

            vx /= temp;
            vy /= temp;
            dot = ux * vx + uy * vy;
            pa = Angles.acos(dot);

            if (pa < 0.0) {
                pa *= -1.0;
            }

            // the two finder directions must be roughly perpendicular
            if ((pa < minAngleRad) || (pa > maxAngleRad)) {
                continue;
            }

            Region p1 = p2[1];
            Region p2a = p2[0];

            if (p1 == null || p2a == null) {
                continue;
            }

            // pix_field is searchScale times spixel, rounded, and sets the spiral's leg count.
            // dismax is the square of distanceLimit times the larger of spixel and moduleEstimate:
            // with 6 the limit is 18 pixels, or 324 squared.
            int pix_field = (int) Math.ceil(searchScale * spixel - 0.5);
            double conns = spixel;
            if (moduleEstimate > conns) {
                conns = moduleEstimate;
            }

            double dismax = distanceLimit * distanceLimit * conns * conns;
            Region p3 = findRegionNear(x2, y2, region1, pix_field, dismax);

            if (p3 == null) {
                continue;
            }

            // Scale factor from p3's area relative to a seventh of the anchor's, moved halfway
            // toward 1 and clamped to 0.80..1.25. A p3 with 4/7 of the anchor's area gives sqrt(4)
            // = 2, then 1.5, clamped to 1.25.
            spixel = Math.sqrt(p3.area / (double) region1.area * 7.0);
            spixel -= 1.0;
            spixel *= 0.5;
            spixel += 1.0;

            if (spixel < 0.80) {
                spixel = 0.80;
            } else if (spixel > 1.25) {
                spixel = 1.25;
            }

            // p4 is sought 10 scaled steps back along the anchor's axis from p3.
            Region p4 =
                    findRegionNear((int) Math.ceil(p3.centerX - 10 * kx * spixel - 0.5), (int) Math.ceil(p3.centerY - 10 * ky * spixel - 0.5),
                            region1, pix_field, dismax);

            if (p4 == null) {
                continue;
            }

            int p0x = p4.centerX, p0y = p4.centerY;
            int p1x = p1.centerX, p1y = p1.centerY;
            int p2x = p2a.centerX, p2y = p2a.centerY;
            int p3x = p3.centerX, p3y = p3.centerY;

            // The four centres p4, p1, p2a and p3 define the mapping; transform then turns a cell
            // (col, row) into an image pixel.
            Homography perspective = new Homography(p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y,
                    false);
            BitArray bits = new BitArray();

            // Rows 10..9 give 3 cells each, rows 8..2 give 9 each and rows 1..0 give 7 each: 6 +
            // 63 + 14 = 83 samples, one for each index from the top down to 0.
            bits.setSize(83);
            int bitIndex = bits.size;
            Point p = new Point();

            // sample the code cells, highest bit first
            for (int row = 10; row > 8; row--) {
                for (int col = 4; col > 1; col--) {
                    bitIndex--;
                    p = perspective.transform(col, row);
                    int xp = p.x;
                    int yp = p.y;

                    // A cell mapped outside the window or onto a background pixel leaves its bit
                    // clear; a foreground pixel sets it.
                    if (xp < 0 || yp < 0 || xp >= width || yp >= height) {
                        continue;
                    }
                    if (labels[yp * width + xp] == noLabel) {
                        continue;
                    }
                    bits.set(bitIndex);
                }
            }

            for (int row = 8; row > 1; row--) {
                for (int col = 8; col >= 0; col--) {
                    bitIndex--;
                    p = perspective.transform(col, row);

                    int xp = p.x;
                    int yp = p.y;

                    if (xp < 0 || yp < 0 || xp >= width || yp >= height) {
                        continue;
                    }
                    if (labels[yp * width + xp] == noLabel) {
                        continue;
                    }
                    bits.set(bitIndex);
                }
            }

            for (int row = 1; row >= 0; row--) {
                for (int col = 8; col > 1; col--) {
                    bitIndex--;
                    p = perspective.transform(col, row);

                    int xp = p.x;
                    int yp = p.y;

                    if (xp < 0 || yp < 0 || xp >= width || yp >= height) {
                        continue;
                    }
                    if (labels[yp * width + xp] == noLabel) {
                        continue;
                    }
                    bits.set(bitIndex);
                }
            }
            // The Codeword keeps the four centres, the anchor centre, the window size, the bits
            // and the homography.
            Codeword candidate = new Codeword(p0x, p0y, p1x, p1y,
                    p2x, p2y, p3x, p3y, region1.centerX, region1.centerY, width, height, bits, perspective);
            results[resultCount++] = candidate;
        }
    }

    /**
     * Returns the first region met on an outward walk from (x, y) that passes isSideCompatible
     * against region and whose centre lies within squared distance md of the start, or null if
     * none does. Legs have lengths 1, 2, up to 2r, heading right, down, left and up in turn. A
     * cell is tested before each step, so the start itself is tested first, and r = 3 gives 21
     * tests.
     */
    private Region findRegionNear(int x, int y, Region region,
                                  int r, double md) {
        Region next = null;
        int n = 2 * r;
        int xstart = x, ystart = y;

        // spiral outwards from the start point
        for (int k = 0; k <= n; k += 1) {
            int direction = k % 4;

            for (int i = 0; i < k; i += 1) {
                // labels > 0 skips noLabel, since components are numbered from 1.
                if ((x >= 0 && y >= 0 && x < width && y < height && labels[y * width + x] > 0)) {
                    next = regions[labels[y * width + x]];
                    if (isSideCompatible(next, region)) {
                        if (squaredDistance(xstart, ystart, next.centerX, next.centerY) <= md) {
                            return next;
                        }
                    }
                }

                if (direction == 0) {
                    y -= 1;
                } else if (direction == 1) {
                    x += 1;
                } else if (direction == 2) {
                    y += 1;
                } else if (direction == 3) {
                    x -= 1;
                }
            }
        }

        return null;
    }

    /**
     * Anchors under 150 pixels accept any p1. Otherwise p1's area must lie between half and twice
     * 5/7 of the anchor's area, and its ratio within minSkew..maxSkew. An anchor of 700 gives 500,
     * so p1 may have 250..1000 pixels.
     */
    private static boolean isSizeCompatible(Region p1, Region p2) {
        if (p2.area < 150) {
            return true;
        }

        int pixel = p2.area * 5;
        pixel /= 7;

        if (2 * p1.area >= pixel && p1.area <= 2 * pixel) {
            if (!(p1.ratio < minSkew) && !(p1.ratio > maxSkew)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same structure as isSizeCompatible, using 1/7 of the anchor's area and a ratio of
     * lowerSkew..upperSkew. An anchor of 700 allows 50..200 pixels.
     */
    private static boolean isSideCompatible(Region p1, Region p2) {
        if (p2.area < 150) {
            return true;
        }

        int pixel = p2.area / 7;

        if ((2 * p1.area >= pixel) && (p1.area <= 2 * pixel)) {
            if (!(p1.ratio < lowerSkew) &&
                    !(p1.ratio > upperSkew)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts axis ratios within minCurvature..maxCurvature, which selects elongated regions.
     */
    private static boolean isCurvatureValid(Region p1) {
        if ((p1.ratio >= minCurvature) && (p1.ratio <= maxCurvature)) {
            return true;
        }
        return false;
    }

    /**
     * Computes the differences and squares in int and widens only the sum.
     */
    private static double squaredDistance(int x1, int y1, int x2, int y2) {
        int i = (x1 - x2);
        int j = (y1 - y2);
        return i * i + j * j;
    }

    /**
     * Buffers stay null until computeThreshold allocates them, and invert starts false.
     */
    public CodeDetector() {
        labelCount = 0;
        regionCount = 0;
        results = null;
        resultCount = 0;
        collector = null;
    }


    /**
     * Makes the first pass threshold gray values unflipped; detectInRegion still toggles it after
     * a pass that finds nothing.
     */
    public final void enableInvert() {
        invert = true;
    }

    /**
     * Scans the whole image as one window from (0, 0) to (width, height), passing the buffer
     * arguments through unchanged.
     */
    public final Codeword[] detect(final Image image,
                                        final int[] buffer_x1,
                                        final int[] buffer_x2,
                                        final int[] buffer_x3,
                                        final char[] buffer_to,
                                        final int[] buffer_str) {
        int height = image.getHeight();
        int width = image.getWidth();

        return detectInRegion(image, new PointPair(0, 0, width, height),
                buffer_x1, buffer_x2, buffer_x3, buffer_to, buffer_str);
    }


    /**
     * Runs up to two passes; the second flips invert. When only the second pass finds something,
     * invert stays flipped for the next call. All per-pass buffers are dropped after each pass, so
     * the next computeThreshold allocates them for the current size. The Decoder is created
     * once and then reused.
     */
    private Codeword[] detectInRegion(final Image image,
                                           final PointPair bounds,
                                           final int[] buffer_x1,
                                           final int[] buffer_x2,
                                           final int[] buffer_x3,
                                           final char[] buffer_to,
                                           final int[] buffer_str) {
        this.image = image;
        this.bounds = new PointPair();
        // Copies the coordinates into a fresh PointPair, so the window is fixed for this call.
        this.bounds.setEndpoints(bounds.start.x, bounds.start.y, bounds.end.x, bounds.end.y);

        // The end point is exclusive, so bounds (0, 0) to (w, h) give width w and height h.
        width = bounds.end.x - bounds.start.x;
        height = bounds.end.y - bounds.start.y;

        // a second pass with inverted brightness is tried when nothing was found
        for (int i = 1; i <= 2; i++) {
            computeThreshold();
            computeRegionStats();
            if (collector == null) {
                collector = new Decoder();
                collector.initStates();
            }
            traceCandidates();

            int count = resultCount;

            // Each candidate goes through Decoder.tryCorrect before the pass's buffers are
            // dropped.
            for (int j = 0; j < count; j++) {
                Codeword candidate = results[j];
                collector.tryCorrect(candidate);
            }

            labels = null;
            rowAverage = null;
            rowPixels = null;
            unionParent = null;
            regions = null;

            // After two empty passes invert has been toggled twice and is back at its starting
            // value.
            if (count > 0) {
                break;
            }

            invert = !invert;
        }
        return results;
    }

    /**
     * Drops the field's reference and allocates 100 fresh slots. An array returned by an earlier
     * detect keeps its contents.
     */
    public final void resetResults() {
        if (results != null) {
            results = null;
        }

        results = new Codeword[100];
        resultCount = 0;
    }
}
