/**
 * A connected region of the thresholded image: its label, centroid, bounding box, axis ratio,
 * axis angle and pixel count.
 */
public class Region {
    public int label;
    /**
     * Centroid and box are kept in whole pixels.
     */
    public int centerX, centerY;
    public int minX, maxX, minY, maxY;
    public double ratio;
    public double angle;
    public int area;

    /**
     * Sets every field at once, so one Region can be reused without stale values.
     */
    public void set(int label, int centerX, int centerY, int minX, int maxX, int minY, int maxY,
            double ratio, double angle, int area) {
        this.label = label;
        this.centerX = centerX;
        this.centerY = centerY;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.ratio = ratio;
        this.angle = angle;
        this.area = area;
    }
}
