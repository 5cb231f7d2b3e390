/**
 * Tries to repair a Codeword by XOR-ing its bits with one of two fixed patterns and keeping the
 * first result whose seven parity checks against the masks all come out zero. initStates must run
 * first to create the 83-bit working arrays and to load the masks and patterns. Each candidate is
 * built in the shared trial array, packed into three longs by codeOf for computeCode, and folded
 * by updateState before being written back.
 */
public final class Decoder {
    /**
     * One row per parity bit, and each row holds a mask for each of the three packed words.
     */
    private static long[][] masks = {
            { 0L, 127L, 67108800L },
            { 63L, -128L, -67108832L },
            { 2097088L, 8388480L, -67106928L },
            { 266354624L, 2139127680L, -66586616L },
            { 1910752199L, -2021161073L, 1014528004L },
            { -1234383655L, -1717986893L, -845571710L },
            { -625650326L, -1431655723L, 1454025345L },
    };

    private BitArray highMask    = null;
    private BitArray lowMask    = null;
    private BitArray firstPattern    = null;
    private BitArray secondPattern = null;
    private BitArray shifted    = null;
    private BitArray trial = null;

    // Computes seven parity bits of the word against the masks; -1 when all of them are zero
    private static int computeCode(long[] b) {
        long outBits = 0;

        for (int m = 0; m < 7; m++) {
            int sum = 0;

            for (int w = 0; w < 3; w++) {
                long bits = b[w];
                long mask = masks[m][w];

                boolean cont = true;
                // After the first pass only the low 31 bits are kept, so only bits 0 to 31 of the
                // masked word are counted.
                while (cont) {
                    bits &= mask;
                    if (bits == 0) {
                        cont = false;
                    } else {
                        sum += bits & 1;

                        bits  >>= 1;
                        mask   = 0x7FFFFFFFL;
                    }
                }
            }

            // Keeps the parity; the first mask row ends up in the highest of the seven bits.
            sum      &= 1;
            outBits <<= 1;
            outBits  |= sum;
        }

        if (outBits == 0)
            return -1;

        // count becomes the bit length of outBits, and ones becomes its number of set bits.
        int count = 0;
        int ones  = 0;
        long tmp  = outBits;

        boolean cont = true;
        while (cont) {
            if (tmp == 0) {
                cont = false;
            } else {
                count++;
                ones += tmp & 1;
                tmp >>= 1;
                tmp &= 0x7FFFFFFFL;
            }
        }

        // A single set bit gives 83 minus count, e.g. outBits 4 gives count 3 and returns 80.
        if (ones == 1)
            return 83 - count;

        // Otherwise, e.g. outBits 3 gives count 2 and returns 0.
        return (int) (outBits - count - 1);
    }

    public final void initStates() {
        highMask = new BitArray();
        highMask.setSize(83);
        lowMask = new BitArray();
        lowMask.setSize(83);
        firstPattern = new BitArray();
        firstPattern.setSize(83);

        secondPattern = new BitArray();
        secondPattern.setSize(83);
        shifted = new BitArray();
        shifted.setSize(83);

        trial = new BitArray();
        trial.setSize(83);

        highMask.parseHex("7ff800000000000000000");
        lowMask.parseHex("00000ffffffffffffffff");
        firstPattern.parseHex("7fa7ea7fa7ea7fa7ea7f");
        secondPattern.parseHex("5ab5ab5ab5ab5ab5ab5a");
    }

    private int codeOf(BitArray z) {
        // A null word gives 0, not -1, so it is never accepted as a correction.
        if (z == null)
            return 0;

        // Packs elements 0 to 10 of bits, low byte first, into three longs; the third long gets
        // only three bytes.
        long[] ba = {0L, 0L, 0L};

        ba[0]  = z.bits[3] & 0xFF; ba[0] <<= 8;
        ba[0] |= z.bits[2] & 0xFF; ba[0] <<= 8;
        ba[0] |= z.bits[1] & 0xFF; ba[0] <<= 8;
        ba[0] |= z.bits[0] & 0xFF;

        ba[1]  = z.bits[7] & 0xFF; ba[1] <<= 8;
        ba[1] |= z.bits[6] & 0xFF; ba[1] <<= 8;
        ba[1] |= z.bits[5] & 0xFF; ba[1] <<= 8;
        ba[1] |= z.bits[4] & 0xFF;

        ba[2]  = z.bits[10] & 0xFF; ba[2] <<= 8;
        ba[2] |= z.bits[9] & 0xFF;  ba[2] <<= 8;
        ba[2] |= z.bits[8] & 0xFF;

        return computeCode(ba);
    }

    /**
     * Rewrites z in place: bits kept by lowMask stay, bits under highMask move down seven places,
     * and all others are cleared.
     */
    private void updateState(BitArray z) {
        // shifted = (z & highMask) >> 7
        shifted . copyFrom(z);
        shifted . and(highMask);
        shifted . shiftRight(7);

        // z &= lowMask
        z . and(lowMask);

        // z |= shifted
        z . or(shifted);
    }

    /**
     * The second pattern is tried only if the first fails; on failure nothing is written to z.
     */
    public final boolean tryCorrect(Codeword z) {
        boolean didIt = false, condA, condB;

        // Test the first possibility
        trial . copyFrom(z.bits);
        trial. xor(firstPattern);
        condA = codeOf(trial) == -1;

        if (condA) {
            updateState(trial);
            z.setValue(trial);
            z.corrected = true;
            didIt = true;
        } else {
            // Try the next possibility
            trial.copyFrom(z.bits);
            trial.xor(secondPattern);
            condB = codeOf(trial) == -1;

            if (condB) {
                updateState(trial);
                z.setValue(trial);
                z.corrected = true;
                didIt = true;
            }
        }
        return didIt;
    }
}
