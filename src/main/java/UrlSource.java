/*
 * Keeps the lookup and fallback server URLs as static fields that startApp sets from the JAD, and
 * saves or loads a ten-string profile as the first record of one record store. saveProfile writes
 * each value with writeUTF, a null as an empty string, adding the record when the store is empty
 * and overwriting record 1 otherwise. loadProfile reads the same ten strings back in the same
 * order, or returns null when nothing has been saved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The lookup server and its fallback, set from the JAD at start, and the personal profile kept
 * in a record store.
 */
public class UrlSource {
	public static String url;
	public static String fallbackUrl;

	private static final String profileStore = "profile";
	private static final int profileSize = 10;

	public static String getUrl() {
		return url;
	}

	public static String getFallbackUrl() {
		return fallbackUrl;
	}

	/** The ten profile values, or null when none were saved. */
	public static String[] loadProfile() throws Exception {
		// Opening with create true makes a new empty store on first use, so an empty store, not an
		// exception, means no profile was saved.
		RecordStore store = RecordStore.openRecordStore(profileStore, true);
		try {
			if (store.getNumRecords() == 0) {
				return null;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			String[] values = new String[profileSize];
			for (int i = 0; i < profileSize; i++) {
				values[i] = in.readUTF();
			}
			return values;
		} finally {
			store.closeRecordStore();
		}
	}

	public static void saveProfile(String[] values) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < profileSize; i++) {
				out.writeUTF(values[i] == null ? "" : values[i]);
			}
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(profileStore, true);
			// The first record added to a new store gets ID 1, which setRecord and loadProfile
			// rely on.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Profile not saved: " + e);
		}
	}
}
