/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator does not serve: only the members the app
 * calls, backed by the in-memory device list of PIM.java.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
	Contact createContact();
}
