/**
 * The fields of a decoded pointing code, filled by CodeDetector.decodeCandidate.
 */
public class DecodeResult {
    public int header;
    /**
     * 10 makes scan show a list, 12 a menu of actions; any other value sends the bits to the
     * server.
     */
    public int type;
    public boolean compact;
    public int step;
    public int count;
    public boolean horizontal;
    public boolean continuous;
    public int rangeMode;
    public int rangeStart;
    public int rangeStep;
    public int shape;
    public int sizeX;
    public int sizeY;
    public int selection;
    public int numberKind;
    public int layout;
    public boolean layoutFlag;
    public int firstCount;
    public int secondCount;
    public int directionMask;
    public int radius;
    /**
     * For type 12, paired with each default menu item as the number it acts on.
     */
    public String number;
    /**
     * For type 12, the menu title.
     */
    public String text;
    public String suffix;
    public String date;
    /**
     * For type 10, kept by scan to build the LIST-kind/index lookup of a chosen row.
     */
    public short listKind;
    public short listSize;
    public short listFlag;
    public String flagList;
    public String valueList;
}
