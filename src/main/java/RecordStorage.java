import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Each method opens the named store, creating it if missing, and closes it in finally. Every open
 * is matched by one close even when a call throws.
 */
public class RecordStorage {

    private String recordName;

    /**
     * startup
     * @param recordName record name.
     */
    public RecordStorage(String recordName) {
        this.recordName = recordName;
    } // RecordStorage

    /**
     * delete the record store
     */
    public void delete() {
        try {
            // Errors are dropped, including a store that does not exist and one still open
            // elsewhere, which RMS refuses to delete.
            RecordStore.deleteRecordStore(recordName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        } // yrt
    } // delete

    /**
     * Read a record from the record storage.
     * @param storageIndex record id
     * @return bytes of data.
     * @throws javax.microedition.rms.RecordStoreException from rms methods.
     */
    public byte[] readRecord(int storageIndex)
            throws RecordStoreException {
        byte[] blob = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            // Throws InvalidRecordIDException for an unknown id, and returns null for a record
            // with no data.
            blob = recordStore.getRecord(storageIndex);
        } finally {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            } // fi
        } // yrt
        return blob;
    } // readRecord

    /**
     * Pop the first record from the storage.
     * @return the first record's data, or null if the store is empty.
     * @throws javax.microedition.rms.RecordStoreException from rms methods
     */
    public byte[] popRecord()
            throws RecordStoreException {
        byte[] blob = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            // With no filter or comparator, RMS leaves the order undefined. "First" is whichever
            // record the enumeration yields first, not necessarily the lowest id.
            RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
            if (e.numRecords() > 0) {
                int recordId = e.nextRecordId();
                blob = recordStore.getRecord(recordId);
                recordStore.deleteRecord(recordId);
            } // fi
        } finally {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        return blob;
    } // popRecord

    /**
     * Store a record to the record storage.
     * @param blob data to stuff in there.
     * @return the record id.
     * @throws javax.microedition.rms.RecordStoreException from rms methods.
     */
    public int addRecord(byte[] blob)
            throws RecordStoreException {
        RecordStore recordStore = null;
        int recordId = -1;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            // A null blob throws at blob.length after the store is opened, and the finally still
            // closes it. The -1 start value is never returned, since a failure throws.
            recordId = recordStore.addRecord(blob, 0, blob.length);
        } finally {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            } // fi
        } // yrt
        return recordId;
    } // addRecord

    /**
     * Delete a record from the store....
     * @param recordId record id to delete
     * @throws javax.microedition.rms.RecordStoreException from rms methods.
     */
    public void deleteRecord(int recordId)
            throws RecordStoreException {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            recordStore.deleteRecord(recordId);
        } finally {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            } // fi
        } // yrt
    } // deleteRecord

    /**
     * Return the amount of storage available.
     * @return the available size (bytes).
     * @throws javax.microedition.rms.RecordStoreException from rms methods.
     */
    public int getAvailableSize()
            throws RecordStoreException {
        int availableSize = 0;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore == null) {
                Log.log("error", "com.service2media.m2active.PersistentByteStorage", 84, "open datastore failed");
            } // fi
            // This is the number of bytes the store can still grow by.
            availableSize = recordStore.getSizeAvailable();
        } finally {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            } // fi
        } // yrt
        return availableSize;
    } // getAvailableSize

    /**
     * Get the number of records in the store.
     * @return record count.
     * @throws javax.microedition.rms.RecordStoreException from rms methods.
     */
    public int getRecordCount()
            throws RecordStoreException {
        int recordCount = 0;
        RecordStore recordStore = null;
        try {
            // On a missing store this creates an empty one and returns 0.
            recordStore = RecordStore.openRecordStore(recordName, true);
            recordCount = recordStore.getNumRecords();
        } finally {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            } // fi
        } // yrt
        return recordCount;
    } // getRecordCount
} // RecordStorage
