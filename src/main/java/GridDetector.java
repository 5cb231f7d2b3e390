/**
 * Locates a square cell grid inside labelled candidate regions and reads it into a 0/1 cell array,
 * one candidate at a time. searchFrames seeds each region with findExtremes. findCorners then
 * traces two adjacent sides, intersects their fitted lines, finds the opposite corner with
 * refineCorner, traces the last two sides with traceEdge and estimates the side length from two
 * intensity strips. sampleGrid warps the image at three samples per cell, corrects each corner by
 * one sample and reads every cell, and checkCandidate hands the result to Sampler. Methods report
 * through int statuses and fill small arrays passed as out-parameters.
 */
public class GridDetector {

    /**
     * Holds the object created by the first getInstance call; the detector has no other fields, so
     * all per-call data lives in locals and parameters.
     */
    private static GridDetector instance = null;

    private GridDetector() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static GridDetector getInstance() {
        if (instance == null) {
            instance = new GridDetector();
        }
        return instance;
    }

    /**
     * Tries the count candidates in order and returns 0 for the first whose grid is traced,
     * sampled and accepted by checkCandidate, leaving its corners in state.history and its side
     * length in state.handler.value. queue holds region labels, limits.first holds four bounds per
     * candidate and limits.second the label to look for. tags is the image whose edges are traced
     * and img the image that is warped and sampled. A status of 2 from any stage returns at once;
     * other failures move on to the next candidate.
     */
    public int searchFrames(DecodeState state, short[] img, int w, int h, int count,
                            IndexPair limits, short[] tags, short[] queue) {
        // search for a valid grid within each detected candidate square
        double[] corners = new double[8];

        // Four seeds of four ints each, one per side of the candidate's bounds; each seed is a
        // region pixel followed by its neighbour one step outside.
        int[] extremes = new int[16];

        // Corner coordinates regrouped as the four first members followed by the four second
        // members, the layout computeHomography and sampleGrid take.
        double[] cornerCopy = new double[8];

        // Out-parameter for the grid side length chosen by findCorners; it is written only on a
        // path where that call returns 0.
        int[] dimHolder = new int[1];

        dimHolder[0] = 0;

        int[] status = new int[1];

        // Candidate j reads its bounds at limits.first[4j..4j+3] and is reached only when every
        // earlier candidate failed with a status other than 2.
        for (int j = 0; j < count; j++) {
            // check for an actual valid grid within the detected square
            findExtremes(extremes, queue, w, h, limits.first, j * 4, limits.second[j]);

            // tags goes into findCorners' traced-image parameter and img into the parameter its
            // intensity strips are warped from.
            status[0] = findCorners(tags, img, corners, w, h, extremes, limits.first, j * 4, dimHolder);

            // Status 2 ends the whole search; any other failure skips to the next candidate,
            // except that on the last candidate its status is returned.
            if (status[0] != 0) {
                if (status[0] == 2) {
                    return status[0];
                }

                if (j == count - 1) {
                    return status[0];
                }

                continue;
            }

            // The corners, truncated to ints, and the side length are stored before sampling, so
            // state describes this candidate even when sampling or checkCandidate later fails.
            for (int c = 0; c < 8; c++) {
                state.history[c] = (int) corners[c];
            }

            state.flags = 2;
            state.handler.value = dimHolder[0];

            // Each cell becomes one entry, so a side of 20 gives a 400-entry buffer.
            int sideResolution = dimHolder[0];
            int resolution = sideResolution * sideResolution;
            short[] resultNorm = new short[resolution];

            // corners holds (first, second) pairs; e.g. vertex 1 at corners[2] and corners[3] goes
            // to cornerCopy[1] and cornerCopy[5].
            for (int s = 0; s < 4; s++) {
                cornerCopy[s] = corners[s << 1];
                cornerCopy[(s + 4)] = corners[(s << 1) + 1];
            }

            // warp the grid image to a regular sized grid for further processing
            status[0] = sampleGrid(img, w, h, cornerCopy, dimHolder[0], resultNorm);

            if (status[0] == 0) {
                // check the normalized image; a grid that fails it leaves the next candidates to try
                status[0] = checkCandidate(resultNorm, (short) dimHolder[0], (short) dimHolder[0], state);

                if (status[0] == 0 || j == count - 1) {
                    return status[0];
                }
            } else if (status[0] == 2) {
                return status[0];
            } else if (j == count - 1) {
                return status[0];
            }
        }

        // Reached only when count is zero or negative, because every path through the last
        // iteration returns.
        return 1;
    }

    /**
     * Wraps the normalized cells and state's decode table into GridSpec and TargetPoint and runs
     * Sampler on them. A positive result returns 0 and copies pts.length, as it stands after the
     * call, into state.textLength; anything else returns 1. xSize and ySize are both the side
     * length from findCorners.
     */
    private int checkCandidate(short[] data, short xSize, short ySize, DecodeState state) {
        GridSpec spec = new GridSpec();
        TargetPoint pts = new TargetPoint();

        spec.data = data;
        spec.width = xSize;
        spec.height = ySize;
        pts.table = state.table;
        pts.length = state.tableSize;

        // Grids of 132*132 = 17424 cells or more are refused, so of the sizes findCorners can
        // pick, 132 and 144 never reach Sampler.
        if (spec.height * spec.width >= 132 * 132) {
            return 1;
        }

        if (Sampler.getInstance().sample(spec, pts) > 0) {
            state.textLength = pts.length;
            return 0;
        }

        return 1;
    }

