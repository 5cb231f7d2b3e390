/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator does not serve: only the members the app
 * calls, backed by the in-memory device list of PIM.java.
 */
package javax.microedition.pim;

public interface Event extends PIMItem {
	int SUMMARY = 11, LOCATION = 12, NOTE = 13, START = 14, END = 15;
}
