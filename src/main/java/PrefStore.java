import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

	/* A store for name-value pair preference data, using the device RMS to persist information. */
public class PrefStore {
		// The name of the record store
		private String name;
		// A hashtable for storing name-value pairs
		private Hashtable prefs;
		
	// Create a new preference store
		public PrefStore(String n) throws RecordStoreException {
			// Initialise the members
			name = n;
			prefs = new Hashtable();
			
			// Reads existing records immediately, so a failing store makes construction throw.
			loadRecords();
		}
		
		/* Get record entries */
		public String getEntry(String key) {
			return (String) prefs.get(key);
		}
		
		/* Get prefs hashtable */
		public Hashtable getEntries() {
			return prefs;
		}
		
		/* Set a record entry */
		public void putEntry(String key, String value) {
			// Null values are stored as empty strings because Hashtable rejects null values.
			if (value == null) {
				value = "";
			}
			prefs.put(key, value);
		}
		
		/* Save a record entry */
		public void putAndSave(String key, String value) throws RecordStoreException {
			// Reloading first merges records saved elsewhere, so saving does not drop them;
			// in-memory entries not yet saved are kept unless a record has the same key.
			loadRecords();
			// Place into hashtable storage
			putEntry(key, value);
			saveRecords();			
		}
		
		public String readEntry(String key) throws RecordStoreException {
			// Re-reads the store so the value reflects what is persisted, not only what is in
			// memory.
			loadRecords();
			return getEntry(key);
		}
		
		// Load all data records into memory
		private void loadRecords() throws RecordStoreException {
		    RecordStore rs = null;
		    RecordEnumeration re = null;
		    try {
			    rs = RecordStore.openRecordStore(name, true);
			    re = rs.enumerateRecords(null, null, false);
			    // Convert byte arrays into records
			    while(re.hasNextElement()) {
			    	// Read next record
			        byte[] raw = re.nextRecord();
			        // Records are decoded with the platform default charset, matching getBytes()
			        // in saveRecords.
			        String record = new String(raw);
			        // Extract name/value
			        int sep = record.indexOf('|');
			        String recname = record.substring(0,sep);
			        String recvalue = record.substring(sep+1);
			        // Place into hashtable storage in-memory (overwriting any previous current value)
			        putEntry(recname, recvalue);
			    }
		    } finally {
		    	if(re != null){
		    		re.destroy();
		    	}
		    	if(rs != null){
		    		rs.closeRecordStore();
		    	}
		    }
		}

		/* Save records. All existing records are deleted before the
		current entries are written. */
		public void saveRecords() throws RecordStoreException {
		    RecordStore rs = null;
		    RecordEnumeration re = null;
		    try {
			    // Open the store, creating it if needed
			    rs = RecordStore.openRecordStore(name, true);
			    re = rs.enumerateRecords(null, null, false);
			    // Delete all prior records
			    while (re.hasNextElement()) {
			    	// Every old record is removed before rewriting, so a failure part way through
			    	// can leave the store with only some entries.
			    	rs.deleteRecord(re.nextRecordId());
			    }
			    // Now re-create records
			    for (Enumeration e = prefs.keys(); e.hasMoreElements();) {
			       //loop to get name & values
			       String recname = (String) e.nextElement();
			       String recvalue = getEntry(recname);
			       // Convert the string to persist into bytes
			       String record = recname + "|" + recvalue;
			       byte[] raw = record.getBytes();
			       // Add the new record and ignore the returned id
			       rs.addRecord(raw,0,raw.length);
			    }    
		    } finally {
		    	if(re != null){
		    		re.destroy();
		    	}
		    	if(rs != null){
		    		rs.closeRecordStore();
		    	}
		    }
		}
	}