    /**
     * Finds the four vertices of a candidate and its grid side length. It returns 0 with the
     * vertices as (first, second) pairs in pointsArray and the side in gridSizesArray[0], or a
     * nonzero status. It traces two adjacent sides from the extremes seeds, fits lines to them and
     * intersects those for one corner. refineCorner finds the opposite corner, traceEdge traces
     * the two remaining sides, and the four fitted lines give the vertices. The side is then
     * estimated by counting alternations in two three-sample strips warped from copy along two
     * adjacent sides.
     */
    private int findCorners(short[] img, short[] copy, double[] pointsArray, int width, int height,
                            int[] extremesArray, int[] gridArray, int index, int[] gridSizesArray) {
        // compute corners of a potential grid
        double[][] I = new double[4][2];
        double[] ts = new double[4];
        short[][] firstFlags = new short[4][];
        double[] tmpPoints = new double[8];
        short[][] secondFlags = new short[2][];
        int[] errorStatusArray = new int[1];
        int[] result1 = new int[1];
        int[] result2 = new int[1];
        int[] result1_2 = new int[]{0, 0};
        short[] ends1 = new short[2];
        short[] ends2 = new short[2];
        short[] ends3 = new short[2];
        int[] ends4 = new int[2];
        short[] data = null;
        double[] pointsE = new double[8];
        double[] pointsEInv = new double[8];
        int[] bounds = new int[4];
        // Permitted sides for the smallest size class, tried in order.
        int[] conditions = new int[]{10, 12, 14, 16, 18, 20, 22, 24, 26};

        int r0 = 0;
        // count1 and count2 are the two extents of the candidate's bounds. The smaller one divided
        // by 5 becomes the segment length for tracing, e.g. extents 50 and 80 give 10, and a value
        // under 4 (an extent below 20) rejects the candidate.
        int count1 = gridArray[index + 1] - gridArray[index + 0];
        int count2 = gridArray[index + 3] - gridArray[index + 2];

        int blockWidth = (count1 < count2) ? count1 / 5 : count2 / 5;

        if (blockWidth < 4) {
            return 1;
        }

        // Fills ct1 and ct2 with two adjacent traced sides of result1[0] and result2[0] points and
        // writes the far end of each side to tmpPoints[0..1] and tmpPoints[4..5].
        int resT = extractSides(img, width, height, secondFlags, result1, result2, extremesArray,
                blockWidth, tmpPoints, 0, tmpPoints, 4);

        // The traced arrays move into locals and the holder slots are cleared.
        short[] ct1 = secondFlags[0];
        secondFlags[0] = null;
        short[] ct2 = secondFlags[1];
        secondFlags[1] = null;

        if (resT != 0) {
            ct1 = null;
            ct2 = null;

            return 1;
        }

        // With more than 20 points the fit uses points 2*(n/20) to 19*n/20, so for n = 100 it uses
        // 10 to 95 and the points nearest each end carry no weight; shorter sides are fitted
        // whole.
        if (result1[0] > (20)) {
            resT = ImageAlgorithms.getInstance().computeOrientation(ct1, 2 * (result1[0] / 20), 19 * result1[0] / 20,
                    I[3], 0, ts, 3);
        } else {
            resT = ImageAlgorithms.getInstance().computeOrientation(ct1, 0, result1[0], I[3], 0, ts, 3);
        }

        if (result2[0] > (20)) {
            resT = ImageAlgorithms.getInstance().computeOrientation(ct2, 2 * (result2[0] / 20), 19 * result2[0] / 20,
                    I[2], 0, ts, 2);
        } else {
            resT = ImageAlgorithms.getInstance().computeOrientation(ct2, 0, result2[0], I[2], 0, ts, 2);
        }

        ct1 = null;
        ct2 = null;

        // Determinant of the two fitted lines; near zero they are almost parallel and give no
        // usable intersection.
        double denom = I[3][0] * I[2][1] - I[2][0] * I[3][1];

        if (Math.abs(denom) < (0.001)) {
            return 1;
        }

        // compute the intersection of the two lines
        tmpPoints[7] = (I[2][0] * ts[3] - I[3][0] * ts[2]) / denom;
        tmpPoints[6] = -(I[2][1] * ts[3] - I[3][1] * ts[2]) / denom;

        // The shared corner must lie at least 3 pixels inside the image, with its second member
        // checked against height and its first against width.
        if ((tmpPoints[6 + 1] < (3)) || (tmpPoints[6 + 1] > (height - 3)) ||
                (tmpPoints[6 + 0] < (3)) || (tmpPoints[6 + 0] > (width - 3))) {
            return 1;
        }

        // refineCorner places the fourth corner in tmpPoints[2..3], using the far ends at [0..1]
        // and [4..5] and the shared corner at [6..7].
        resT = refineCorner(img, width, height, tmpPoints, 2, tmpPoints, 0, tmpPoints, 4, tmpPoints, 6);

        if (resT != 0) {
            return resT;
        }

        // The refined corner must satisfy the same 3-pixel margin as the shared corner.
        if ((tmpPoints[3] < (3)) || (tmpPoints[3] > (height - 3)) ||
                (tmpPoints[2] < (3)) || (tmpPoints[2] > (width - 3))) {
            return 1;
        }

        // The far ends are truncated to shorts while the shared corner is rounded by adding 0.5;
        // traceEdge works outward from the refined corner toward the two far ends.
        ends1[0] = (short) (tmpPoints[0]);
        ends1[1] = (short) (tmpPoints[1]);
        ends2[0] = (short) (tmpPoints[4]);
        ends2[1] = (short) (tmpPoints[5]);

        ends4[0] = (int) tmpPoints[2];
        ends4[1] = (int) tmpPoints[3];

        ends3[0] = (short) (tmpPoints[6] + (0.5));
        ends3[1] = (short) (tmpPoints[7] + (0.5));

        // traceEdge returns the points of the two remaining sides back to back, with their counts
        // in result1_2.
        short[] newData = traceEdge(img, width, height, ends1, 0, ends2, ends4, ends3, 0, data, result1_2, errorStatusArray);

        if (errorStatusArray[0] != 0) {
            newData = null;

            return errorStatusArray[0];
        }

        // The first result1_2[0] pairs belong to one side and the next result1_2[1] pairs to the
        // other.
        firstFlags[0] = new short[result1_2[0] << 1];
        firstFlags[1] = new short[result1_2[1] << 1];
        for (int k = 0; k < (result1_2[0] << 1); k++) {
            firstFlags[0][k] = newData[k];
        }
        for (int k = 0; k < (result1_2[1] << 1); k++) {
            firstFlags[1][k] = newData[(result1_2[0] << 1) + k];
        }

        newData = null;

        for (int i = 0; i < 2; i++) {
            if (result1_2[i] <= (20)) {
                // too few points for subsampling, so the line is fitted to all of them
                int pointCount = result1_2[i] << 1;
                short[] pointArray = new short[pointCount];
                for (int sm = 0; sm < pointCount; sm++) {
                    pointArray[sm] = firstFlags[i][sm];
                }

                double[] offset = new double[1];
                offset[0] = ts[i];
                ImageAlgorithms.getInstance().computeOrientation(pointArray, 0, result1_2[i], I[i], 0, offset, 0);
                ts[i] = offset[0];

                pointArray = null;
            } else {
                // fit the line to 20 evenly spaced points of the edge
                int[] pos = new int[20];
                // incS is the integer spacing, so with 45 points it is 2 and positions 0 to 38 are
                // used; the last points of a side are left out.
                int incS = result1_2[i] / 20;

                for (int m = 0; m < (20); m++) {
                    pos[m] = m * incS;
                }

                short[] pointArray = new short[40];

                for (int m = 0; m < (20); m++) {
                    int m2 = m << 1;
                    int n2 = pos[m] << 1;
                    pointArray[(m2)] = firstFlags[i][(n2)];
                    pointArray[(m2) + 1] = firstFlags[i][(n2) + 1];
                }

                double[] offset = new double[1];
                offset[0] = ts[i];
                ImageAlgorithms.getInstance().computeOrientation(pointArray, 0, (20), I[i], 0, offset, 0);
                ts[i] = offset[0];

                pointArray = null;
            }
        }

        firstFlags[0] = null;
        firstFlags[1] = null;
        int longerInd;

        // Twice the larger traced count; it sets the strip length, so sides of 30 and 25 points
        // give 60, a sideResolution of 180 and strips of mid = 186 samples.
        longerInd = (result1_2[0] > result1_2[1]) ? result1_2[0] << 1 : result1_2[1] << 1;

        // compute the four vertexes of the potential grid.
        denom = I[0][(0)] * I[3][1] - I[3][(0)] * I[0][1];

        if (Math.abs(denom) < 1e-6) {
            return 1;
        }

        pointsArray[(0)] = (I[3][0] * ts[0] - I[0][0] * ts[3]) / denom;
        pointsArray[(0) + 1] = -(I[3][1] * ts[0] - I[0][1] * ts[3]) / denom;

        for (int n = 1; n < (4); n++) {
            denom = I[n][0] * I[n - 1][1] - I[n - 1][0] * I[n][1];

            if (Math.abs(denom) < (1e-6)) {
                return 1;
            }

            pointsArray[(n << 1)] = (I[n - 1][0] * ts[n] - I[n][0] * ts[n - 1]) / denom;
            pointsArray[(n << 1) + 1] = -(I[n - 1][1] * ts[n] - I[n][1] * ts[n - 1]) / denom;
        }

        // Regrouped as four first members then four second members for computeHomography, whose
        // eight coefficients in pointsEInv drive both strip warps.
        for (int i = 0; i < (4); i++) {
            pointsE[i] = pointsArray[i << 1];
            pointsE[i + 4] = pointsArray[(i << 1) + 1];
        }

        ImageAlgorithms.getInstance().computeHomography(pointsE, pointsEInv);

        // First strip: -3 to 3L+2 on one axis and 0 to 2 on the other, with L the value of
        // longerInd, read back below as three runs of mid = 3L+6 samples.
        bounds[0] = -3;
        bounds[1] = 2 + longerInd * 3;
        bounds[2] = 0;
        bounds[3] = 2;
        int sideResolution = longerInd * 3;

        int mid = sideResolution;

        mid += 6;

        // Room for 3*mid samples, enough for either strip: three runs of mid, or mid groups of
        // three.
        short[] resize = new short[mid * 3];

        double[] fline = new double[mid];

        double[] fline2 = new double[mid];
        double[] fline3 = new double[mid];

        resT = ImageAlgorithms.getInstance().warpNearest(bounds, sideResolution, sideResolution,
                pointsEInv, copy, width, height, resize);

        if (resT != 0) {
            fline = null;
            fline2 = null;
            fline3 = null;
            resize = null;

            return resT;
        }

        // Averages the three runs position by position into one profile along the side.
        for (int z = 0; z < mid; z++) {
            fline[z] = (resize[z] + resize[z + mid] + resize[z + 2 * mid]) / (3.0);
        }

        for (int z = 0; z < mid; z++) {
            fline2[z] = fline[z];
        }

        // The 7-sample mean needs three neighbours on each side, so indices 0 to 2 and the last
        // three keep the plain average.
        int lower = mid - 3;
        int upper = mid - 3;

        // remove the local mean so that only the stripe transitions remain
        for (int z = 3; z < lower; z++) {
            fline2[z] = fline[z] - (fline[z - 3] + fline[z - 2] + fline[z - 1] +
                    fline[z] + fline[z + 1] + fline[z + 2] + fline[z + 3]) / (7.0);
        }

        // Second strip: three samples across (3L-3 to 3L-1) and mid along (-3 to 3L+2), stored
        // three per position, so each profile value averages resize[3c..3c+2].
        bounds[0] = 3 * longerInd - 3;
        bounds[1] = bounds[0] + 2;
        bounds[2] = -3;
        bounds[3] = 2 + longerInd * 3;

        resT = ImageAlgorithms.getInstance().warpNearest(bounds, sideResolution, sideResolution,
                pointsEInv, copy, width, height, resize);

        if (resT != 0) {
            fline = null;
            fline2 = null;
            fline3 = null;
            resize = null;

            return resT;
        }

        for (int c = 0; c < mid; c++) {
            fline[c] = (resize[c * 3] + resize[c * 3 + 1] + resize[c * 3 + 2]) / (3.0);

            fline3[c] = fline[c];
        }

        for (int c = 3; c < upper; c++) {
            fline3[c] = fline[c] - (fline[c - 3] + fline[c - 2] + fline[c - 1] +
                    fline[c] + fline[c + 1] + fline[c + 2] + fline[c + 3]) / (7.0);
        }

        resize = null;

        fline = null;

        // r1 and r2 count upward and downward crossings of ±1 in the first profile, r3 and r5 in
        // the second; r4 remembers the last sign, so values between -1 and 1 change nothing.
        int r1 = 0;
        int r2 = 0;
        int r3 = 0;
        int r5 = 0;
        int rk = 0;
        // Counting starts at the first sample whose magnitude exceeds 1; a profile that never gets
        // there rejects the candidate.
        for (int i = 3; rk == 0 && i < sideResolution + 2; i++) {
            if (Math.abs(fline2[i]) > (1.0)) {
                r0 = i;
                rk = 1;
            }
        }

        if ((rk == 0) || (r0 == sideResolution + 2)) {
            fline2 = null;
            fline3 = null;

            return 1;
        }

        int r4;

        if (fline2[r0] > (1.0)) {
            r1++;
            r4 = 0;
        } else {
            r2++;
            r4 = 1;
        }
        // Samples 2, 0.5, -3, -2, 4 count an up, a down and another up, giving r1 = 2 and r2 = 1.
        for (int i = r0 + 1; i < sideResolution + 3; i++) {
            if (fline2[i] > (1.0)) {
                if (r4 == 1) {
                    r1++;
                    r4 = 0;
                }
            } else {
                if ((fline2[i]) < -1) {
                    if (r4 == 0) {
                        r2++;
                        r4 = 1;
                    }
                }
            }
        }

        rk = 0;
        for (int i = 3; rk == 0 && i < sideResolution + 2; i++) {
            if (Math.abs(fline3[i]) > (1.0)) {
                r0 = i;
                rk = 1;
            }
        }

        if ((rk == 0) || (r0 == sideResolution + 2)) {
            fline2 = null;
            fline3 = null;

            return 1;
        }

        if (fline3[r0] > (1.0)) {
            r3++;
            r4 = 0;
        } else {
            r5++;
            r4 = 1;
        }
        for (int i = r0 + 1; i < sideResolution + 3; i++) {
            if (fline3[i] > (1.0)) {
                if (r4 == 1) {
                    r3++;
                    r4 = 0;
                }
            } else {
                if ((fline3[i]) < -1) {
                    if (r4 == 0) {
                        r5++;
                        r4 = 1;
                    }
                }
            }
        }

        fline2 = null;
        fline3 = null;

        // Half the crossings of both profiles together; e.g. 10 up and 10 down in each gives
        // (10+10+10+10)/2 = 20.
        double estimateSize = (r2 + r1 + r5 + r3) / (2.0);

        // The estimate selects a size class: up to 29 tries 10 to 26 in steps of 2, up to 58 tries
        // 32 to 52 in steps of 4, up to 112 tries 64 to 104 in steps of 8, up to 150 tries 120,
        // 132 and 144; above 150 fails.
        int j = 0;
        if (estimateSize <= 29) {
            j = 1;
        } else {
            if (estimateSize <= 58) {
                j = 2;
            } else {
                if (estimateSize <= 112) {
                    j = 3;
                } else {
                    if (estimateSize <= 150) {
                        j = 4;
                    } else {
                        return 1;
                    }
                }
            }
        }

        int rtm = 0;

        // The first permitted size closer than the class tolerance wins. An estimate of 37.5 gives
        // 36, since |36-37.5| = 1.5 < 2. An estimate of 21 matches nothing in class 1, because
        // both |20-21| and |22-21| equal 1, which is not below 1.
        switch (j) {
            case 1:
                r1 = 0;
                while ((rtm == 0) && (r1 < 9)) {
                    if (Math.abs(conditions[r1] - estimateSize) < (1)) {
                        rtm = 1;
                        gridSizesArray[0] = conditions[r1];
                    }
                    ++r1;
                }

                if (rtm == 0) {
                    return 1;
                }
                break;

            case 2:
                r1 = 0;
                j = 0;

                int[] sizesArray6_32 = new int[]{32, 36, 40, 44, 48, 52};

                while ((j == 0) && (r1 < 6)) {
                    if (Math.abs(sizesArray6_32[r1] - estimateSize) < (2)) {
                        j = 1;
                        gridSizesArray[0] = sizesArray6_32[r1];
                    }
                    ++r1;
                }

                if (j == 0) {
                    return 1;
                }
                break;

            case 3:
                r1 = 0;
                j = 0;

                int[] sizesArray6_64 = new int[]{64, 72, 80, 88, 96, 104};

                while ((j == 0) && (r1 < 6)) {
                    // Bigger sizes use wider tolerances, 3 here and 4 in the next case.
                    if (Math.abs(sizesArray6_64[r1] - estimateSize) < (3)) {
                        j = 1;
                        gridSizesArray[0] = sizesArray6_64[r1];
                    }
                    ++r1;
                }

                if (j == 0) {
                    return 1;
                }
                break;

            case 4:
                r1 = 0;
                j = 0;

                int[] sizesArray3_120 = new int[]{120, 132, 144};

                while ((j == 0) && (r1 < 3)) {
                    if (Math.abs(sizesArray3_120[r1] - estimateSize) < (4)) {
                        j = 1;
                        gridSizesArray[0] = sizesArray3_120[r1];
                    }
                    ++r1;
                }

                if (j == 0) {
                    return 1;
                }
                break;

            default:
                break;
        }

        return 0;
    }

