/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator does not serve: only the members the app
 * calls, backed by the in-memory device list of PIM.java.
 */
package javax.microedition.pim;

public interface PIMItem {
	int ATTR_NONE = 0;

	void addString(int field, int attributes, String value);

	void addDate(int field, int attributes, long value);

	void commit() throws PIMException;
}
