/**
 * Image processing algorithms on flat short[] images.
 * Covers format conversion, adaptive thresholding, connected-component labelling,
 * contour tracing, perspective warping, local-mean thresholding, region finding,
 * line fitting and binary noise cleanup.
 */
public class ImageAlgorithms {

    /**
     * Only shared state in the class: the instance handed out by getInstance. Every method below
     * works on its arguments alone and keeps nothing between calls.
     */
    private static ImageAlgorithms instance;

    /**
     * Private, so callers get an instance only through getInstance.
     */
    private ImageAlgorithms() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ImageAlgorithms getInstance() {
        if (instance == null) {
            instance = new ImageAlgorithms();
        }
        return instance;
    }

    /**
     * Convert between image formats.
     * <ul>
     *   <li>mode 0 – sum the first two of every three samples</li>
     *   <li>mode 1 – combine the red and green fields of RGB565 samples, two outputs per input</li>
     * </ul>
     * The converted samples go to a scratch buffer only.
     *
     * @return 0 on success, 5 for an unknown mode
     */
    public int convertFormat(short[] target, short[] src, int width, int height, int mode) {
        // Pixel count of the image. Mode 0 reads src in steps of three and touches index
        // 3*total-2, so src must hold at least 3*total-1 samples. Mode 1 reads exactly total
        // samples.
        int total = width * height;
        // mode 1 writes two outputs per input
        short[] dst = new short[mode == 1 ? 2 * total : total];

        // Each output is the sum of the first two samples of a triple; the third is skipped.
        // Example: triple {10, 20, 30} gives 30. The int sum is cast back to short, so sums above
        // 32767 wrap.
        if (mode == 0) {
            int srcIdx = 0;
            for (int i = 0; i < total; i++) {
                int pixel = src[srcIdx] + src[srcIdx + 1];
                dst[i] = (short) pixel;
                srcIdx += 3;
            }
            return 0;
        }

        if (mode == 1) {
            // Widening each short to long sign-extends it, so a negative sample has every bit
            // above bit 15 set before the masks below are applied.
            long[] rgb = new long[total];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = src[i];
            }

            int srcIdx = 0;
            int dstIdx = 0;
            for (int i = 0; i < total; i++) {
                // 0xF800 picks bits 11-15 and 0x07E0 picks bits 5-10. Shifting by 9 and 4 leaves
                // the 5-bit field times 4 plus the 6-bit field times 2. Example: sample -1
                // (0xFFFF) gives 124 + 126 = 250.
                long r = rgb[srcIdx] & 0xF800L;
                long g = rgb[srcIdx] & 0x07E0L;
                dst[dstIdx++] = (short) ((r >> 9) + (g >> 4));

                // The second output reads the bits above bit 20 of the widened value. For a
                // non-negative sample both fields are zero, so the output is 0. For a negative
                // one, sign extension sets them, giving -4 + 126 = 122.
                r = rgb[srcIdx] & ~0x7FFFFFFL;
                g = rgb[srcIdx] & 0x07E0_0000L;
                dst[dstIdx++] = (short) ((r >> 25) + (g >> 20));

                srcIdx++;
            }
            return 0;
        }

