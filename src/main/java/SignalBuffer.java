/**
 * Parallel per-sample arrays, all created with the same length as size.
 */
public class SignalBuffer {
    public double[] amplitudes;
    public double[] phases;
    public double sinValues[];
    public double cosValues[];
    public double magnitudes[];
    public double windows[];
    public double buffers[];
    public double powers[];
    public int size;

    /**
     * Every array starts filled with zeros.
     */
    public SignalBuffer(int size) {
        this.size = size;
        phases      = new double[size];
        amplitudes  = new double[size];
        sinValues      = new double[size];
        cosValues      = new double[size];
        windows     = new double[size];
        buffers     = new double[size];
        powers      = new double[size];
        magnitudes  = new double[size];
    }
}
