import javax.microedition.rms.RecordStore;

/**
 * Maps store indexes 0..3 to record stores on the phone. Each call opens and closes its store, so
 * a store can always be deleted.
 */
public final class SaveStore {
	private static String name(int store) {
		return "gs" + store;
	}

	/**
	 * Opening with create set to false means a missing store reports false instead of leaving an
	 * empty store behind.
	 */
	public static boolean hasRecord(int store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name(store), false);
			boolean found = rs.getNumRecords() > 0;
			rs.closeRecordStore();
			return found;
		} catch (Exception e) {
			return false;
		}
	}

	/** Returns the record, or null when it cannot be read. */
	public static byte[] readRecord(int store, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name(store), false);
			try {
				return rs.getRecord(id);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeRecord(int store, int id, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name(store), true);
			try {
				// If the store holds at least id records, record id is overwritten; otherwise data
				// is added under the next free id. Any failure is ignored.
				if (rs.getNumRecords() >= id) {
					rs.setRecord(id, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Errors, such as a store that does not exist, are ignored.
	 */
	public static void deleteStore(int store) {
		try {
			RecordStore.deleteRecordStore(name(store));
		} catch (Exception e) {
		}
	}
}
