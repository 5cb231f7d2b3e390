/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator does not serve: only the members the app
 * calls. The device keeps each list in memory and prints every item committed to it.
 */
package javax.microedition.pim;

import java.util.Date;
import java.util.Vector;

public class PIM {
	public static final int CONTACT_LIST = 1, EVENT_LIST = 2, TODO_LIST = 3;
	public static final int READ_WRITE = 3;

	private static PIM instance;
	private final DeviceList[] lists = { new DeviceList("contact"), new DeviceList("event"), new DeviceList("to-do") };

	public static PIM getInstance() {
		if (instance == null) {
			instance = new PIM();
		}
		return instance;
	}

	public PIMList openPIMList(int type, int mode) throws PIMException {
		if (type < CONTACT_LIST || type > TODO_LIST) {
			throw new PIMException("No list of type " + type);
		}
		return lists[type - 1];
	}

	private static class DeviceList implements ContactList, EventList, ToDoList {
		private final String name;
		private final Vector items = new Vector();

		DeviceList(String name) {
			this.name = name;
		}

		public Contact createContact() {
			return new DeviceItem(this);
		}

		public Event createEvent() {
			return new DeviceItem(this);
		}

		public ToDo createToDo() {
			return new DeviceItem(this);
		}

		public void close() {
		}
	}

	private static class DeviceItem implements Contact, Event, ToDo {
		private final DeviceList list;
		private final Vector values = new Vector();

		DeviceItem(DeviceList list) {
			this.list = list;
		}

		/**
		 * Field and attributes are ignored: values go into one list in the order added, unlike
		 * JSR-75 items, which keep each value under its field.
		 */
		public void addString(int field, int attributes, String value) {
			values.addElement(value);
		}

		public void addDate(int field, int attributes, long value) {
			values.addElement(new Date(value));
		}

		public void commit() {
			if (!list.items.contains(this)) {
				list.items.addElement(this);
			}
			System.out.println("PIM " + list.name + " added: " + values);
		}
	}
}