    /**
     * Turns a step to one of the eight neighbours into a start code 0 to 3 for
     * ImageAlgorithms.traceContour. Each diagonal shares the code of one adjacent straight step,
     * and b = 0 pairs them differently from any other b: (1,-1) gives 2 when b is 0 and 1
     * otherwise. A zero step, or any component outside -1..1, returns 1 and leaves code untouched.
     */
    private int directionCode(int[] n, int b, int[] code) {

        if (b == 0) {
            if (((n[0] == 0) && (n[1] == -1)) || ((n[0] == -1) && (n[1] == -1))) {
                code[0] = 3;
            } else {
                if (((n[0] == -1) && (n[1] == 0)) || ((n[0] == -1) && (n[1] == 1))) {
                    code[0] = 0;
                } else {
                    if (((n[0] == 0) && (n[1] == 1)) || ((n[0] == 1) && (n[1] == 1))) {
                        code[0] = 1;
                    } else {
                        if (((n[0] == 1) && (n[1] == 0)) || ((n[0] == 1) && (n[1] == -1))) {
                            code[0] = 2;
                        } else {
                            return 1;
                        }
                    }
                }
            }
            return 0;
        }

        if (((n[0] == 0) && (n[1] == -1)) || ((n[0] == 1) && (n[1] == -1))) {
            code[0] = 1;
        } else {
            if (((n[0] == 1) && (n[1] == 0)) || ((n[0] == 1) && (n[1] == 1))) {
                code[0] = 2;
            } else {
                if (((n[0] == 0) && (n[1] == 1)) || ((n[0] == -1) && (n[1] == 1))) {
                    code[0] = 3;
                } else {
                    if (((n[0] == -1) && (n[1] == 0)) || ((n[0] == -1) && (n[1] == -1))) {
                        code[0] = 0;
                    } else {
                        return 1;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Traces the two sides that meet at the refined corner pp3. Each is found by traceBoundary,
     * casting rays from one far end (pp1 or pp2) toward a ten-point line laid through pp3 toward
     * the other far end. It returns both point lists concatenated, lengths[0] pairs then
     * lengths[1] pairs, with errs[0] = 0. On a failure it sets errs[0] and returns results as
     * passed in, null from findCorners.
     */
    private short[] traceEdge(short[] img, int width, int height, short[] pp1, int start1, short[] pp2, int[] pp3, short[] ppr, int start2, short[] results, int[] lengths, int[] errs) {
        // construct two sets of lines and trace edge points between them
        double[] ppt1 = new double[2];
        short[][] pptr1 = new short[2 * 5][2];
        short[][] pptr2 = new short[2 * 5][2];

        int off2;

        int dy = pp1[start1 + 1] - pp3[1];
        int dx = (pp1[start1 + 0] - pp3[0]);

        double dst = Math.sqrt(dy * dy + dx * dx);
        ppt1[1] = dy / dst;
        ppt1[0] = dx / dst;

        fillLine(pptr1, pp3, ppt1);

        // Only index 0 of each line is checked against the image; it lies about five pixels from
        // pp3 on the side away from the far end.
        if (!((pptr1[0][0] >= 0) && (pptr1[0][0] <= width - 1) && (pptr1[0][1] >= 0) &&
                (pptr1[0][1] <= height - 1))) {
            errs[0] = 1;

            return results;
        }

        dy = pp2[1] - pp3[1];
        dx = pp2[0] - pp3[0];

        dst = Math.sqrt(dy * dy + dx * dx);
        ppt1[1] = dy / dst;
        ppt1[0] = dx / dst;

        fillLine(pptr2, pp3, ppt1);

        if (!((pptr2[0][0] >= 0) && (pptr2[0][0] <= width - 1) && (pptr2[0][1] >= 0) &&
                (pptr2[0][1] <= height - 1))) {
            errs[0] = 1;

            return results;
        }

        // The first side starts at pp1 with rays aimed at the line toward pp2, uses direction mode
        // 0 and puts its count in lengths[0].
        int[] pts2 = traceBoundary(img, width, height, pp1, start1, pptr2, ppr, start2, pp2, 0, 0, null, lengths, 0, errs);
        if (errs[0] != 0) {
            return results;
        }

        // trace the second side
        int[] pptr4 = traceBoundary(img, width, height, pp2, 0, pptr1, ppr, start2, pp1, start1, 1, null, lengths, 1, errs);

        if (errs[0] != 0) {
            pts2 = null;

            return results;
        }

        // Points are narrowed from int to short while being packed.
        results = new short[(lengths[0] + lengths[1]) << 1];

        off2 = lengths[0] << 1;

        for (int k = 0; k < off2; k++) {
            results[(k)] = (short) pts2[(k)];
        }

        off2 = lengths[1] << 1;

        for (int k = 0; k < off2; k++) {
            results[(k + (lengths[0] << 1))] = (short) pptr4[(k)];
        }

        pts2 = null;
        pptr4 = null;

        errs[0] = 0;

        return results;
    }

    /**
     * Fills ln[0..9] along direction vc through pp. Entries 4 down to 0 step against vc, entries 6
     * to 9 along it, each rounded by adding 0.5 and truncating. A step landing on the same pixel
     * as the last written entry is skipped and the walk goes on: with vc = (0.707, 0.707) from
     * (10, 10), entry 4 is (9, 9), the second step gives (9, 9) again and is skipped, and the
     * third gives (8, 8) for entry 3.
     */
    private void fillLine(short[][] ln, int[] pp, double[] vc) {
        // ten pixel positions along a line through pp, centred on index 5, each distinct from its neighbour
        double[] lps = new double[2];
        int j = 5;

        ln[j][0] = (short) pp[0];
        ln[j][1] = (short) pp[1];
        int bound1 = -1;
        j -= 1;
        int bmr = 0;
        while (j != bound1) {
            if (bmr == 0) {
                lps[0] = vc[0];
                lps[1] = vc[1];
                bmr = 1;
            } else {
                lps[0] += vc[0];
                lps[1] += vc[1];
            }
            short y1 = (short) (pp[1] - lps[1] + (0.5));
            short x1 = (short) (pp[0] - lps[0] + (0.5));
            if ((y1 != ln[j + 1][1]) || (x1 != ln[j + 1][0])) {
                ln[j][0] = x1;
                ln[j][1] = y1;
                --j;
            }
        }

        j = 5;
        j += 1;
        bound1 = 10;
        bmr = 0;
        while (j != bound1) {
            if (bmr == 0) {
                lps[0] = vc[0];
                lps[1] = vc[1];
                bmr = 1;
            } else {
                lps[0] += vc[0];
                lps[1] += vc[1];
            }
            short y1 = (short) (pp[1] + lps[1] + (0.5));
            short x1 = (short) (pp[0] + lps[0] + (0.5));
            if ((y1 != ln[j - 1][1]) || (x1 != ln[j - 1][0])) {
                ln[j][0] = x1;
                ln[j][1] = y1;
                ++j;
            }
        }
    }

    /**
     * Casts ten rays from pp1 to the ten line points and keeps the ray crossing the most 1-to-0
     * edges. Each crossing on that ray becomes one boundary point by tracing the contour that
     * starts there. Returns mx points as int pairs and stores mx in lengths[tr]. On failure it
     * sets status and returns gap, null in every call here, or null. e is the direction mode for
     * directionCode and traceContour; ppt and bw place the closing segment and the centre
     * estimate.
     */
    private int[] traceBoundary(short[] img,
                                int width, int height,
                                short[] pp1, int start, short[][] lines, short[] ppt, int start2,
                                short[] bw, int s, int e, int[] gap, int[] lengths, int tr, int[] status) {
        // this procedure calculates the intersection points of the edge in the edge image with an array of lines
        int[][] M2 = new int[2 * 5][];
        int[] edgePoints = null;
        double[] dists = new double[2 * 5];
        double[][] lps = new double[2 * 5][2];
        double[] pt2 = new double[2];
        int[] Rm = new int[2 * 5];
        int mx = 0;
        int mi = 0;
        int[] head = new int[2];
        int[] opt = new int[2];
        int[] tail = new int[2];
        double[] dir = new double[2];
        int[] spt1 = new int[2];
        int[] spt2 = new int[2];
        int next1 = 0;
        int[] pts3 = new int[2];
        int[] rt2 = new int[1];
        short[] pts1 = null;
        int[] wallCount = new int[1];
        short[] wallPoints = null;

        for (int k = 0; k < 2 * 5; k++) {
            double xd = lines[(k)][0] - pp1[start + 0];
            double yd = lines[(k)][1] - pp1[start + 1];
            dists[k] = Math.sqrt(xd * xd + yd * yd);
            lps[k][0] = xd / dists[k];
            lps[k][1] = yd / dists[k];
            M2[k] = null;

            Rm[k] = 0;
        }
        // Each crossing takes four ints, the 1 pixel then the 0 pixel, and the buffer holds
        // dists[0] crossings, ray 0's length in pixels; it is reused for every ray.
        int allocSize = (int) dists[0] * 4;
        edgePoints = new int[allocSize];
        for (int j = 0; j < 2 * 5; j++) {
            head[0] = pp1[start + 0];
            head[1] = pp1[start + 1];
            opt[0] = lines[(j)][0];
            opt[1] = lines[(j)][1];
            int m = 1;
            // opt is the first pixel, stepping back from the line point, that differs from the
            // line point's own pixel; the walks stop within one pixel of opt.
            while ((opt[0] == lines[(j)][0]) && (opt[1] == lines[(j)][1])) {
                opt[0] = (int) (lines[(j)][0] - m * lps[j][0] + (0.5));
                opt[1] = (int) (lines[(j)][1] - m * lps[j][1] + (0.5));
                ++m;
            }

            m = 0;
            boolean flag1 = true;
            // Walks from pp1 until the first pixel equal to 1; a ray that comes within one pixel
            // of opt without finding one fails the whole call with status 1.
            while (flag1 && ((Math.abs(head[0] - opt[0]) > (1)) ||
                    (Math.abs(head[1] - opt[1]) > (1)))) {
                if (m == 0) {
                    pt2[0] = lps[j][0];
                    pt2[1] = lps[j][1];
                } else {
                    pt2[0] += lps[j][0];
                    pt2[1] += lps[j][1];
                }
                head[0] = (int) (pp1[start + 0] + pt2[0] + (0.5));
                head[1] = (int) (pp1[start + 1] + pt2[1] + (0.5));

                if (img[head[0] * height + head[1]] == 1) {
                    flag1 = false;
                }

                ++m;
            }

            if (flag1) {
                edgePoints = null;

                status[0] = 1;

                return gap;
            }

            m = 0;
            // Continues along the same ray, recording every step from a 1 pixel to a 0 pixel as a
            // (tail, head) pair.
            while ((Math.abs(head[0] - opt[0]) > (1)) ||
                    (Math.abs(head[1] - opt[1]) > (1))) {
                tail[0] = head[0];
                tail[1] = head[1];
                pt2[0] += lps[j][0];
                pt2[1] += lps[j][1];
                head[0] = (int) (pp1[start + 0] + pt2[0] + (0.5));
                head[1] = (int) (pp1[start + 1] + pt2[1] + (0.5));

                if ((img[tail[0] * height + tail[1]] == 1) && (img[head[0] * height + head[1]] == 0)) {
                    int m2 = m << 2;
                    edgePoints[(m2)] = tail[0];
                    edgePoints[(m2) + 1] = tail[1];
                    edgePoints[(m2) + 2] = head[0];
                    edgePoints[(m2) + 3] = head[1];
                    Rm[j] += 1;
                    m += 1;
                }
            }
            M2[j] = new int[Rm[j] * 4];
            for (int k = 0; k < Rm[j] * 4; k++) {
                M2[j][(k)] = edgePoints[(k)];
            }

            // The strict comparison keeps the earliest ray when several share the highest crossing
            // count; the other rays' crossings are then dropped.
            if (mx < Rm[j]) {
                mx = Rm[j];
                mi = j;
            }
        }

        for (int j = 0; j < 2 * 5; j++) {
            if (j != mi) {
                M2[j] = null;
            }
        }

        edgePoints = null;

        // Working copy of the image, so drawing the closing segment and clearing start pixels
        // leave img unchanged.
        pts1 = new short[(width * height)];

        for (int k = 0; k < (width * height); k++) {
            pts1[(k)] = img[(k)];
        }

        // close the gap between the start point and the chosen line with a drawn segment
        double[] seo = new double[2];
        seo[0] = ppt[start2 + 0] - pp1[start + 0];
        seo[1] = ppt[start2 + 1] - pp1[start + 1];
        double ds = Math.sqrt(seo[0] * seo[0] + seo[1] * seo[1]);
        dir[1] = seo[1] / ds;
        dir[0] = seo[0] / ds;
        // spt1 is one pixel from pp1 toward ppt and spt2 one pixel past the chosen line point
        // toward bw; the segment is drawn from spt1 up to the pixel just before spt2.
        spt1[0] = (short) (pp1[start + 0] + dir[0] + (0.5));
        spt1[1] = (short) (pp1[start + 1] + dir[1] + (0.5));
        seo[0] = bw[s + 0] - lines[(mi)][0];
        seo[1] = bw[s + 1] - lines[(mi)][1];
        ds = Math.sqrt(seo[0] * seo[0] + seo[1] * seo[1]);
        dir[1] = seo[1] / ds;
        dir[0] = seo[0] / ds;
        spt2[0] = (short) (lines[(mi)][0] + dir[0] + (0.5));
        spt2[1] = (short) (lines[(mi)][1] + dir[1] + (0.5));
        seo[0] = spt2[0] - spt1[0];
        seo[1] = spt2[1] - spt1[1];
        ds = Math.sqrt(seo[0] * seo[0] + seo[1] * seo[1]);

        dir[0] = (spt2[0] - spt1[0]) / ds;
        dir[1] = (spt2[1] - spt1[1]) / ds;

        head[0] = spt1[0];
        head[1] = spt1[1];
        next1 = head[0] * height + head[1];
        if (pts1[next1] == 0) {
            pts1[next1] = 1;
        }
        opt[0] = spt2[0];
        opt[1] = spt2[1];
        int m = 1;
        while ((opt[0] == spt2[0]) && (opt[1] == spt2[1])) {
            opt[0] = (short) (spt2[0] - m * dir[0] + (0.5));
            opt[1] = (short) (spt2[1] - m * dir[1] + (0.5));
            ++m;
        }

        m = 0;
        while (((Math.abs(head[0] - opt[0]) > (1)) ||
                (Math.abs(head[1] - opt[1]) > (1)))) {
            if (m == 0) {
                pt2[0] = dir[0];
                pt2[1] = dir[1];
            } else {
                pt2[0] += dir[0];
                pt2[1] += dir[1];
            }
            head[0] = (short) (spt1[0] + pt2[0] + (0.5));
            head[1] = (short) (spt1[1] + pt2[1] + (0.5));
            next1 = head[0] * height + head[1];
            if (pts1[next1] == 0) {
                pts1[next1] = 1;
            }
            ++m;
        }

        int[] edgePoints2 = new int[mx << 1];

        // a, b and c give the line through pp1 and the chosen line point as first*a + second*b +
        // c. ref_val is its value at the mean of pp1, that point, ppt and bw, so its sign tells on
        // which side of the line that mean lies.
        double a = lines[(mi)][1] - pp1[start + 1];
        double b = pp1[start + 0] - lines[(mi)][0];
        double c = pp1[start + 1] * lines[(mi)][0] - lines[(mi)][1] * pp1[start + 0];
        int dst_y = (pp1[start + 1] + lines[(mi)][1] + ppt[start2 + 1] + bw[s + 1]) >> 2;
        int dst_x = (pp1[start + 0] + lines[(mi)][0] + ppt[start2 + 0] + bw[s + 0]) >> 2;
        double ref_val = (dst_x) * a + dst_y * b + c;

        for (int j = 0; j < mx; j++) {
            int m2 = j << 2;
            int l = (j << 1);

            // Tail minus head is the step from the 0 pixel back into the 1 pixel, which
            // directionCode turns into traceContour's start code.
            pts3[0] = M2[mi][(m2)] - M2[mi][(m2) + 2];
            pts3[1] = M2[mi][(m2) + 1] - M2[mi][(m2) + 3];

            status[0] = directionCode(pts3, e, rt2);

            if (status[0] != 0) {
                M2[mi] = null;
                pts1 = null;

                return null;
            }

            // The head pixel is cleared before tracing from it; in the copy it can hold 1 only
            // where the closing segment was drawn over it.
            pts1[M2[mi][(m2) + 2] * height + M2[mi][(m2) + 3]] = 0;

            wallPoints = ImageAlgorithms.getInstance().traceContour(wallPoints, wallCount, M2[mi][m2 + 2], M2[mi][m2 + 3],
                    rt2[0], pts1, width, height, 0, status, -1, e);

            // Status 2 aborts; status 1 keeps the crossing's head pixel as the point; any other
            // status picks from the traced contour.
            if (status[0] == 2) {
                pts1 = null;
                M2[mi] = null;
                wallPoints = null;

                return null;
            } else {
                if (status[0] == 1) {
                    edgePoints2[(l)] = (short) M2[mi][(m2) + 2];
                    edgePoints2[(l) + 1] = (short) M2[mi][(m2) + 3];
                } else {
                    // keep the contour point closest to the line on the side of the quadrilateral centre
                    if (ref_val >= (0)) {
                        // Starting from ref_val, only contour points with a lower line value (a
                        // higher one when ref_val is negative) can be chosen, and the lowest
                        // (highest) wins; if none qualifies the slot keeps its initial 0, 0.
                        double dst = ref_val;
                        for (int k = 0; k < wallCount[0]; k++) {
                            int k2 = (k << 1);
                            int l2 = k2 + 1;
                            double td = wallPoints[(k2)] * a + wallPoints[(l2)] * b + c;

                            if (td < (dst)) {
                                dst = td;
                                edgePoints2[(l)] = wallPoints[(k2)];
                                edgePoints2[(l) + 1] = wallPoints[(l2)];
                            }
                        }
                    } else {
                        double dst = ref_val;
                        for (int k = 0; k < wallCount[0]; k++) {
                            int k2 = (k << 1);
                            int l2 = k2 + 1;
                            double td = wallPoints[(k2)] * a + wallPoints[(l2)] * b + c;

                            if (td > (dst)) {
                                dst = td;
                                edgePoints2[(l)] = wallPoints[(k2)];
                                edgePoints2[(l) + 1] = wallPoints[(l2)];
                            }
                        }
                    }

                    wallPoints = null;
                }
            }
        }

        pts1 = null;
        M2[mi] = null;

        // mx, the crossing count of the chosen ray, is this side's point count.
        lengths[tr] = mx;

        status[0] = 0;

        return edgePoints2;
    }

    /**
     * Looks for two adjacent sides from one of the four seeds in points. It traces through the
     * seed in both directions (modes 0 and 1), then traces a new side from where one of those
     * traces bent. The pair is accepted when both spans are at least 10 pixels and the sides meet
     * at 60 to 120 degrees (|cos| at most 0.5). On success results and rsn1/rsn2 hold the two
     * sides and their point counts, cornerCoords1/2 get far ends from extractEnd, and 0 is
     * returned; if no seed works, 1.
     */
    private int extractSides(short[] img, int width, int height, short[][] results, int[] rsn1, int[] rsn2, int[] points, int pointCount,
                             double[] cornerCoords1, int cci1, double[] cornerCoords2, int cci2) {
        // this routine traces the two sides meeting at a potential corner and a third side continuing one of them
        short[][] RS1 = new short[3][];
        short[][] RS2 = new short[3][];
        short[][] RS3 = new short[2][];
        int[] ln_res = new int[3];
        int[] direction = new int[4];
        int[] status = new int[1];
        short[] pts = new short[2];

        int rp1 = -1;

        // rp1 runs 0 to 3, so seed k starts at points[4k].
        while (rp1 < 3) {
            ++rp1;

            for (int m = 0; m < 2; m++) {

                // m is both the tracing mode and the slot: RS1[m] gets the traced side and RS2[m]
                // the segment where that trace stopped.
                status[0] = traceCorner(img, width, height, points, rp1 << 2, m, pointCount, RS3, ln_res, m);

                if (status[0] == 0) {
                    RS1[m] = RS3[0];
                    RS3[0] = null;

                    RS2[m] = RS3[1];
                    RS3[1] = null;
                } else {
                    for (int rp = 0; rp < m; rp++) {
                        RS1[(rp)] = null;
                        RS2[(rp)] = null;
                    }
                    break;
                }
            }

            // A seed is dropped when a trace failed or when both traces stopped on their first
            // segment, a count of 1 meaning only the seed point.
            if (((ln_res[0] == 1) && (ln_res[1] == 1)) || (status[0] != 0)) {
                for (int rp = 0; rp < 2; rp++) {
                    RS1[(rp)] = null;
                    RS2[(rp)] = null;
                }
            } else {
                int cm2 = 0;
                boolean flag = false;
                while (!flag && (cm2 < 2)) {
                    // The new side starts at the stopping segment's last point, and the step back
                    // to the point before it gives the start direction.
                    int tailIndex = (pointCount - 1) << 1;
                    direction[0] = RS2[cm2][tailIndex - 2];
                    direction[1] = RS2[cm2][tailIndex - 1];
                    direction[2] = RS2[cm2][tailIndex - 4];
                    direction[3] = RS2[cm2][tailIndex - 3];

                    status[0] = traceCorner(img, width, height, direction, 0, cm2, pointCount, RS3, ln_res, 2);

                    if (status[0] != 0) {
                        RS3[0] = null;
                        RS3[1] = null;
                        ++cm2;
                        continue;
                    }

                    // The new side needs more than 2*pointCount points, e.g. more than 20 with
                    // segments of 10.
                    if (ln_res[2] <= (pointCount << 1)) {
                        RS3[0] = null;
                        RS3[1] = null;
                        ++cm2;
                        continue;
                    }

                    double[][] m = new double[2][2];
                    RS1[(2)] = RS3[0];
                    RS3[0] = null;
                    RS2[(2)] = RS3[1];
                    RS3[1] = null;

                    // ymax is the trace in the mode of the bend being used, ymin the other one.
                    int ymax = (cm2 == 0) ? 0 : 1;
                    int ymin = (cm2 == 0) ? 1 : 0;

                    double[] cv = new double[4];
                    // cv[2..3] is the vector from the end of trace ymax to the end of trace ymin,
                    // spanning the whole first side, with its second member in cv[2] and its first
                    // in cv[3].
                    cv[0] = -(double) RS1[ymax][((ln_res[ymax]) << 1) - 1];
                    cv[1] = -(double) RS1[ymax][((ln_res[ymax]) << 1) - 2];
                    cv[2] = cv[0] + RS1[ymin][((ln_res[ymin]) << 1) - 1];
                    cv[3] = cv[1] + RS1[ymin][((ln_res[ymin]) << 1) - 2];

                    double dst = Math.sqrt(cv[2] * cv[2] + cv[3] * cv[3]);

                    // A first side shorter than 10 pixels ends the attempt for this seed, not only
                    // for this bend.
                    if (dst < (10)) {
                        for (int rp = 0; rp < (3); rp++) {
                            RS1[(rp)] = null;
                            RS2[(rp)] = null;
                        }
                        break;
                    }

                    m[0][0] = cv[3] / dst;
                    m[0][1] = cv[2] / dst;

                    cv[0] = (double) RS1[2][((ln_res[2]) << 1) - 1] - RS1[2][1];
                    cv[1] = (double) RS1[2][((ln_res[2]) << 1) - 2] - RS1[2][0];
                    dst = Math.sqrt(cv[0] * cv[0] + cv[1] * cv[1]);

                    // A new side spanning under 10 pixels rules out only this bend; the other bend
                    // is still tried.
                    if (dst < (10)) {
                        RS1[2] = null;
                        RS2[2] = null;
                        ++cm2;
                        continue;
                    }

                    m[1][0] = cv[1] / dst;
                    m[1][1] = cv[0] / dst;

                    // the third side has to be roughly perpendicular to the first two
                    if (Math.abs(m[0][0] * m[1][0] + m[0][1] * m[1][1]) <= (0.5)) {
                        flag = true;
                        break;
                    }

                    RS1[2] = null;
                    RS2[2] = null;
                    ++cm2;
                }

                if (flag) {
                    int last = pointCount - 1;

                    // With cm2 = 0 the new side goes to results[0] and the joined first side to
                    // results[1], otherwise the reverse, and the far ends are stored to match.
                    if (cm2 == 0) {
                        // The new side's far end is measured from its first point. The first
                        // side's far end is measured from the last point of trace 0, over trace 1
                        // and the segment after it.
                        extractEnd(pts, RS1[2], 0, RS2[2], 0, last, RS1[2], ln_res[2], pointCount);
                        cornerCoords1[cci1 + 0] = pts[0];
                        cornerCoords1[cci1 + 1] = pts[1];
                        extractEnd(pts, RS1[0], (ln_res[0] << 1) - 2, RS2[1], 0, last, RS1[1], ln_res[1], pointCount);
                        cornerCoords2[cci2 + 0] = pts[0];
                        cornerCoords2[cci2 + 1] = pts[1];

                        results[0] = RS1[2];
                        RS1[2] = null;
                        rsn1[0] = ln_res[2];
                        // Both traces start at the seed, so joining them drops one copy of it:
                        // traces of 30 and 25 points give 54.
                        rsn2[0] = ln_res[0] + ln_res[1] - 1;
                        results[1] = new short[rsn2[0] << 1];

                        // join the first side reversed with the second side
                        int tm = 0;
                        for (int k = (ln_res[0] << 1) - 2; k >= 0; k -= 2) {
                            results[1][tm++] = RS1[0][(k)];
                            results[1][tm++] = RS1[0][(k) + 1];
                        }

                        // Trace 1 is appended from index 2, skipping its first pair, the shared
                        // seed.
                        for (int k = 2; k < (ln_res[1] << 1); k++) {
                            results[1][tm++] = RS1[1][(k)];
                        }

                        for (int k = 0; k < (2); k++) {
                            RS1[(k)] = null;
                            RS2[(k)] = null;
                        }

                        RS2[2] = null;

                        return 0;
                    }

                    // Mirror of the branch above with the slots swapped; here the first side's far
                    // end is measured from the last point of trace 1, over trace 0 and the segment
                    // after it.
                    extractEnd(pts, RS1[2], 0, RS2[2], 0, last, RS1[2], ln_res[2], pointCount);
                    cornerCoords2[cci2 + 0] = pts[0];
                    cornerCoords2[cci2 + 1] = pts[1];

                    extractEnd(pts, RS1[1], (ln_res[1] << 1) - 2, RS2[0], 0, last, RS1[0], ln_res[0], pointCount);
                    cornerCoords1[cci1 + 0] = pts[0];
                    cornerCoords1[cci1 + 1] = pts[1];

                    results[1] = RS1[2];
                    RS1[2] = null;
                    rsn1[0] = ln_res[0] + ln_res[1] - 1;
                    rsn2[0] = ln_res[2];
                    results[0] = new short[rsn1[0] << 1];

                    int tm = 0;
                    for (int k = (ln_res[0] << 1) - 2; k >= 0; k -= 2) {
                        results[0][tm++] = RS1[0][(k)];
                        results[0][tm++] = RS1[0][(k) + 1];
                    }

                    for (int k = 2; k < (ln_res[1] << 1); k++) {
                        results[0][tm++] = RS1[1][(k)];
                    }

                    for (int k = 0; k < (2); k++) {
                        RS1[(k)] = null;
                        RS2[(k)] = null;
                    }

                    RS2[2] = null;

                    return 0;
                }

                for (int rp = 0; rp < (3); rp++) {
                    RS1[(rp)] = null;
                    RS2[(rp)] = null;
                }
            }
        }

        return 1;
    }

    /**
     * Warps img through the homography of the four corners into a square of sampleSize =
     * 3*(gridSize+2) samples, three per cell plus a three-sample margin on each side, then
     * thresholds and smooths it. It checks near each corner where the margin ends and moves a
     * corner through adjustPoint when that edge is one sample early or late. It then warps again
     * with the corrected corners and reads one value per cell into resultNorm. points is updated
     * in place; a warp or threshold failure returns its status.
     */
    private int sampleGrid(short[] img, int width, int height, double[] points, int gridSize, short[] resultNorm) {
        // map the image of the grid to a normalized square grid
        double[] CMatD = new double[8];
        int[] tempPoints1 = new int[4];
        // Mean limits for the edge scans; each corner's row and column tests use one or the other.
        double error_th = (0.5);
        double error_thm = (0.55);
        int[][] pat = new int[][]{{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 0}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
        int[] sumv = new int[9];
        int[] sum = new int[9];
        int[] mloc = new int[2];
        int[] iloc = new int[2];
        int rt = 0;

        ImageAlgorithms.getInstance().computeHomography(points, CMatD);

        // The sampled square runs from -3 to 3*gridSize+2 on both axes.
        tempPoints1[0] = -3;
        tempPoints1[1] = 3 * gridSize + 2;
        tempPoints1[2] = -3;
        tempPoints1[3] = 3 * gridSize + 2;

        // For gridSize 20 this is 66, an area of 4356 samples.
        int sampleSize = 3 * (gridSize + 2);
        int area = sampleSize * sampleSize;

        short[] warp = new short[area];
        short[] warp2 = new short[area];
        short[] warp3 = new short[area];
        short[] warp4 = new short[area];

        rt = ImageAlgorithms.getInstance().warpBilinear(tempPoints1, 3 * gridSize, 3 * gridSize, CMatD, img, width,
                height, warp);

        if (rt != 0) {
            return rt;
        }

        // transposed copy
        int d1 = 0;
        for (int ly = 0; ly < sampleSize; ly++) {
            // src walks down column ly, so warp2[ly*sampleSize + xs] receives warp[xs*sampleSize +
            // ly].
            int src = -sampleSize + ly;
            for (int xs = 0; xs < sampleSize; xs++) {
                src += sampleSize;
                warp2[d1++] = warp[src];
            }
        }

        rt = ImageAlgorithms.getInstance().thresholdAdaptive(warp, warp3, sampleSize, sampleSize, 5, 10);

        if (rt != 0) {
            return rt;
        }

        rt = ImageAlgorithms.getInstance().thresholdAdaptive(warp2, warp4, sampleSize, sampleSize, 5, 10);

        if (rt != 0) {
            return rt;
        }

        // average both smoothing directions
        d1 = 0;
        for (int ly = 0; ly < sampleSize; ly++) {
            // warp3 is written at the transposed position while warp4 is read in order, which
            // undoes the transpose before the integer halving.
            int dst = -sampleSize + ly;
            for (int xs = 0; xs < sampleSize; xs++) {
                dst += sampleSize;
                warp3[dst] = (short) ((warp3[dst] + warp4[d1++]) >> 1);
            }
        }

        // The first pass smooths with a final parameter of 16; the second pass below uses 4.
        rt = ImageAlgorithms.getInstance().smoothImage(warp, warp3, warp4, sampleSize, sampleSize, 2, 16);

        // Each edge scan averages half the inner span, (sampleSize-6)/2 samples, 30 when
        // sampleSize is 66, taking the half nearest the corner.
        int lmSize = (sampleSize - 6) >> 1;

        // top-left corner
        int row0 = 2;
        int offset = sampleSize;
        // Rows 2, 3 and 4 are tried in order, offset being row0*sampleSize at each test; the first
        // whose left-half mean is below 0.55 is taken, or row 4 if none is.
        for (; row0 <= 4; row0++) {
            double d = 0.0;
            offset += sampleSize;

            for (int xs = 3; xs < lmSize + 3; xs++) {
                d += warp4[offset + xs];
            }

            if (((d / lmSize) < error_thm) || (row0 == 4)) {
                break;
            }
        }

        int col0 = 2;
        int colBase = sampleSize << 1;
        // Columns 2 to 4 are tried the same way over the upper half, each column read starting at
        // row 3.
        for (; col0 <= 4; col0++) {
            double d = 0.0;
            int ds = colBase + col0;

            for (int ys = 3; ys < lmSize + 3; ys++) {
                ds += sampleSize;
                d += warp4[ds];
            }

            if (((d / lmSize) < error_th) || (col0 == 4)) {
                break;
            }
        }

        // The margin is three samples, so an edge at row 3 and column 3 needs no change; otherwise
        // the offsets of -1, 0 or +1 move corner 0 to that sample's image position.
        if (row0 != 3 || col0 != 3) {
            adjustPoint(row0 - 3, col0 - 3, points, 4, points, 0, CMatD, 3 * gridSize, 3 * gridSize);
        }

        // top-right corner
        int row1 = 2;
        offset = sampleSize;
        for (; row1 <= 4; row1++) {
            double d = 0.0;
            offset += sampleSize;

            for (int xs = sampleSize - 3 - lmSize; xs < sampleSize - 3; xs++) {
                d += warp4[offset + xs];
            }

            if (((d / lmSize) < error_thm) || (row1 == 4)) {
                break;
            }
        }

        // On the right the expected edge is column sampleSize-4, which adjustPoint sees as
        // 3*gridSize-1, the far side of the unit square; for gridSize 20 that is column 62 and
        // offset 59.
        int col1 = sampleSize - 3;
        colBase = sampleSize << 1;
        for (; col1 >= sampleSize - 5; col1--) {
            double d = 0.0;
            int ds = colBase + col1;

            for (int ys = 3; ys < lmSize + 3; ys++) {
                ds += sampleSize;
                d += warp4[ds];
            }

            if (((d / lmSize) < error_thm) || (col1 == sampleSize - 5)) {
                break;
            }
        }

        // Every adjustment uses CMatD from the first warp and every scan reads the same warp4,
        // because the homography is recomputed only after the last corner.
        if (row1 != 3 || col1 != sampleSize - 4) {
            adjustPoint(row1 - 3, col1 - 3, points, 5, points, 1, CMatD, 3 * gridSize, 3 * gridSize);
        }

        // bottom-right corner
        int row2 = sampleSize - 3;
        // Bottom rows are tried upward from sampleSize-3 to sampleSize-5, offset being
        // row2*sampleSize at each test.
        offset = (sampleSize - 2) * sampleSize;
        for (; row2 >= sampleSize - 5; row2--) {
            double d = 0.0;
            offset -= sampleSize;

            for (int xs = sampleSize - 3 - lmSize; xs < sampleSize - 3; xs++) {
                d += warp4[offset + xs];
            }

            if (((d / lmSize) < error_th) || (row2 == sampleSize - 5)) {
                break;
            }
        }

        int col2 = sampleSize - 3;
        // Column scans for the bottom corners read upward from row sampleSize-4 over the lower
        // half.
        colBase = (sampleSize - 3) * sampleSize;
        for (; col2 >= sampleSize - 5; col2--) {
            double d = 0.0;
            int ds = colBase + col2;

            for (int ys = 3; ys < lmSize + 3; ys++) {
                ds -= sampleSize;
                d += warp4[ds];
            }

            if (((d / lmSize) < error_thm) || (col2 == sampleSize - 5)) {
                break;
            }
        }

        if (row2 != sampleSize - 4 || col2 != sampleSize - 4) {
            adjustPoint(row2 - 3, col2 - 3, points, 6, points, 2, CMatD, 3 * gridSize, 3 * gridSize);
        }

        // bottom-left corner
        int row3 = sampleSize - 3;
        offset = (sampleSize - 2) * sampleSize;
        for (; row3 >= sampleSize - 5; row3--) {
            double d = 0.0;
            offset -= sampleSize;

            for (int xs = 3; xs < lmSize + 3; xs++) {
                d += warp4[offset + xs];
            }

            if (((d / lmSize) < error_th) || (row3 == sampleSize - 5)) {
                break;
            }
        }

        int col3 = 2;
        colBase = (sampleSize - 3) * sampleSize;
        for (; col3 <= 4; col3++) {
            double d = 0.0;
            int ds = colBase + col3;

            for (int ys = 3; ys < lmSize + 3; ys++) {
                ds -= sampleSize;
                d += warp4[ds];
            }

            if (((d / lmSize) < error_th) || (col3 == 4)) {
                break;
            }
        }

        if (row3 != sampleSize - 4 || col3 != 3) {
            adjustPoint(row3 - 3, col3 - 3, points, 7, points, 3, CMatD, 3 * gridSize, 3 * gridSize);
        }

        // Second pass with the corrected corners, repeating the transpose, thresholds and
        // averaging before the lighter smoothing.
        ImageAlgorithms.getInstance().computeHomography(points, CMatD);

        rt = ImageAlgorithms.getInstance().warpBilinear(tempPoints1, 3 * gridSize, 3 * gridSize, CMatD, img, width,
                height, warp);

        if (rt != 0) {
            return rt;
        }

        d1 = 0;
        for (int ly = 0; ly < sampleSize; ly++) {
            int src = -sampleSize + ly;
            for (int xs = 0; xs < sampleSize; xs++) {
                src += sampleSize;
                warp2[d1++] = warp[src];
            }
        }

        rt = ImageAlgorithms.getInstance().thresholdAdaptive(warp, warp3, sampleSize, sampleSize, 5, 10);

        if (rt != 0) {
            return rt;
        }

        rt = ImageAlgorithms.getInstance().thresholdAdaptive(warp2, warp4, sampleSize, sampleSize, 5, 10);

        if (rt != 0) {
            return rt;
        }

        d1 = 0;
        for (int ly = 0; ly < sampleSize; ly++) {
            int dst = -sampleSize + ly;
            for (int xs = 0; xs < sampleSize; xs++) {
                dst += sampleSize;
                warp3[dst] = (short) ((warp3[dst] + warp4[d1++]) >> 1);
            }
        }

        rt = ImageAlgorithms.getInstance().smoothImage(warp, warp3, warp4, sampleSize, sampleSize, 2, 4);

        // applyCellularRule is applied to warp4, the map the cells are read from.
        rt = ImageAlgorithms.getInstance().applyCellularRule(warp4, sampleSize, sampleSize);

        // fixed border pattern: alternating top row and right column, empty left column and bottom row
        for (int ly = 0; ly < gridSize; ly++) {
            // For gridSize 10 the top row reads 0101010101 and the right column from row 1 down
            // reads 0,1,0,1,0,1,0,1,0; the left column from row 1 and bottom cells 1 to 8 are 0.
            resultNorm[(ly)] = (short) (ly & 1);
        }

        int cells = gridSize * gridSize;
        for (int ly = gridSize; ly < cells; ly += gridSize) {
            resultNorm[(ly)] = 0;
        }

        int end = cells + (gridSize - 1);
        int d2 = 0;
        for (int ly = (gridSize << 1) - 1; ly < end; ly += gridSize) {
            resultNorm[(ly)] = (short) ((d2) & 1);
            d2++;
        }

        // lastRow is gridSize*gridSize - 1, the bottom-right cell, which the loop stops before.
        int lastRow = end - gridSize;
        for (int ly = lastRow - gridSize + 2; ly < lastRow; ly++) {
            resultNorm[(ly)] = 0;
        }

        // Cell g's centre sits at sample 4+3g: three samples of margin, then three per cell with
        // the middle one at offset 1, so gy = 1 gives 7.
        mloc[(0)] = 4;

        int y0 = 0;

        // Only interior cells 1 to gridSize-2 on each axis are read; the border was written above.
        for (int gy = 1; gy < (gridSize - 1); gy++) {
            y0 += gridSize;

            mloc[(0)] += 3;

            mloc[(1)] = 4;

            for (int gx = 1; gx < (gridSize - 1); gx++) {
                int d = 10000;

                int b = -1;

                int cell = y0 + gx;

                mloc[(1)] += 3;
                sumv[(0)] = 0;
                sumv[(1)] = 0;
                sumv[(2)] = 0;
                sumv[(3)] = 0;
                sumv[(4)] = 0;
                sumv[(5)] = 0;
                sumv[(6)] = 0;
                sumv[(7)] = 0;
                sumv[(8)] = 0;

                // find the sampling position among the 3x3 neighbours that best fits a 3x3 cell pattern
                for (int ly = 0; ly < 9; ly++) {
                    iloc[(0)] = mloc[(0)] + pat[ly][0];
                    iloc[(1)] = mloc[(1)] + pat[ly][1];
                    sum[(0)] = 0;
                    sum[(1)] = 0;
                    sum[(2)] = 0;
                    sum[(3)] = 0;
                    sum[(4)] = 0;
                    sum[(5)] = 0;
                    sum[(6)] = 0;
                    sum[(7)] = 0;
                    sum[(8)] = 0;

                    // A 9×9 window around the trial centre is summed in 3×3 blocks, block
                    // (row/3)*3 + column/3.
                    int mr = iloc[(0)] - 4;
                    int mx = iloc[(0)] + 4;
                    int my = iloc[(1)] - 4;
                    int my2 = iloc[(1)] + 4;

                    int xo = -1;
                    int ds = mr * sampleSize - sampleSize;
                    for (int xs = mr; xs <= mx; xs++) {
                        xo++;
                        ds += sampleSize;
                        int s = -1;
                        for (int ys = my; ys <= my2; ys++) {
                            s++;
                            sum[(xo / 3 * 3 + s / 3)] += warp4[ds + ys];
                        }
                    }

                    // Each block adds min(sum, 9-sum) to the score, the centre block counting
                    // twice; a block summing to 7 adds 2.
                    for (int s = 0; s < 9; s++) {
                        if (sum[s] > 4) {
                            sumv[ly] += 9 - sum[s];
                        } else {
                            sumv[ly] += sum[s];
                        }
                    }

                    if (sum[4] > (4)) {
                        sumv[(ly)] += 9 - sum[4];
                    } else {
                        sumv[(ly)] += sum[4];
                    }

                    if ((sumv[(ly)]) < d) {
                        d = sumv[(ly)];
                        b = ly;
                    }
                }

                // The unshifted centre is kept unless a shift scores at least 3 lower.
                if (((sumv[(4)]) - d) < (3)) {
                    b = 4;
                }

                iloc[(0)] = mloc[(0)] + pat[b][0];
                iloc[(1)] = mloc[(1)] + pat[b][1];

                d1 = iloc[(0)] * sampleSize + iloc[(1)];

                // If the pixel matches both horizontal or both vertical neighbours it decides
                // alone, a value of 0 or less giving 1 and a positive value 0; otherwise a 3×3 sum
                // below 5 gives 1.
                if (warp4[(d1)] == warp4[(d1 - 1)] &&
                        warp4[(d1)] == warp4[(d1 + 1)]) {
                    resultNorm[(cell)] = (short) (warp4[(d1)] > 0 ? 0 : 1);
                } else if ((warp4[(d1)] == warp4[(d1 - sampleSize)]) &&
                        (warp4[(d1)] == warp4[(d1 + sampleSize)])) {
                    resultNorm[(cell)] = (short) (warp4[(d1)] > 0 ? 0 : 1);
                } else {
                    int above = d1 - sampleSize;
                    int below = d1 + sampleSize;

                    if (warp4[(above - 1)] + warp4[(above)] + warp4[(above + 1)] +
                            warp4[(d1 - 1)] + warp4[(d1)] + warp4[(d1 + 1)] + warp4[(below - 1)] +
                            warp4[(below)] + warp4[(below + 1)] < 5.0) {
                        resultNorm[(cell)] = 1;
                    } else {
                        resultNorm[(cell)] = 0;
                    }
                }
            }
        }

        warp = null;
        warp2 = null;
        warp3 = null;
        warp4 = null;

        return 0;
    }

    /**
     * Maps the sample offset (tx, ty) back into the image and writes it as one corner: the first
     * member to tpoints[tpointsIndex], the second to points[pointsIndex]. ty is divided by
     * lineWidth-1 and tx by lineHeight-1, making unit-square coordinates. They pass through cmat
     * with its ninth coefficient fixed at 1: first = (c0*ty' + c1*tx' + c2)/(c6*ty' + c7*tx' + 1),
     * second likewise with c3 to c5. For a side of 60 an offset of -1 becomes -1/59.
     */
    private void adjustPoint(int tx, int ty, double[] points, int pointsIndex, double[] tpoints, int tpointsIndex, double[] cmat,
                             int lineWidth, int lineHeight) {
        // adjust the corner of the grid. To properly trace and sample the grid.
        int x, y;
        int ld, ld2;
        double kx, ky, kw;
        double m1, m2, m3;
        double[] ov1 = new double[8];
        double[] it = new double[8];

        ld = lineWidth - 1;
        ld2 = lineHeight - 1;

        for (int k = 0; k < 8; k++) {
            ov1[k] = cmat[k] / ld;
            it[k] = cmat[k] / ld2;
        }

        x = tx;

        kx = it[1] * x;
        ky = it[4] * x;
        kw = it[7] * x;

        y = ty;

        m3 = ov1[6] * y + kw + 1.0;
        m1 = ov1[0] * y + kx + cmat[2];
        m2 = ov1[3] * y + ky + cmat[5];

        tpoints[(tpointsIndex) + 0] = (m1) / m3;
        points[(pointsIndex) + 0] = (m2) / m3;
    }

    /**
     * Samples the ray from pp1[start..] toward ppt[start2..] extended two units past it, one unit
     * per step. It returns rounded positions from the start up to, but not including, the first
     * that lies within one unit of the extended end on both axes, with their count in outSize[0].
     * The buffer allows twice the extended length; running out sets errs[0] = 1 and returns null.
     * From (0, 0) to (5, 0) the end becomes (7, 0) and the result is x = 0 to 6, seven points.
     */
    private int[] traceRay(double[] pp1, int start, double[] ppt, int start2, int[] errs, int[] outSize) {
        // sample the ray from the first point to just past the second point at unit steps
        double[] pt1 = new double[2];
        double[] pt2 = new double[2];
        double[] pt3 = new double[2];
        double[] pt4 = new double[2];
        int[] ret = null;

        pt1[0] = pp1[start + 0];
        pt1[1] = pp1[start + 1];
        pt2[0] = ppt[start2 + 0];
        pt2[1] = ppt[start2 + 1];

        double ys = pt2[1] - pt1[1];
        double dx = (pt2[0] - pt1[0]);
        double ds = Math.sqrt(ys * ys + dx * dx);
        pt3[0] = dx / ds;
        pt3[1] = ys / ds;
        pt2[0] = ppt[start2 + 0] + 2.0 * pt3[0];
        pt2[1] = ppt[start2 + 1] + 2.0 * pt3[1];
        ys = pt2[1] - pt1[1];
        dx = pt2[0] - pt1[0];

        int mx = (int) (Math.sqrt(ys * ys + dx * dx) * 2.0);

        double[] allPoints = new double[mx << 1];

        allPoints[(0)] = pt1[0];
        allPoints[(0) + 1] = pt1[1];

        pt4[0] = 0.0;
        pt4[1] = 0.0;

        int d = 0;
        int m = 0;

        while ((!(Math.abs(allPoints[(m)] - pt2[0]) < 1.0)) || (!(Math.abs(allPoints[(m) + 1] - pt2[1]) < 1.0))) {
            pt4[0] += pt3[0];
            pt4[1] += pt3[1];

            if (++d == (mx)) {
                allPoints = null;

                errs[0] = 1;

                return ret;
            }

            m = (d << 1);

            allPoints[(m)] = pt1[0] + pt4[0];
            allPoints[(m) + 1] = pt1[1] + pt4[1];
        }

        outSize[0] = d;

        ret = new int[m];

        for (int k = 0; k < m; k++) {
            ret[(k)] = (int) (allPoints[(k)] + (0.5));
        }

        allPoints = null;

        errs[0] = 0;

        return ret;
    }

    /**
     * Rates each of the lc rays from origin to the points in ends by how often the image changes
     * along it and how much of it is 0. best[0] gets the ray where those rates drop most sharply
     * toward the next ray, weighed against the irregularity of its rising-edge spacing. Returns 1
     * for fewer than two rays, a traced ray under 5 samples, or no positive score, and passes on
     * traceRay failures; mode 1 and mode 0 check different numbers of following rays.
     */
    private int extractRun(short[] img, int width, int height, double[] origin, int originIndex, double[] ends,
                           int lc, int[] best, int mode) {
        // score the rays from the origin to each end point by their edge transitions and pick the best one
        int mx = width - 3;
        // Ray ends outside 2..width-3 on the first member or 2..height-3 on the second are not
        // traced and keep rates of 0 and a spacing variance of 100.
        int my = height - 3;
        int[] np = new int[1];
        int[] status = new int[1];

        int lines = lc;
        int last = lines - 1;
        if (lines < 2) {
            return 1;
        }

        SignalBuffer buf = new SignalBuffer(lines);

        for (int j = 0; j < lines; j++) {
            buf.transitionRate[j] = 0.0;
            buf.zeroRate[j] = 0.0;
            buf.zeroRateDelta[j] = 0.0;
            buf.transitionRateDelta[j] = 0.0;
            buf.spacingVariance[j] = 100.0;
            buf.score[j] = 0.0;
            buf.zeroGain[j] = 0.0;
            buf.transitionGain[j] = 0.0;
        }

        for (int j = 0; j < lines; j++) {
            int jj = j << 1;

            int transitions = 0;
            int zeros = 0;
            int rising = 0;
            if (!(ends[jj] < 2.0) && !(ends[jj] > mx) &&
                    !(ends[jj + 1] < 2.0) && !(ends[jj + 1] > my)) {
                int[] result = traceRay(origin, originIndex, ends, jj, status, np);

                if (status[0] != 0) {
                    return status[0];
                }

                // A ray shorter than 5 samples fails the whole rating, not just that ray.
                if (np[0] < 5) {
                    return 1;
                }

                int[] sgnts = new int[np[0]];

                int xsize = (np[0] >> 1) + 2;

                int[] lns = new int[xsize];

                for (int k2 = 0; k2 < np[0]; k2++) {
                    sgnts[k2] = 0;

                    if (k2 < xsize) {
                        lns[k2] = -1;
                    }
                }

                int cs = 0;
                int ps = -1;

                // k2 starts at 1 because each sample is compared with the one before; the start
                // sample is never counted as a zero.
                for (int k2 = 1; k2 < np[0]; k2++) {
                    int k22 = k2 << 1;

                    int idx1 = result[k22] * height + result[k22 + 1];

                    int idx2 = result[k22 - 2] * height + result[k22 - 1];

                    if (img[idx1] != img[idx2]) {
                        ++transitions;

                        // A change into a positive pixel is a rising edge. lns stores the gap from
                        // the sample before the previous rising edge, so edges at samples 3 and 8
                        // store 6, and -1 marks the list's end.
                        if (img[idx1] > 0) {
                            ++rising;
                            sgnts[k2 - 1] = 1;

                            if (ps != -1) {
                                lns[cs++] = k2 - ps;
                            }

                            ps = k2 - 1;
                        }
                    }

                    if (img[idx1] == 0) {
                        ++zeros;
                    }
                }

                buf.transitionRate[j] = (double) transitions / np[0];
                buf.zeroRate[j] = (double) zeros / np[0];

                // variance of the spacing between rising edges
                if (cs >= 2) {
                    // Needs at least two stored gaps. The stretch after the last rising edge joins
                    // as one more gap when it exceeds np/rising in integer division; the variance
                    // then adds that tail's square, and the total is divided by the square of the
                    // number of terms.
                    boolean withTail = false;
                    double tail = np[0] - ps;
                    if (tail > np[0] / rising) {
                        withTail = true;
                    }

                    double total = 0.0;
                    int n;
                    for (n = 0; lns[n] != -1; n++) {
                        total += (double) lns[n];
                    }

                    double mean;
                    if (withTail) {
                        mean = (total + tail) / (n + 1);
                    } else {
                        mean = total / n;
                    }

                    int q = 0;
                    buf.spacingVariance[j] = 0.0;
                    for (; lns[q] != -1; q++) {
                        double dv = lns[q] - mean;
                        buf.spacingVariance[j] += dv * dv;
                    }

                    if (withTail) {
                        buf.spacingVariance[j] += tail * tail;
                        buf.spacingVariance[j] /= (double) ((q + 1) * (q + 1));
                    } else {
                        buf.spacingVariance[j] /= (double) (q * q);
                    }
                }
            }
        }

        // Each ray is compared with the next one; the last ray has no successor and keeps a score
        // of 0.
        for (int j = 0; j < last; j++) {
            int next = j + 1;
            buf.zeroRateDelta[j] = buf.zeroRate[j] - buf.zeroRate[next];
            buf.transitionRateDelta[j] = buf.transitionRate[j] - buf.transitionRate[next];
        }

        for (int j = 0; j < last; j++) {
            // Zero rates of 0.5 then 0.1 give a zero gain of 0.4/0.2 = 2, and transition rates of
            // 0.3 then 0.05 give 0.25*0.3/0.15 = 0.5. Their product of 1, divided by a variance of
            // 0.9 plus 0.1, scores 1; a negative gain in either makes the score negative.
            buf.zeroGain[j] = buf.zeroRateDelta[j] / (buf.zeroRate[j + 1] + 0.1);
            buf.transitionGain[j] = buf.transitionRateDelta[j] * buf.transitionRate[j] / (buf.transitionRate[j + 1] + 0.1);
            if (!(buf.zeroGain[j] < 0.0) && !(buf.transitionGain[j] < 0.0)) {
                buf.score[j] = buf.zeroGain[j] * buf.transitionGain[j];
            } else {
                buf.score[j] = -Math.abs(buf.zeroGain[j] * buf.transitionGain[j]);
            }
            buf.score[j] = buf.score[j] / (buf.spacingVariance[j] + 0.1);
        }

        // Scanning from the last ray down with a strict comparison, ties go to the higher index. A
        // ray near the end is always eligible. Otherwise mode 0 needs a transition rate below 0.2
        // and a zero rate below 0.2 among the next two rays, and mode 1 needs 0.15 and 0.25 among
        // the next three.
        best[0] = -1;
        double bestScore = 0.0;
        for (int j = last; j >= 0; j--) {
            if (buf.score[j] > bestScore) {
                if (mode == 1) {
                    if (j + 3 > last) {
                        bestScore = buf.score[j];
                        best[0] = j;
                    } else if ((buf.transitionRate[j + 1] < 0.15 || buf.transitionRate[j + 2] < 0.15
                            || buf.transitionRate[j + 3] < 0.15)
                            && (buf.zeroRate[j + 1] < 0.25 || buf.zeroRate[j + 2] < 0.25 || buf.zeroRate[j + 3] < 0.25)) {
                        bestScore = buf.score[j];
                        best[0] = j;
                    }
                } else if (j + 2 > last) {
                    bestScore = buf.score[j];
                    best[0] = j;
                } else if ((buf.transitionRate[j + 1] < 0.2 || buf.transitionRate[j + 2] < 0.2)
                        && (buf.zeroRate[j + 1] < 0.2 || buf.zeroRate[j + 2] < 0.2)) {
                    bestScore = buf.score[j];
                    best[0] = j;
                }
            }
        }

        if (best[0] == -1) {
            return 1;
        }

        return 0;
    }

    /**
     * Writes to out1 and out2 the center rotated about point by plus and minus angle degrees; only
     * 5, 10, 15, 20, 25 and 30 are accepted, and others return 1. Each offset from center has
     * length len*sin(angle)/cos(angle/2) = 2*len*sin(angle/2), the chord of that rotation, at 90 -
     * angle/2 degrees from the center-to-point direction, about 0.518*len for 30. Which output is
     * nearer ref is judged two units from center along each direction.
     */
    private int fanOutPoints(double[] point, int pointIndex, double[] center, int centerIndex, int angle,
                             double[] ref, int refIndex, double[] out1, int out1Index, double[] out2, int out2Index) {
        // place two points perpendicular-ish to the point-center direction, rotated by the given angle
        double[] trig = new double[3];
        double[] dir = new double[2];
        double[][] rot = new double[2][2];
        double[][] off = new double[2][2];

        // sin(angle), cos(angle / 2), sin(angle / 2)
        switch (angle) {
            case 5:
                trig[0] = 0.087156;
                trig[1] = 0.999048;
                trig[2] = 0.043619;
                break;
            case 10:
                trig[0] = 0.173648;
                trig[1] = 0.996195;
                trig[2] = 0.087156;
                break;
            case 15:
                trig[0] = 0.258819;
                trig[1] = 0.991445;
                trig[2] = 0.130526;
                break;
            case 20:
                trig[0] = 0.34202;
                trig[1] = 0.984808;
                trig[2] = 0.173648;
                break;
            case 25:
                trig[0] = 0.422618;
                trig[1] = 0.976296;
                trig[2] = 0.21644;
                break;
            case 30:
                trig[0] = 0.5;
                trig[1] = 0.965926;
                trig[2] = 0.258819;
                break;
            default:
                return 1;
        }

        double dy = point[pointIndex + 1] - center[centerIndex + 1];
        double dx = point[pointIndex + 0] - center[centerIndex + 0];
        double len = Math.sqrt(dy * dy + dx * dx);
        dir[0] = dx / len;
        dir[1] = dy / len;
        rot[0][0] = trig[2] * dir[0] + trig[1] * dir[1];
        rot[0][1] = trig[2] * dir[1] - trig[1] * dir[0];
        rot[1][0] = trig[2] * dir[0] - trig[1] * dir[1];
        rot[1][1] = trig[2] * dir[1] + trig[1] * dir[0];

        // the first output is the one closer to the reference point
        double ay = 2.0 * rot[0][1] + center[centerIndex + 1] - ref[refIndex + 1];
        double ax = 2.0 * rot[0][0] + center[centerIndex + 0] - ref[refIndex + 0];
        double distA = ay * ay + ax * ax;
        double by = 2.0 * rot[1][1] + center[centerIndex + 1] - ref[refIndex + 1];
        double bx = 2.0 * rot[1][0] + center[centerIndex + 0] - ref[refIndex + 0];
        int order;
        if (distA < by * by + bx * bx) {
            order = 1;
        } else {
            order = 2;
        }

        double reach = len * trig[0] / trig[1];
        off[0][0] = rot[0][0] * reach;
        off[0][1] = rot[0][1] * reach;
        off[1][0] = rot[1][0] * reach;
        off[1][1] = rot[1][1] * reach;
        if (order == 1) {
            out1[out1Index + 0] = center[centerIndex + 0] + off[0][0];
            out1[out1Index + 1] = center[centerIndex + 1] + off[0][1];
            out2[out2Index + 0] = center[centerIndex + 0] + off[1][0];
            out2[out2Index + 1] = center[centerIndex + 1] + off[1][1];
        } else {
            out1[out1Index + 0] = center[centerIndex + 0] + off[1][0];
            out1[out1Index + 1] = center[centerIndex + 1] + off[1][1];
            out2[out2Index + 0] = center[centerIndex + 0] + off[0][0];
            out2[out2Index + 1] = center[centerIndex + 1] + off[0][1];
        }

        return 0;
    }

    /**
     * Finds the corner opposite corner[cornerIndex]. From each far corner it fans 13 rays in
     * 5-degree steps over ±30 degrees, centred on the normal to that corner's line through corner
     * and turned toward the other far corner. extractRun picks a ray, a finer search between its
     * neighbours refines it, and the ray is kept as a line. The two lines' intersection goes to
     * out[outIndex..outIndex+1]; a pick at a fan edge or near-parallel lines return 1.
     */
    private int refineCorner(short[] img, int width, int height, double[] out, int outIndex, double[] first,
                             int firstIndex, double[] second, int secondIndex, double[] corner, int cornerIndex) {
        // locate the fourth corner as the intersection of the two best rays from the neighbouring corners
        double[][] lines = new double[2][2];
        double[] offs = new double[2];
        double[] pts = new double[6];
        int[] status = new int[1];
        int[] best = new int[1];
        int[] rayLen = new int[1];

        for (int side = 0; side < 2; side++) {
            double[] fan = new double[26];
            double[] dir = new double[2];
            double[] probe = new double[2];

            if (side == 0) {
                pts[0] = first[firstIndex + 0];
                pts[1] = first[firstIndex + 1];
                pts[2] = second[secondIndex + 0];
                pts[3] = second[secondIndex + 1];
            } else {
                pts[0] = second[secondIndex + 0];
                pts[1] = second[secondIndex + 1];
                pts[2] = first[firstIndex + 0];
                pts[3] = first[firstIndex + 1];
            }

            pts[4] = corner[cornerIndex + 0];
            pts[5] = corner[cornerIndex + 1];

            // half is half the distance from corner to the other far corner, and the fan centre
            // sits that far from the origin along the normal.
            double dy = pts[1] - pts[5];
            double dx = pts[0] - pts[4];
            double half = Math.sqrt(dy * dy + dx * dx) / 2.0;
            double ny = pts[3] - pts[5];
            double nx = pts[2] - pts[4];
            lines[side][0] = ny;
            lines[side][1] = -nx;
            // With these coefficients, first*lines[side][0] + second*lines[side][1] + offs[side]
            // is 0 at both corner and the origin far corner.
            offs[side] = pts[5] * pts[2] - pts[3] * pts[4];
            double len = Math.sqrt(ny * ny + nx * nx);
            dir[0] = ny / len;
            dir[1] = -nx / len;

            // point the normal towards the side where the other corner lies
            double sign1;
            if (pts[0] * lines[side][0] + pts[1] * lines[side][1] + offs[side] > 0.0) {
                sign1 = 1.0;
            } else {
                sign1 = -1.0;
            }

            // probe lies two units along dir from the origin; if it falls on a different side of
            // the line from the other far corner, dir is flipped.
            probe[0] = pts[2] + 2.0 * dir[0];
            probe[1] = pts[3] + 2.0 * dir[1];

            double sign2;
            if (probe[0] * lines[side][0] + probe[1] * lines[side][1] + offs[side] > 0.0) {
                sign2 = 1.0;
            } else {
                sign2 = -1.0;
            }

            if (sign1 != sign2) {
                dir[0] = -dir[0];
                dir[1] = -dir[1];
            }

            fan[12] = pts[2] + half * dir[0];
            fan[13] = pts[3] + half * dir[1];

            // Angle 5k for k = 1 to 6 fills fan slots 6-k and 6+k around slot 6, the centre,
            // giving 13 ends ordered across the fan.
            for (int k = 1; k <= 6; k++) {
                status[0] = fanOutPoints(pts, 2, fan, 12, 5 * k, pts, 4, fan, 12 - 2 * k, fan, 12 + 2 * k);

                if (status[0] != 0) {
                    return status[0];
                }
            }

            status[0] = extractRun(img, width, height, pts, 2, fan, 13, best, 0);

            // A pick at slot 0 or 12 has no neighbour on one side to refine between, so it fails.
            if (status[0] != 0 || best[0] == 0 || best[0] == 12) {
                return 1;
            }

            int k2 = best[0] << 1;
            // traceRay from slot best-1 to slot best+1 gives the positions between the neighbours;
            // only two points leaves nothing finer to choose, so the picked ray itself is used.
            int[] ray = traceRay(fan, k2 - 2, fan, k2 + 2, status, rayLen);

            if (status[0] != 0) {
                return status[0];
            }

            if (rayLen[0] == 2) {
                // Line through the origin and the chosen end in the form first*l0 + second*l1 +
                // off = 0.
                lines[side][0] = fan[k2 + 1] - pts[3];
                lines[side][1] = pts[2] - fan[k2];
                offs[side] = pts[3] * fan[k2] - fan[k2 + 1] * pts[2];
                ray = null;
            } else {
                // search again between the two neighbouring rays
                int n = rayLen[0] << 1;
                double[] rayPoints = new double[n];

                for (int k = 0; k < n; k++) {
                    rayPoints[k] = ray[k];
                }

                ray = null;

                status[0] = extractRun(img, width, height, pts, 2, rayPoints, rayLen[0], best, 1);

                if (status[0] != 0) {
                    return status[0];
                }

                int b2 = best[0] << 1;
                lines[side][0] = rayPoints[b2 + 1] - pts[3];
                lines[side][1] = pts[2] - rayPoints[b2];
                offs[side] = pts[3] * rayPoints[b2] - rayPoints[b2 + 1] * pts[2];
            }
        }

        double denom = lines[1][0] * lines[0][1] - lines[0][0] * lines[1][1];

        if (Math.abs(denom) < 0.001) {
            return 1;
        }

        // Intersection of the two lines by Cramer's rule, stored as (first, second) at outIndex.
        out[outIndex + 1] = (lines[0][0] * offs[1] - lines[1][0] * offs[0]) / denom;
        out[outIndex + 0] = -(lines[0][1] * offs[1] - lines[1][1] * offs[0]) / denom;

        return 0;
    }

    /**
     * Writes to out a point farthest from the origin point. The best of curve's final point and
     * the reach-1 points before it, e.g. points 21 to 29 of 30 with reach 10, is compared with the
     * best of pts. pts wins only when strictly farther. Distances are squared and kept in int.
     */
    private void extractEnd(short[] out, short[] origin, int originIndex, short[] pts, int ptsIndex, int ptsCount,
                            short[] curve, int curveCount, int reach) {
        // pick the point farthest from the origin, either among the given points or near the end of the curve
        int curveBest = (curveCount - 1) << 1;
        int lastIndex = (curveCount - 1) << 1;
        int cy = curve[lastIndex + 1] - origin[originIndex + 1];
        int cx = curve[lastIndex] - origin[originIndex + 0];
        int curveDist = cy * cy + cx * cx;

        // A curve of one or two points keeps only its final point as the curve candidate.
        if (curveCount > 2) {
            int lower;
            if (curveCount >= reach) {
                lower = curveCount - reach;
            } else {
                lower = 0;
            }

            for (int k = curveCount - 2; k > lower; k--) {
                int k2 = k << 1;
                int ky = curve[k2 + 1] - origin[originIndex + 1];
                int kx = curve[k2] - origin[originIndex + 0];
                int dist = ky * ky + kx * kx;

                if (dist > curveDist) {
                    curveDist = dist;
                    curveBest = k2;
                }
            }
        }

        // With at most five points every one is considered.
        if (ptsCount <= 5) {
            int maxDist = 0;
            int maxIndex = -1;

            for (int k = 0; k < ptsCount; k++) {
                int k2 = k << 1;
                int ky = pts[ptsIndex + k2 + 1] - origin[originIndex + 1];
                int kx = pts[ptsIndex + k2] - origin[originIndex + 0];
                int dist = ky * ky + kx * kx;

                if (dist > maxDist) {
                    maxDist = dist;
                    maxIndex = k2;
                }
            }

            if (maxDist > curveDist) {
                out[0] = pts[ptsIndex + maxIndex];
                out[1] = pts[ptsIndex + maxIndex + 1];
            } else {
                out[0] = curve[curveBest];
                out[1] = curve[curveBest + 1];
            }

            return;
        }

        // walk groups of five points while their mean distance keeps growing
        int groups = ptsCount / 5;
        // Only ptsCount/5 whole groups are walked, so with 12 points the first 10 are looked at;
        // the first point's distance seeds the comparison.
        int[] dists = new int[5];
        int done = 0;
        int base = -5;
        int gx = pts[ptsIndex + 0] - origin[originIndex + 0];
        int gy = pts[ptsIndex + 1] - origin[originIndex + 1];
        int prevMean = gx * gx + gy * gy;

        while (done < groups) {
            base += 5;
            int total = 0;

            for (int k = 0; k < 5; k++) {
                int idx = (base + k) << 1;
                int px = pts[ptsIndex + idx] - origin[originIndex + 0];
                int py = pts[ptsIndex + idx + 1] - origin[originIndex + 1];
                dists[k] = px * px + py * py;
                total += dists[k];
            }

            int mean = total / 5;

            // When every group's mean grows, the farthest point of the last group is used. The
            // first group that fails to grow stops the walk: its own farthest point is used if it
            // is the first group, otherwise the previous group's.
            if (mean > prevMean) {
                prevMean = mean;

                if (++done == groups) {
                    int maxK = 0;
                    int maxDist = dists[0];

                    for (int k = 1; k < 5; k++) {
                        if (dists[k] > maxDist) {
                            maxDist = dists[k];
                            maxK = k;
                        }
                    }

                    int idx = (base + maxK) << 1;

                    if (maxDist > curveDist) {
                        out[0] = pts[ptsIndex + idx];
                        out[1] = pts[ptsIndex + idx + 1];
                    } else {
                        out[0] = curve[curveBest];
                        out[1] = curve[curveBest + 1];
                    }

                    return;
                }

                continue;
            }

            if (done == 0) {
                int maxK = 0;
                int maxDist = dists[0];

                for (int k = 1; k < 5; k++) {
                    if (dists[k] > maxDist) {
                        maxDist = dists[k];
                        maxK = k;
                    }
                }

                int idx = (base + maxK) << 1;

                if (maxDist > curveDist) {
                    out[0] = pts[ptsIndex + idx];
                    out[1] = pts[ptsIndex + idx + 1];
                } else {
                    out[0] = curve[curveBest];
                    out[1] = curve[curveBest + 1];
                }
            } else {
                // fall back to the previous group
                base -= 5;
                int idx0 = base << 1;
                // The previous group's distances are recomputed, since dists now holds the current
                // group.
                int maxK = 0;
                int px0 = pts[ptsIndex + idx0] - origin[originIndex + 0];
                int py0 = pts[ptsIndex + idx0 + 1] - origin[originIndex + 1];
                int maxDist = px0 * px0 + py0 * py0;

                for (int k = 1; k < 5; k++) {
                    int idx = (base + k) << 1;
                    int px = pts[ptsIndex + idx] - origin[originIndex + 0];
                    int py = pts[ptsIndex + idx + 1] - origin[originIndex + 1];
                    dists[k] = px * px + py * py;

                    if (dists[k] > maxDist) {
                        maxDist = dists[k];
                        maxK = k;
                    }
                }

                int idx = (base + maxK) << 1;

                if (maxDist > curveDist) {
                    out[0] = pts[ptsIndex + idx];
                    out[1] = pts[ptsIndex + idx + 1];
                } else {
                    out[0] = curve[curveBest];
                    out[1] = curve[curveBest + 1];
                }
            }

            return;
        }
    }

    /**
     * Follows the edge of img from the pixel at seeds[start..start+1], taking the step to
     * seeds[start+2..start+3] as the start direction, in pieces of segLen points from
     * traceContour. Straight pieces that keep the first piece's direction are appended to out[0].
     * The first piece that is not straight or turns too far is stored in out[1] without its first
     * point and ends the trace. Returns 0 with counts[countIndex] = points in out[0] (at least 1,
     * the seed), or 1 with out[1] null and a count of 0.
     */
    private int traceCorner(short[] img, int width, int height, int[] seeds, int start, int mode, int segLen,
                            short[][] out, int[] counts, int countIndex) {
        // follow an edge from a seed in straight segments until it bends or stops being straight
        int[] status = new int[1];
        // The loop continues only while the status is 20, the value traceContour must return for
        // its piece to be used.
        status[0] = 20;
        int[] cur = new int[4];
        int[] step = new int[2];
        int[] code = new int[1];
        double[] firstDir = new double[2];
        double[] dir = new double[2];
        int[] np = new int[1];
        boolean started = false;
        boolean closed = false;

        for (int k = 0; k < 4; k++) {
            cur[k] = seeds[start + k];
        }

        // Room for 2*max(width, height) points stored as short pairs.
        short[] path = new short[(width < height ? height : width) << 2];
        // out[1] holds the segLen-1 points of the stopping piece after its first point.
        out[1] = new short[(segLen - 1) << 1];
        path[0] = (short) seeds[start + 0];
        path[1] = (short) seeds[start + 1];
        int n = 2;

        while (status[0] == 20) {
            step[0] = cur[2] - cur[0];
            step[1] = cur[3] - cur[1];
            status[0] = directionCode(step, mode, code);

            if (status[0] != 0) {
                break;
            }

            short[] seg = ImageAlgorithms.getInstance().traceContour(null, np, cur[0], cur[1], code[0], img, width,
                    height, 0, status, segLen, mode);

            if (status[0] != 20) {
                break;
            }

            double[] segDir = new double[2];
            double[] stepVec = new double[2];
            double[] probe = new double[2];
            int len2 = segLen << 1;
            double dy = (double) seg[len2 - 1] - seg[1];
            double dx = (double) seg[len2 - 2] - seg[0];
            double len = Math.sqrt(dy * dy + dx * dx);

            if (len == 0.0) {
                break;
            }

            segDir[0] = dx / len;
            segDir[1] = dy / len;
            // Each inner point is compared with its even share of the chord and fails when its
            // squared gap exceeds both (len/3.5)² and 1; a 14-pixel chord allows 4 pixels.
            double tol = len / 3.5;
            double tol2 = tol * tol;
            int parts = segLen - 1;
            stepVec[0] = dx / parts;
            stepVec[1] = dy / parts;
            probe[0] = seg[0] + stepVec[0];
            probe[1] = seg[1] + stepVec[1];

            // the segment has to stay close to the straight line between its ends
            for (int k = 1; k < parts; k++) {
                double ey = probe[1] - seg[(k << 1) + 1];
                double ex = probe[0] - seg[k << 1];
                double e2 = ey * ey + ex * ex;

                if (e2 > tol2 && e2 > 1.0) {
                    status[0] = 1;
                    break;
                }

                probe[0] += stepVec[0];
                probe[1] += stepVec[1];
            }

            if (status[0] != 1) {
                if (!started) {
                    firstDir[0] = segDir[0];
                    firstDir[1] = segDir[1];
                    started = true;

                    for (int k = 2; k < len2; k++) {
                        path[n++] = seg[k];
                    }

                    // The next piece starts at this piece's last point, with the step back to the
                    // point before it as its direction.
                    cur[0] = seg[len2 - 2];
                    cur[1] = seg[len2 - 1];
                    cur[2] = seg[len2 - 4];
                    cur[3] = seg[len2 - 3];
                    continue;
                }

                // The comparison is with the first piece, so a slow drift over several pieces also
                // ends the side.
                dir[0] = segDir[0];
                dir[1] = segDir[1];

                // a turn of more than about 25 degrees ends the side
                if (dir[0] * firstDir[0] + dir[1] * firstDir[1] < 0.9063) {
                    for (int k = 2; k < len2; k++) {
                        out[1][k - 2] = seg[k];
                    }

                    closed = true;
                    break;
                }

                for (int k = 2; k < len2; k++) {
                    path[n++] = seg[k];
                }

                cur[0] = seg[len2 - 2];
                cur[1] = seg[len2 - 1];
                cur[2] = seg[len2 - 4];
                cur[3] = seg[len2 - 3];
                continue;
            }

            for (int k = 2; k < len2; k++) {
                out[1][k - 2] = seg[k];
            }

            closed = true;
            break;
        }

        if (closed) {
            out[0] = new short[n];

            for (int k = 0; k < n; k++) {
                out[0][k] = path[k];
            }

            counts[countIndex] = n >> 1;

            return 0;
        }

        out[1] = null;
        counts[countIndex] = 0;

        return 1;
    }

    private void findExtremes(int[] extremes, short[] labels, int width, int height, int[] bounds, int start, int label) {
        // find where the label first appears along the middle row and column, seen from each side
        int midX = bounds[start + 0] + ((bounds[start + 1] - bounds[start + 0]) >> 1);
        // midX halves the minor range in integers: bounds 10 and 25 give 17. Pixels are read at
        // major*height + minor, with bounds[start+2..start+3] giving the major range.
        extremes[13] = midX;
        // idx starts one row before bounds[start+2] and advances before each read, so the first
        // read is at the starting row.
        int idx = (bounds[start + 2] - 1) * height + midX;
        for (int y = bounds[start + 2]; y <= bounds[start + 3]; y++) {
            idx += height;

            if (labels[idx] == label) {
                extremes[12] = y;
                break;
            }
        }

        extremes[9] = midX;
        idx = (bounds[start + 3] + 1) * height + midX;
        for (int y = bounds[start + 3]; y >= bounds[start + 2]; y--) {
            idx -= height;

            if (labels[idx] == label) {
                extremes[8] = y;
                break;
            }
        }

        int midY = bounds[start + 2] + ((bounds[start + 3] - bounds[start + 2]) >> 1);
        extremes[4] = midY;
        idx = midY * height + bounds[start + 1] + 1;
        for (int x = bounds[start + 1]; x >= bounds[start + 0]; x--) {
            idx--;

            if (labels[idx] == label) {
                extremes[5] = x;
                break;
            }
        }

        extremes[0] = midY;
        idx = midY * height + bounds[start + 0] - 1;
        for (int x = bounds[start + 0]; x <= bounds[start + 1]; x++) {
            idx++;

            if (labels[idx] == label) {
                extremes[1] = x;
                break;
            }
        }

        // Each seed's neighbour is the found pixel moved one step back toward where its scan
        // began, stored after it, the order traceCorner reads as pixel then step target.
        extremes[2] = extremes[0];
        extremes[3] = extremes[1] - 1;
        extremes[6] = extremes[4];
        extremes[7] = extremes[5] + 1;
        extremes[10] = extremes[8] + 1;
        extremes[11] = extremes[9];
        extremes[14] = extremes[12] - 1;
        extremes[15] = extremes[13];
    }

}
