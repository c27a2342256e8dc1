import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Index of the cached entries in a record store: name -> record id of the data and tag, one
 * record (name, id, tag) per entry. The index is read into memory when the store is opened.
 */
public class MetaStore {

	private final String storeName;
	/** name -> tag */
	private final Hashtable tags = new Hashtable();
	/** name -> data record id */
	private final Hashtable ids = new Hashtable();
	/** name -> Integer, id of the index record itself */
	private final Hashtable records = new Hashtable();

	/**
	 * The store is opened, created if needed, and every index record is loaded. The store is
	 * closed again before the constructor returns.
	 */
	public MetaStore(String storeName) throws RecordStoreException {
		this.storeName = storeName;
		RecordStore rs = RecordStore.openRecordStore(storeName, true);
		RecordEnumeration re = null;
		try {
			re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int recordId = re.nextRecordId();
				// Each record holds three UTF strings in this order: name, data record id, tag.
				// put writes the same order.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)));
				String name = in.readUTF();
				ids.put(name, in.readUTF());
				tags.put(name, in.readUTF());
				// If two records carry the same name, the one enumerated last wins in memory.
				records.put(name, new Integer(recordId));
			}
		} catch (IOException e) {
			// One malformed record fails the whole load.
			throw new RecordStoreException("bad index record: " + e.getMessage());
		} finally {
			if (re != null)
				re.destroy();
			rs.closeRecordStore();
		}
	}

	/** name -> tag of every entry */
	public Hashtable getEntries() {
		return tags;
	}

	public String getRecordId(String name) {
		return (String) ids.get(name);
	}

	public String getTag(String name) {
		return (String) tags.get(name);
	}

	public void put(String name, String id, String tag) throws RecordStoreException {
		byte[] data;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			out.writeUTF(id);
			out.writeUTF(tag);
			data = bytes.toByteArray();
		} catch (IOException e) {
			throw new RecordStoreException(e.getMessage());
		}
		RecordStore rs = RecordStore.openRecordStore(storeName, true);
		try {
			// A known name overwrites its own index record. A new name gets a new record, whose id
			// is kept for later updates and removal.
			Integer recordId = (Integer) records.get(name);
			if (recordId != null) {
				rs.setRecord(recordId.intValue(), data, 0, data.length);
			} else {
				records.put(name, new Integer(rs.addRecord(data, 0, data.length)));
			}
		} finally {
			rs.closeRecordStore();
		}
		// Memory is updated only after the store write has succeeded, so a failed write leaves the
		// old values in place.
		ids.put(name, id);
		tags.put(name, tag);
	}

	public void remove(String name) {
		Integer recordId = (Integer) records.get(name);
		ids.remove(name);
		tags.remove(name);
		records.remove(name);
		if (recordId != null) {
			try {
				RecordStore rs = RecordStore.openRecordStore(storeName, true);
				try {
					rs.deleteRecord(recordId.intValue());
				} finally {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException e) {
				// the entry is gone from the index in memory; the record is left behind
			}
		}
	}

	/** Deletes the record store with all entries. */
	public void delete() {
		// The in-memory index is cleared even when the store cannot be deleted.
		ids.clear();
		tags.clear();
		records.clear();
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreException e) {
			// no store to delete
		}
	}
}
