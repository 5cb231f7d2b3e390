/**
 * Holds two public int arrays, first and second, with no behavior.
 */
public class IndexPair {
    public int[] first;
    public int[] second;
}
