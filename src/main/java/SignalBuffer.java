/**
 * Groups eight public double arrays of equal length, all created zero-filled by the constructor
 * with the given size, which is also kept in size. The class does no computation; callers read and
 * write the arrays directly.
 */
public class SignalBuffer {
    public double[] transitionRate;
    public double[] zeroRate;
    public double zeroRateDelta[];
    public double transitionRateDelta[];
    public double spacingVariance[];
    public double score[];
    public double zeroGain[];
    public double transitionGain[];
    public int size;

    public SignalBuffer(int size) {
        this.size = size;
        zeroRate      = new double[size];
        transitionRate  = new double[size];
        zeroRateDelta      = new double[size];
        transitionRateDelta      = new double[size];
        score     = new double[size];
        zeroGain     = new double[size];
        transitionGain      = new double[size];
        spacingVariance  = new double[size];
    }
}
