/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator does not serve: only the members the app
 * calls, backed by the in-memory device list of PIM.java.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
	int FORMATTED_NAME = 1, TEL = 2, EMAIL = 3, FORMATTED_ADDR = 4, ORG = 5, BIRTHDAY = 6;

	int ATTR_MOBILE = 1, ATTR_HOME = 2;
}