        // Any mode other than 0 or 1 returns 5 before any sample is read.
        return 5;
    }

    /**
     * Adaptive thresholding with a running average along a serpentine row scan.
     * Produces a binary (0/1) image.
     */
    public int thresholdAdaptive(short[] src, short[] dst, int height,
                                    int rowStride, int threshold, int spread) {
        // A threshold or spread of zero or below falls back to defaults: 15 percent, and an
        // averaging radius of one eighth of the row length. The radius must come out positive,
        // because the next lines divide by it. A row shorter than 8 with no spread gives 0 and
        // throws ArithmeticException.
        int pct = threshold > 0 ? threshold : 15;
        int radius = spread > 0 ? spread : rowStride >> 3;

        int coeffNum = 1 << 9;                       // 512
        // Scale factor in 9-bit fixed point. It turns the running sum, which settles near radius
        // times the local mean, into (100 - pct) percent of that mean. Example: pct 15, radius 80
        // gives 512*85/8000 = 5 after truncation, so the cutoff is avg*5/512, about 0.78 of the
        // mean rather than 0.85.
        int coeffDen = coeffNum * (100 - pct) / (100 * radius);
        // The running sum settles at radius times the mean pixel value. Seeding it with 127*radius
        // starts the scan as if earlier pixels had averaged 127.
        int accum = 127 * radius;
        // Per-pixel decay of 1 - 1/radius in 9-bit fixed point. Example: radius 80 gives 512 - 6 =
        // 506.
        int decay = coeffNum - coeffNum / radius;

        // One slot per column holds the running sum from the row above at that column. Averaging
        // with it brings in vertical context. Seeding it with accum makes the first row average
        // against the same start value.
        int[] trail = new int[rowStride];
        for (int i = 0; i < trail.length; i++) {
            trail[i] = accum;
        }

        short[] scan = new short[rowStride];
        int srcBase = 0;
        int dstBase = 0;

        // srcBase counts rows read and dstBase is the output offset of the current row. Rows
        // alternate direction, so accum carries on without a jump from the end of one row to the
        // start of the next.
        while (srcBase < height) {
            // Left-to-right pass
            for (int x = 0; x < rowStride; x++) {
                scan[x] = src[srcBase * rowStride + x];
            }
            int scanIdx = 0;
            for (int x = 0; x < rowStride; x++) {
                int outIdx = dstBase + x;
                short px = scan[scanIdx++];
                // Decays the sum by the fixed-point factor, then adds the current pixel.
                accum = (accum * decay >> 9) + px;
                int avg = (accum + trail[x]) >> 1;
                trail[x] = accum;
                // Output is 0 when the pixel is darker than the scaled local mean, and 1
                // otherwise.
                dst[outIdx] = (px < (avg * coeffDen >> 9)) ? (short) 0 : (short) 1;
            }
            srcBase++;
            dstBase += rowStride;
            // Stops after the left-to-right pass when the image has an odd number of rows.
            if (srcBase == height) {
                break;
            }

            // Right-to-left pass
            scan = new short[rowStride];
            for (int x = 0; x < rowStride; x++) {
                scan[x] = src[srcBase * rowStride + x];
            }
            // Reads the next row from its right end. That is where the previous pass finished, so
            // accum continues across the turn.
            scanIdx = rowStride - 1;
            for (int x = rowStride - 1; x >= 0; x--) {
                int outIdx = dstBase + x;
                short px = scan[scanIdx--];
                accum = (accum * decay >> 9) + px;
                int avg = (accum + trail[x]) >> 1;
                trail[x] = accum;
                dst[outIdx] = (px < (avg * coeffDen >> 9)) ? (short) 0 : (short) 1;
            }
            srcBase++;
            dstBase += rowStride;
        }
        return 0;
    }

    /**
     * Label connected regions of zero-valued pixels by contour tracing, using a
     * 1-pixel padded work buffer. Labels are written into {@code dst}.
     *
     * @return the number of labels
     */
    public int labelComponents(short[] src, int rows, int cols, short[] dst) {
        // Also the highest label handed out. Labels run 1..numLabels in the order their outer
        // boundary is first met in a raster scan.
        int numLabels = 0;

        // The one-cell border of background around the image lets traceBoundary read all four
        // neighbours of any image cell without a bounds check.
        int paddedRows = rows + 2;
        int paddedWidth = cols + 2;

        // inv holds 1 where src is 0, and 0 elsewhere and in the border, so the zero-valued pixels
        // of a 0/1 input become the foreground traced below.
        short[] inv = new short[paddedRows * paddedWidth];
        short[] labels = new short[paddedRows * paddedWidth];

        // Starts one row and one column before the data, so the first += cols and x = 1 land on
        // src[0]. writeIdx likewise steps to padded row 1.
        int readIdx = -cols - 1;
        int writeIdx = 0;
        for (int y = 1; y <= rows; y++) {
            readIdx += cols;
            writeIdx += paddedWidth;
            for (int x = 1; x <= cols; x++) {
                inv[writeIdx + x] = (short) (1 - src[readIdx + x]);
            }
        }

        // current carries the label of the foreground run being crossed in this row. It is reset
        // to 0 at every row start and whenever the run ends.
        int base = 0;
        for (int y = 1; y <= rows; y++) {
            base += paddedWidth;
            int idx = base;
            int current = 0;
            for (int x = 1; x <= cols; x++) {
                idx++;
                // A foreground cell reached with no run open either already carries a label,
                // written by an earlier trace, or is the first cell seen of a new region's outer
                // boundary. In that case a new label is made and the boundary is traced with
                // search direction 0.
                if (inv[idx] == 1) {
                    if (current != 0) {
                        labels[idx] = (short) current;
                    } else {
                        current = labels[idx];
                        if (current == 0) {
                            numLabels++;
                            current = numLabels;
                            traceBoundary(y, x, (short) current, 0, inv, labels, paddedWidth);
                            labels[idx] = (short) current;
                        }
                    }
                } else if (current != 0) {
                    // A background cell that ends a run and was never marked -1 by a trace lies on
                    // a boundary that has not been followed yet, such as a hole. That boundary is
                    // traced from the last foreground cell with search direction 1.
                    if (labels[idx] == 0) {
                        traceBoundary(y, x - 1, (short) current, 1, inv, labels, paddedWidth);
                    }
                    current = 0;
                }
            }
        }

        // Strips the padding and drops the -1 marks, leaving labels on a zero background in dst.
        copyLabelsToImage(dst, paddedWidth, paddedRows, labels);
        return numLabels;
    }

    /**
     * Follow the boundary of a region starting at the given cell, writing
     * {@code label} on boundary cells and -1 on visited background cells.
     */
    public void traceBoundary(int startRow, int startCol, short label, int winding,
                              short[] image, short[] labels, int stride) {
        // atStart is set when the walk reaches the start cell again. running ends the loop once
        // the move after that repeats the first move.
        boolean atStart = false;
        boolean running = true;

        // turn[d] equals (d + 3) % 4. It backs the search up one direction before each step so the
        // walk keeps hugging the region.
        int[] turn = {3, 0, 1, 2};
        // Neighbour offsets as (row, col): 0 right, 1 down, 2 left, 3 up. Adding 1 to a direction
        // rotates the search clockwise on screen, since rows grow downward.
        int[][] neigh = {
            {0, 1},
            {1, 0},
            {0, -1},
            {-1, 0}
        };

        int row = startRow;
        int col = startCol;
        int dir = winding;

        // Walk until we hit a foreground neighbour
        for (int t = 0; t < 4; t++) {
            int r = row + neigh[dir][0];
            int c = col + neigh[dir][1];
            int idx = r * stride + c;
            if (image[idx] != 0) {
                row = r;
                col = c;
                break;
            }
            labels[idx] = (short) -1;
            dir = (dir + 1) % 4;
        }

        // No foreground neighbour was found, so the start is a single isolated cell and nothing
        // more is traced.
        if (col == startCol && row == startRow) {
            return;
        }

        int secondCol = col;
        int secondRow = row;

        // Stop once the start cell is followed again by the second cell
        while (running) {
            int idx = row * stride + col;
            dir = turn[dir];
            // Labels the cell being left. The start cell itself is labelled by the caller after
            // this method returns.
            labels[idx] = label;

            for (int t = 0; t < 4; t++) {
                int r = row + neigh[dir][0];
                int c = col + neigh[dir][1];
                int cellIdx = r * stride + c;
                if (image[cellIdx] != 0) {
                    row = r;
                    col = c;
                    break;
                }
                labels[cellIdx] = (short) -1;
                dir = (dir + 1) % 4;
            }

            if (col == startCol && row == startRow) {
                atStart = true;
            } else if (atStart) {
                if (col == secondCol && row == secondRow) {
                    running = false;
                } else {
                    atStart = false;
                }
            }
        }
    }

    /**
     * Copies the interior of the padded label buffer into dst, which is width*height and unpadded.
     * Positive labels are kept; 0 and the -1 trace marks both become 0. It always returns 0, and
     * labelComponents ignores that value.
     */
    private int copyLabelsToImage(short[] dst, int paddedWidth, int paddedRows, short[] labels) {
        int p = paddedWidth;
        int width = paddedWidth - 2;
        int height = paddedRows - 2;
        // Starts one row before dst so the first += width gives row 0. dstIdx starts one before
        // the row, because it is incremented before each write.
        int idx = -width;
        int srcIdx = 0;

        for (int y = 1; y <= height; y++) {
            idx += width;
            srcIdx += p;
            int dstIdx = idx - 1;
            for (int x = 1; x <= width; x++) {
                int s = srcIdx + x;
                dstIdx += 1;
                short v = labels[s];
                if (v > 0) {
                    dst[dstIdx] = v;
                } else {
                    dst[dstIdx] = 0;
                }
            }
        }
        return 0;
    }

    /**
     * Contour tracing over the cells of {@code image} that equal {@code label}.
     * Status codes: 0 traced, 1 failed, 2 allocation failure, 20 stopped at {@code maxLen} points.
     *
     * @return the traced contour as a short[] of row/col pairs, or {@code fallback} when tracing fails.
     */
    public short[] traceContour(short[] fallback, int[] outLen, int startRowIdx, int startColIdx,
                                int startDir, short[] image, int totalRows, int stride, int label,
                                int[] status, int maxLen, int orientationCode) {
        // first records that the walk has just come back to the seed cell. go ends the main loop.
        int dir = startDir;
        boolean first = false;
        boolean go = true;
        int row = startRowIdx;
        int col = startColIdx;

        int[][] neigh = new int[4][2];
        // Code 0 searches right, down, left, up. Any other code swaps left and right, so the same
        // direction arithmetic turns the other way round the region.
        if (orientationCode == 0) {
            neigh[0][0] = 0; neigh[0][1] = 1;
            neigh[1][0] = 1; neigh[1][1] = 0;
            neigh[2][0] = 0; neigh[2][1] = -1;
            neigh[3][0] = -1; neigh[3][1] = 0;
        } else {
            neigh[0][0] = 0; neigh[0][1] = -1;
            neigh[1][0] = 1; neigh[1][1] = 0;
            neigh[2][0] = 0; neigh[2][1] = 1;
            neigh[3][0] = -1; neigh[3][1] = 0;
        }

        outLen[0] = 0;

        // With a limit, there is room for maxLen + 2 points, enough for the two points placed
        // before the loop plus the check below. Without one, there is one point per image cell,
        // sized as totalRows*stride.
        short[] dst = maxLen > 0
                ? new short[(maxLen + 2) * 2]
                : new short[totalRows * stride * 2];

        // Place the seed pixel
        dst[0] = (short) row;
        dst[1] = (short) col;
        outLen[0]++;
        int idx = 2;

        // Take first step
        for (int t = 0; t < 4; t++) {
            int r = row + neigh[dir][0];
            int c = col + neigh[dir][1];
            int p = r * stride + c;
            if (image[p] == label) {
                row = r;
                col = c;
                break;
            }
            dir = (dir + 1) % 4;
        }

        // The seed has no 4-neighbour with this label, so no contour exists. The method returns
        // status 1 and the fallback array.
        if (col == startColIdx && row == startRowIdx) {
            status[0] = 1;
            return fallback;
        }

        dst[idx] = (short) row;
        dst[idx + 1] = (short) col;
        outLen[0]++;
        idx += 2;

        int seedC = col;
        int seedR = row;
        // Counts the seed and the first step. It rises with each point appended in the loop and
        // matches outLen[0] until the final adjustment.
        int pointsAdded = 2;

        while (go) {
            // Backs up one direction before searching, as traceBoundary does with its turn table,
            // so the walk keeps to the region edge.
            dir = (dir + 3) % 4;
            for (int t = 0; t < 4; t++) {
                int r = row + neigh[dir][0];
                int c = col + neigh[dir][1];
                int p = r * stride + c;
                if (image[p] == label) {
                    row = r;
                    col = c;
                    break;
                }
                dir = (dir + 1) % 4;
            }

            dst[idx] = (short) row;
            dst[idx + 1] = (short) col;
            outLen[0]++;
            idx += 2;
            pointsAdded++;

            if (maxLen > 0) {
                // Hitting the limit exactly returns the first maxLen points with status 20.
                // Example: maxLen 5 returns ten shorts after three loop steps.
                if (pointsAdded == maxLen) {
                    status[0] = 20;
                    short[] truncated = new short[maxLen * 2];
                    for (int i = 0; i < truncated.length; i++) {
                        truncated[i] = dst[i];
                    }
                    return truncated;
                }
                // This can only happen when maxLen is 1 or 2, since pointsAdded is already 3 at
                // the first check.
                if (pointsAdded > maxLen) {
                    status[0] = 1;
                    return fallback;
                }
            }

            // Same stop rule as traceBoundary: the seed followed by the same second cell. Those
            // last two appended points repeat the first two, so they are removed from the count.
            if (col == startColIdx && row == startRowIdx) {
                first = true;
            } else if (first) {
                if (col == seedC && row == seedR) {
                    go = false;
                    outLen[0] -= 2;
                } else {
                    first = false;
                }
            }
        }

        // Copies the first outLen[0] pairs into an exactly sized array and returns status 0.
        short[] result = new short[outLen[0] * 2];
        if (result == null) {
            status[0] = 2;
        } else {
            for (int i = 0; i < result.length; i++) {
                result[i] = dst[i];
            }
            status[0] = 0;
        }
        return result;
    }

    /**
     * Compute the perspective mapping coefficients from 4 corner points
     * (x values in 0..3, y values in 4..7).
     */
    public void computeHomography(double[] srcPts, double[] dstPts) {
        // Corners are taken in order (0,0), (1,0), (1,1), (0,1) of the unit square. The sums c and
        // f are zero when the four points form a parallelogram.
        double a2 = srcPts[1] - srcPts[2];
        double b2 = srcPts[3] - srcPts[2];
        double c = srcPts[0] - srcPts[1] + srcPts[2] - srcPts[3];
        double d2 = srcPts[5] - srcPts[6];
        double e2 = srcPts[7] - srcPts[6];
        double f = srcPts[4] - srcPts[5] + srcPts[6] - srcPts[7];

        // Solves for the two projective terms by Cramer's rule. They are zero for a parallelogram,
        // and the denominator is zero when the points are degenerate. Example: x = {0,10,10,0}, y
        // = {0,0,5,5} gives denominator -50 and both terms 0.
        dstPts[6] = (c * e2 - f * b2) / (a2 * e2 - b2 * d2);
        dstPts[7] = (f * a2 - c * d2) / (a2 * e2 - b2 * d2);
        // dstPts[0..2] and [3..5] are the numerator coefficients of ox = (h0*u + h1*v + h2) /
        // (h6*u + h7*v + 1) and the matching oy. Continuing the example: h0 = 10, h1 = 0, h2 = 0,
        // h3 = 0, h4 = 5, h5 = 0, so ox = 10u and oy = 5v.
        dstPts[0] = srcPts[1] - srcPts[0] + dstPts[6] * srcPts[1];
        dstPts[1] = srcPts[3] - srcPts[0] + dstPts[7] * srcPts[3];
        dstPts[2] = srcPts[0];
        dstPts[3] = srcPts[5] - srcPts[4] + dstPts[6] * srcPts[5];
        dstPts[4] = srcPts[7] - srcPts[4] + dstPts[7] * srcPts[7];
        dstPts[5] = srcPts[4];
    }

    /**
     * invModel is {minX, maxX, minY, maxY} of the output window. x and y are divided by srcCols-1
     * and srcRows-1 to get u and v in the unit square of computeHomography. It returns 1 when a
     * sampled position falls outside the image, and 0 otherwise.
     */
    private int isOutOfBounds(int[] invModel, int srcCols, int srcRows,
                              double[] homography, int dstRows, int dstCols) {
        double[] a = new double[8];
        double[] b = new double[8];
        int cm1 = srcCols - 1;
        int rm1 = srcRows - 1;

        for (int i = 0; i < 8; i++) {
            a[i] = homography[i] / cm1;
            b[i] = homography[i] / rm1;
        }

        // Only the corners of the requested window are checked
        for (int y = invModel[2]; y <= invModel[3]; y += Math.max(invModel[3] - invModel[2], 1)) {
            double d = b[1] * y;
            double e = b[4] * y;
            double f = b[7] * y;
            for (int x = invModel[0]; x <= invModel[1]; x += Math.max(invModel[1] - invModel[0], 1)) {
                double g = f + a[6] * x + 1.0;
                double ox = (d + a[0] * x + homography[2]) / g;
                double oy = (e + a[3] * x + homography[5]) / g;
                // Tests both the mapped point and the point one step right and down. Bilinear
                // sampling also reads the pixels at col + 1 and row + 1.
                boolean out1 = (ox < 0.0) || (ox > dstCols - 1) || (oy < 0.0) || (oy > dstRows - 1);
                boolean out2 = (ox + 1.0 < 0.0) || (ox + 1.0 > dstCols - 1)
                        || (oy + 1.0 < 0.0) || (oy + 1.0 > dstRows - 1);
                if (out1 || out2) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Inverse-perspective warp with bilinear interpolation, in 22-bit fixed point.
     */
    public int warpBilinear(int[] invModel, int srcCols, int srcRows,
                            double[] homography,
                            short[] srcImg, int dstRows, int dstCols, short[] dstImg) {
        // Caller must already have coefficients from computeHomography. The method returns 1 from
        // the bounds check before writing anything, and 0 after filling dstImg row by row, sbX
        // values per row, for the whole window.
        int cm1 = srcCols - 1;
        int rm1 = srcRows - 1;
        // 4194304 is 2^22, so the coefficients are stored in 22-bit fixed point; long keeps
        // values above about 512 from overflowing.
        long scaledWinH = (long) (homography[2] * 4194304.0);
        long scaledWinV = (long) (homography[5] * 4194304.0);
        int maxX = invModel[1];
        int maxY = invModel[3];
        // Window width in pixels, and the length of the per-column lookup arrays.
        int sbX = invModel[1] - invModel[0] + 1;
        int dstIdx = 0;

        int err = isOutOfBounds(invModel, srcCols, srcRows, homography, dstRows, dstCols);
        if (err != 0) {
            return err;
        }

        // For window column minX + k, buffX[k] and buffY[k] hold the x parts of the two
        // numerators, built by repeated addition of the per-column step.
        long[] iMapX = new long[sbX];
        long[] iMapY = new long[sbX];
        long[] buffX = iMapX;
        long[] buffY = iMapY;

        // Per-column (/cm1) and per-row (/rm1) steps of numerators and denominator, truncated to
        // integers in 22-bit fixed point.
        long hI11 = (long) (homography[0] * 4194304.0 / cm1);
        long hI12 = (long) (homography[3] * 4194304.0 / cm1);
        long hI13 = (long) (homography[6] * 4194304.0 / cm1);
        long hI21 = (long) (homography[1] * 4194304.0 / rm1);
        long hI22 = (long) (homography[4] * 4194304.0 / rm1);
        long hI23 = (long) (homography[7] * 4194304.0 / rm1);

        // Pre-compute x accumulators for the first row
        buffX[0] = hI11 * invModel[0];
        buffY[0] = hI12 * invModel[0];
        int k = 0;
        for (int i = invModel[0] + 1; i <= maxX; i++) {
            k++;
            buffX[k] = buffX[k - 1] + hI11;
            buffY[k] = buffY[k - 1] + hI12;
        }

        // Initial y-row accumulators
        long cumX = hI21 * (invModel[2] - 1);
        long cumY = hI22 * (invModel[2] - 1);
        long cumD = hI23 * (invModel[2] - 1);

        for (int j = invModel[2]; j <= maxY; j++) {
            cumX += hI21;
            cumY += hI22;
            cumD += hI23;

            long startI = cumX + scaledWinH;
            long startJ = cumY + scaledWinV;
            // The constant 1 of the denominator in the same fixed-point scale.
            long endK = cumD + 4194304;

            long denom = endK + hI13 * (invModel[0] - 1);
            for (int i = invModel[0], q = 0; i <= maxX; i++, q++) {
                denom += hI13;
                // Numerator and denominator share the 2^22 scale, which cancels. u and v come out
                // as plain sample coordinates, and truncation splits them into integer and
                // fractional parts.
                double u = (startI + buffX[q]) / (double) denom;
                int col = (int) u;
                double v = (startJ + buffY[q]) / (double) denom;
                int row = (int) v;

                // srcImg is indexed with dstCols as its row stride, matching the limits
                // isOutOfBounds checks.
                int topLeft = row * dstCols + col;
                int topRght = topLeft + 1;
                int botLeft = topLeft + dstCols;
                int botRght = topLeft + dstCols + 1;

                short outPix = 0;
                // Fractions are in 1/1024 steps, so the four weights sum to 1024*1024 = 1048576.
                // That is the divisor below. Example: u = 3.25, v = 7.0 gives fracCol 256, fracRow
                // 0, and a result of 0.75 of topLeft plus 0.25 of topRght.
                int fracCol = (int) ((u - col) * 1024.0);
                int fracRow = (int) ((v - row) * 1024.0);
                int icol = 1024 - fracCol;
                int irow = 1024 - fracRow;

                outPix = (short) (
                        (icol * irow * srcImg[topLeft] +
                         fracCol * irow * srcImg[topRght] +
                         icol * fracRow * srcImg[botLeft] +
                         fracCol * fracRow * srcImg[botRght]) / 1048576
                );

                dstImg[dstIdx++] = outPix;
            }
        }

        return 0;
    }

    /**
     * Inverse-perspective warp with nearest-neighbour sampling.
     */
    public int warpNearest(int[] invModel, int srcCols, int srcRows,
                           double[] homography,
                           short[] srcImg, int dstRows, int dstCols, short[] dstImg) {
        // Same mapping as the bounds check, evaluated in double for every pixel, with no
        // fixed-point accumulation.
        double[] a = new double[8];
        double[] b = new double[8];
        int maxX = invModel[1];
        int maxY = invModel[3];

        int err = isOutOfBounds(invModel, srcCols, srcRows, homography, dstRows, dstCols);
        if (err != 0) {
            return err;
        }

        int cm1 = srcCols - 1;
        int rm1 = srcRows - 1;

        for (int i = 0; i < 8; i++) {
            a[i] = homography[i] / cm1;
            b[i] = homography[i] / rm1;
        }

        int dstIdx = 0;
        for (int j = invModel[2]; j <= maxY; j++) {
            double d = b[1] * j;
            double e = b[4] * j;
            double f = b[7] * j;
            for (int i = invModel[0]; i <= maxX; i++) {
                double g = a[6] * i + f + 1.0;
                double ox = (a[0] * i + d + homography[2]) / g;
                double oy = (a[3] * i + e + homography[5]) / g;
                // Adding 0.5 before truncating rounds to the nearest sample for non-negative
                // coordinates. srcImg is indexed with dstCols as its row stride.
                dstImg[dstIdx] = srcImg[(int) (oy + 0.5) * dstCols + (int) (ox + 0.5)];
                dstIdx++;
            }
        }
        return 0;
    }

    /**
     * Local-mean threshold pass: clears mask pixels that are darker than the
     * mean of their sampled neighbourhood.
     *
     * @return 0 on success, 1 for an unknown mask type
     */
    public int smoothImage(short[] src, short[] dst, short[] mask,
                           int rowStride, int colStride, int maskType, int variance) {
        // Scratch for the 16 sample positions of mask type 3.
        int[][] idx = new int[4][4];
        int area = rowStride * colStride;

        // Pre-fill the mask with 1 (background keep)
        for (int i = 0; i < area; i++) {
            mask[i] = 1;
        }

        // A border as wide as maskType is skipped: one, two or three pixels, matching how far each
        // sampling pattern reaches. rowStride counts rows and colStride is the row length.
        int startOuter = maskType;
        int endOuter = rowStride - maskType;
        int startInner = maskType;
        int endInner = colStride - maskType;

        int p;
        int up, dn;

        if (maskType == 1) {
            // 8-neighbour average
            p = (startOuter - 1) * colStride;
            for (int r = startOuter; r < endOuter; r++) {
                p += colStride;
                up = p - colStride;
                dn = p + colStride;
                for (int c = startInner; c < endInner; c++) {
                    int s0 = up + c - 1, s1 = up + c, s2 = up + c + 1;
                    int s3 = p + c - 1,  s4 = p + c, s5 = p + c + 1;
                    int s6 = dn + c - 1, s7 = dn + c, s8 = dn + c + 1;

                    // Mean of the eight 3x3 neighbours, excluding the centre; the shift by 3
                    // divides by 8. A pixel strictly below it is cleared.
                    int avg = (src[s0] + src[s1] + src[s2] + src[s3] +
                               src[s5] + src[s6] + src[s7] + src[s8]) >> 3;
                    short thresh = (short) avg;
                    if (src[s4] < thresh) {
                        mask[s4] = 0;
                    }
                }
            }

        } else if (maskType == 2) {
            // Sparse 8-sample average; with a previous mask, flat areas keep its value
            int o1 = -(colStride << 1), o2 = -colStride - 1, o3 = -colStride + 1;
            p = (startOuter - 1) * colStride;

            for (int r = startOuter; r < endOuter; r++) {
                int idx1 = 0;
                p += colStride;
                for (int c = startInner; c < endInner; c++) {
                    idx1 = p + c;
                    int idx2 = idx1 + o1;
                    int idx3 = idx1 + o2;
                    int idx4 = idx1 + o3;
                    int idx5 = idx1 - 2;
                    int idx6 = idx1 + 2;
                    int idx7 = idx1 - o3;
                    int idx8 = idx1 - o2;
                    int idx9 = idx1 - o1;

                    int avg = (src[idx2] + src[idx3] + src[idx4] + src[idx5] +
                               src[idx6] + src[idx7] + src[idx8] + src[idx9]) >> 3;
                    short thresh = (short) avg;

                    // With a previous mask in dst, the mean absolute deviation of the samples
                    // decides the case. Above variance the pixel is thresholded. At or below it,
                    // the previous mask value is copied, so flat areas keep their earlier result.
                    if (dst != null) {
                        int sAvg = (Math.abs(src[idx2] - avg) + Math.abs(src[idx3] - avg) +
                                    Math.abs(src[idx4] - avg) + Math.abs(src[idx5] - avg) +
                                    Math.abs(src[idx6] - avg) + Math.abs(src[idx7] - avg) +
                                    Math.abs(src[idx8] - avg) + Math.abs(src[idx9] - avg)) >> 3;
                        if (sAvg > variance) {
                            if (src[idx1] < thresh) {
                                mask[idx1] = 0;
                            }
                        } else {
                            mask[idx1] = dst[idx1];
                        }
                    } else {
                        // For integers, src - 1 < thresh means src <= thresh. This path also
                        // clears pixels equal to the mean. Example: mean 100, pixel 100 is cleared
                        // here but kept by the strict test above.
                        if (src[idx1] - 1 < thresh) {
                            mask[idx1] = 0;
                        }
                    }
                }
            }

        } else if (maskType == 3) {
            // 16-sample sparse average over a 7x7 window
            p = (startOuter - 1) * colStride;
            for (int r = startOuter; r < endOuter; r++) {
                p += colStride;
                up = p - colStride;
                // up2 and dn2 are three rows above and below. Samples sit on rows -3, -1, +1, +3
                // and columns -3, -1, +1, +3 around the centre, and the shift by 4 divides by 16.
                int up2 = up - (colStride << 1);
                dn = p + colStride;
                int dn2 = dn + (colStride << 1);
                for (int c = startInner; c < endInner; c++) {
                    int base = p + c;

                    idx[0][0] = up2 + c - 3;
                    idx[0][1] = idx[0][0] + 2;
                    idx[0][2] = idx[0][1] + 2;
                    idx[0][3] = idx[0][2] + 2;

                    idx[1][0] = up + c - 3;
                    idx[1][1] = idx[1][0] + 2;
                    idx[1][2] = idx[1][1] + 2;
                    idx[1][3] = idx[1][2] + 2;

                    idx[2][0] = dn + c - 3;
                    idx[2][1] = idx[2][0] + 2;
                    idx[2][2] = idx[2][1] + 2;
                    idx[2][3] = idx[2][2] + 2;

                    idx[3][0] = dn2 + c - 3;
                    idx[3][1] = idx[3][0] + 2;
                    idx[3][2] = idx[3][1] + 2;
                    idx[3][3] = idx[3][2] + 2;

                    int avg = (src[idx[0][0]] + src[idx[0][1]] + src[idx[0][2]] + src[idx[0][3]] +
                               src[idx[1][0]] + src[idx[1][1]] + src[idx[1][2]] + src[idx[1][3]] +
                               src[idx[2][0]] + src[idx[2][1]] + src[idx[2][2]] + src[idx[2][3]] +
                               src[idx[3][0]] + src[idx[3][1]] + src[idx[3][2]] + src[idx[3][3]]) >> 4;
                    short thresh = (short) avg;
                    if (src[base] < thresh) {
                        mask[base] = 0;
                    }
                }
            }
        } else {
            return 1;
        }

        return 0;
    }

    /**
     * Locate connected blobs that look like candidate regions.
     * Region bounds go to {@code resultArray.first} as minCol, maxCol, minRow, maxRow
     * and their labels to {@code resultArray.second}.
     */
    public IndexPair findRegions(short[] src, short[] dst, int rowStride, int colStride,
                                 int[] outResults, IndexPair resultArray, int[] errFlag) {
        // Limits on the bounding box area: 2 to 90 percent of the image. Example: 100x100 gives
        // 200 and 9000. minSide is a pixel count for erasing specks; minBlob is the shortest
        // accepted box side.
        int area = rowStride * colStride;
        int minArea = area / 50;
        int maxArea = (int) (area * 0.9);
        int minSide = 5;
        int minBlob = 20;

        // Labels the zero-valued pixels of src into dst, so the regions found are zero-valued
        // blobs.
        int numRegions = labelComponents(src, rowStride, colStride, dst);

        if (numRegions < 1) {
            errFlag[0] = 1;
            return resultArray;
        }

        int[] blobSize = new int[numRegions];
        int[] regBound = new int[4 * numRegions];

        for (int i = 0; i < numRegions; i++) {
            int idx0 = i << 2;
            // Sentinels that the first pixel of each label replaces. This assumes the image is
            // under 100000 pixels wide and tall.
            regBound[idx0 + 0] = 100_000;          // minCol
            regBound[idx0 + 1] = -1;                // maxCol
            regBound[idx0 + 2] = 100_000;          // minRow
            regBound[idx0 + 3] = -1;                // maxRow
        }

        int p = -colStride;
        for (int r = 0; r < rowStride; r++) {
            p += colStride;
            for (int c = 0; c < colStride; c++) {
                int idx0 = p + c;
                // lab and base are negative for background pixels but are used only inside the
                // nonzero check.
                int lab = dst[idx0] - 1;
                int base = lab << 2;

                if (dst[idx0] != 0) {
                    blobSize[dst[idx0] - 1]++;

                    if (regBound[base + 0] > c) regBound[base + 0] = c;
                    if (regBound[base + 1] < c) regBound[base + 1] = c;
                    if (regBound[base + 2] > r) regBound[base + 2] = r;
                    if (regBound[base + 3] < r) regBound[base + 3] = r;
                }
            }
        }

        // Erase tiny blobs from the source image
        p = -colStride;
        for (int r = 0; r < rowStride; r++) {
            p += colStride;
            for (int c = 0; c < colStride; c++) {
                int idx0 = p + c;
                // A blob of 5 pixels or fewer is set to 1 in src, turning it into background for
                // later passes. Its labels in dst stay as they are.
                if (dst[idx0] != 0 && blobSize[dst[idx0] - 1] <= minSide) {
                    src[idx0] = 1;
                }
            }
        }

        short[] outReg = new short[numRegions];
        int numOut = 0;

        for (int i = 0; i < numRegions; i++) {
            double ratioClamp = 0.35;
            int base = 4 * i;
            int maxCol = colStride - 3;
            int maxRow = rowStride - 3;

            // Despite their names, these four hold minCol, maxCol, minRow and maxRow of the
            // region.
            int copyLen = regBound[base + 0];
            int maxLen = regBound[base + 1];
            int copyFrm = regBound[base + 2];
            int maxLenA = regBound[base + 3];

            int len = maxLen - copyLen + 1;
            int lenLine = maxLenA - copyFrm + 1;

            // Aspect ratio, always <= 1
            double ratio = len > lenLine
                    ? (double) lenLine / len
                    : (double) len / lenLine;

            // Area of the bounding box, not the blob's pixel count.
            int regLen = len * lenLine;

            if ((regLen < minArea) || (regLen > maxArea) ||
                (len < minBlob) || (lenLine < minBlob) ||
                (ratio < ratioClamp)) {
                outReg[i] = 0;
                continue;
            }

            // Reject regions touching the image border
            if ((copyLen <= 2) || (maxLen >= maxCol) ||
                (copyFrm <= 2) || (maxLenA >= maxRow)) {
                outReg[i] = 0;
                continue;
            }

            outReg[i] = 1;
            numOut++;
        }

        // When nothing passes, resultArray keeps its previous contents, outResults is not written,
        // and errFlag is 1.
        if (numOut == 0) {
            errFlag[0] = 1;
            return resultArray;
        }

        outResults[0] = numOut;

        resultArray.first = new int[4 * numOut];
        resultArray.second = new int[numOut];

        // Kept regions are packed in label order. second holds each region's label, the value its
        // pixels carry in dst.
        int o = 0;
        for (int i = 0; i < numRegions; i++) {
            int idx0 = i << 2;
            int base = o << 2;
            if (outReg[i] == 1) {
                resultArray.first[base + 0] = regBound[idx0 + 0];
                resultArray.first[base + 1] = regBound[idx0 + 1];
                resultArray.first[base + 2] = regBound[idx0 + 2];
                resultArray.first[base + 3] = regBound[idx0 + 3];
                resultArray.second[o++] = i + 1;
            }
        }

        errFlag[0] = 0;
        return resultArray;
    }

    /**
     * Fit a line through {@code len} (row, col) point pairs; writes the line's
     * normal coefficients into {@code cov} and its offset into {@code princ}.
     */
    public int computeOrientation(short[] dataDst, int off, int len,
                                  double[] cov, int centrOff,
                                  double[] princ, int coeffOff) {
        // Points are (row, col) pairs: col is x, row is y. A len of 0 returns 1 before any
        // division by len.
        double sumX = 0.0;
        double sumY = 0.0;
        double sumMxy = 0.0;
        double sumMx2 = 0.0;
        double sumMy2 = 0.0;

        if (len == 0) {
            return 1;
        }

        int p = 0;
        for (int i = 0; i < len; i++) {
            sumX += dataDst[off + p + 1];
            sumY += dataDst[off + p];
            p += 2;
        }

        // Centroid, then central second moments: covariance and the two variances.
        double cx = sumX / len;
        double cy = sumY / len;

        p = 0;
        for (int i = 0; i < len; i++) {
            double dx = dataDst[off + p + 1] - cx;
            double dy = dataDst[off + p] - cy;
            sumMxy += dx * dy;
            sumMx2 += dx * dx;
            sumMy2 += dy * dy;
            p += 2;
        }

        double covXY = sumMxy / len;
        double varX = sumMx2 / len;
        double varY = sumMy2 / len;

        // Writes a line through the centroid as cov[centrOff]*row + cov[centrOff+1]*col +
        // princ[coeffOff] = 0. It regresses row on col when x spreads more, and col on row
        // otherwise; ties take the second form. Example: (0,0), (1,2), (2,4) gives 8/3, -4/3 and
        // 0, which is col = 2*row.
        if (varX > varY) {
            cov[centrOff + 0] = varX;
            cov[centrOff + 1] = -covXY;
            princ[coeffOff + 0] = covXY * cx - varX * cy;
        } else {
            cov[centrOff + 0] = -covXY;
            cov[centrOff + 1] = varY;
            princ[coeffOff + 0] = covXY * cy - varY * cx;
        }

        return 0;
    }

    /**
     * Binary noise cleanup on a flat array: sets pixels with at least 7 set
     * neighbours and clears pixels with at most 1.
     */
    public int applyCellularRule(short[] ptr, int rowStride, int colStride) {
        // A null array returns 1 and nothing is changed.
        if (ptr == null) {
            return 1;
        }

        int rowMinus1 = rowStride - 1;
        int colMinus1 = colStride - 1;
        int colPlus1 = colStride + 1;

        // Visits interior pixels only, in place and in raster order. Neighbours above and to the
        // left have already been updated when a pixel is tested. Values are taken as 0 or 1.
        int p = 0;
        for (int r = 1; r < rowMinus1; r++) {
            p += colStride;
            for (int c = 1; c < colMinus1; c++) {
                int idx0 = p + c;
                int s0 = ptr[idx0 - colPlus1];
                int s1 = ptr[idx0 - colStride];
                // idx0 - colMinus1 is the upper-right neighbour and idx0 + colMinus1 the
                // lower-left.
                int s2 = ptr[idx0 - colMinus1];
                int s3 = ptr[idx0 - 1];
                int s5 = ptr[idx0 + 1];
                int s6 = ptr[idx0 + colMinus1];
                int s7 = ptr[idx0 + colStride];
                int s8 = ptr[idx0 + colPlus1];

                int sum = s0 + s1 + s2 + s3 + s5 + s6 + s7 + s8;
                // A 0 pixel with at least 7 of its 8 neighbours set becomes 1. A set pixel with at
                // most one set neighbour becomes 0. Example: an isolated 1 surrounded by zeros is
                // cleared.
                if (ptr[idx0] == 0) {
                    if (sum >= 7) {
                        ptr[idx0] = 1;
                    }
                } else if (sum <= 1) {
                    ptr[idx0] = 0;
                }
            }
        }

        return 0;
    }
}
