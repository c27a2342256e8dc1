/*
 * Keeps downloaded resources in two record stores: one holds the bytes, and the other maps each
 * name to its record id and tag. store writes an entry only when the tag for that name has
 * changed. parseAndStore feeds store from a batched response, load reads bytes back, and remove
 * and reset drop one entry or all of them. A single instance is built when the class loads, and if
 * the stores cannot be opened both stay null. getCacheSummary lists the cached entries followed by
 * a bundled resource list.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

/**
 * Caches resources in record stores. A stored entry is replaced only when its
 * tag differs.
 */
public class ChecksumCache {
    /**
     * Bytes of space the data store must still have free; below this, store writes nothing.
     */
    private static int minFreeSpace = 5000;

    private MetaStore metaStore;

    private RecordStorage dataStore;

    private String sourceId;

    /**
     * Set by parseAndStore and cleared by open.
     */
    private boolean updated;

    // Singleton
    private static ChecksumCache instance = new ChecksumCache();

    private ChecksumCache() {
        open();
    }

    private void open() {
        try {
            metaStore = new MetaStore("rs_metastore");
            dataStore = new RecordStorage("rs_datastore");
            sourceId = null;
            updated = false;
        } catch (RecordStoreException f) {
            // With the stores left null, getCacheSummary skips cached entries and reset has
            // nothing to delete.
            metaStore = null;
            dataStore = null;
        }
    }

    public static ChecksumCache getInstance() {
        return instance;
    }

    public void reset() {
        if (metaStore != null) {
            metaStore.delete();
        }
        if (dataStore != null) {
            dataStore.delete();
        }
        open();
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        if (sourceId == null) {
            this.sourceId = null;
            return;
        }
        // Both null and "-1" clear the id.
        if (0 != sourceId.compareTo("-1")) {
            this.sourceId = sourceId;
        } else {
            this.sourceId = null;
        }
    }

    /**
     * Return files available in cache followed by the bundled source list.
     */
    public String getCacheSummary() {
        StringBuffer buffer = new StringBuffer();
        if (metaStore != null) {
            Hashtable hashtable = metaStore.getEntries();
            hashtable.toString();
            for (Enumeration e = hashtable.keys(); e.hasMoreElements(); /**/) {
                Object key = e.nextElement();
                if (hashtable.containsKey(key)) {
                    buffer.append(hashtable.get(key)).append(';');
                    buffer.append(key).append('\n');
                }
            }
        }
        StringBuffer staticBuffer = new StringBuffer();
        InputStream source = getClass().getResourceAsStream("/source_list.csv");
        try {
            if (source != null) {
                boolean first = true;
                int val;
                while ((val = source.read()) != -1) {
                    // CR and LF are dropped, each comma ends an entry, and every entry gets the
                    // prefix 0;/. The text a.png,b.png becomes two lines, 0;/a.png and 0;/b.png,
                    // with no newline after the last one.
                    if (((char) val != '\n') && ((char) val != '\r')) {
                        if ((char) val == ',') {
                            first = true;
                            staticBuffer.append('\n');
                            continue;
                        }

                        if (first) {
                            first = false;
                            staticBuffer.append("0;/").append((char) val);
                            continue;
                        } else {
                            staticBuffer.append((char) val);
                        }
                    }
                }
                source.close();
            }
        } catch (IOException ie) {
            Log.log("error", "com.service2media.m2active.CacheRs", 134, "Eror reading source_list: IOException: ", ie);
        }
        buffer.append(staticBuffer.toString());

        return buffer.toString();
    }

    public void parseAndStore(FormState formstate, String s, String info) {
        updated = true;
        if (formstate == null) {
            return;
        }
        if (formstate.data == null) {
            return;
        }
        int i = 0;
        String text = new String(formstate.data);
        // The data is a run of name;tag headers and bodies, each followed by @@@@@. A header with
        // tag -1 has no body and removes that name. For a;5@@@@@X@@@@@b;-1@@@@@ the loop stores X
        // as a with tag 5, then removes b.
        int separator = text.indexOf("@@@@@");
        String name = null;
        String tag = null;
        for (/**/; separator != -1; separator = text.indexOf("@@@@@", i)) {
            String header = text.substring(i, separator);
            // Every header must contain a semicolon; without one, substring throws.
            int semicolon = header.indexOf(';');
            name = header.substring(0, semicolon);
            tag = header.substring(semicolon + 1);
            i = separator + 5;
            separator = text.indexOf("@@@@@", i);
            if (tag.equals("-1")) {
                remove(name);
            } else if (separator != -1) {
                int end = separator;
                String body = text.substring(i, end);
                i = end + 5;
                separator = text.indexOf("@@@@@", i);
                store(name, tag, body.getBytes(), null);
            } else {
                Log
                        .log("error", "com.service2media.m2active.CacheRs", 200, "Expected xmldata");
            }
        }
    }

    public void store(String name, String tag, byte[] data, String cacheControl) {
        if ((null != cacheControl) && (cacheControl.indexOf("no-rs-cache") != -1)) {
            return;
        }
        try {
            // A full store skips the write silently. An exception from the size check is ignored,
            // and the write goes ahead.
            if (dataStore.getAvailableSize() < minFreeSpace) {
                return;
            }
        } catch (Exception ex) {
        }
        // A tag of the form "tag;name" overrides the name argument. For example, "5;img.png" is
        // stored under "img.png" with tag "5".
        int index = tag.indexOf(';');
        if (index != -1) {
            String head = tag.substring(0, index);

            String rest = tag.substring(index + 1);

            tag = head;
            name = rest;
        }
        // An unchanged tag keeps the stored record. A changed or missing stored tag replaces the
        // record, and if the old record cannot be deleted, nothing new is written.
        String id = metaStore.getRecordId(name);
        if (id != null) {
            String storedTag = metaStore.getTag(name);
            if (storedTag != null) {
                if (0 == tag.compareTo(storedTag)) {
                    return;
                }
            }
            try {
                dataStore.deleteRecord(Integer.parseInt(id));
                metaStore.remove(name);
            } catch (Exception f) {
                return;
            }
        }
        try {
            // The new bytes get a fresh record id, which the meta store then maps from the name
            // together with the tag.
            id = Integer.toString(dataStore.addRecord(data));
        } catch (Exception f) {
            return;
        }
        try {
            metaStore.put(name, id, tag);
        } catch (RecordStoreException recordstoreexception) {
        }
    }

    /**
     * A name that is not present does nothing, and failures while deleting are ignored.
     */
    public void remove(String name) {
        String id;
        id = metaStore.getRecordId(name);
        if (id != null) {
            try {
                dataStore.deleteRecord(Integer.parseInt(id));
                metaStore.remove(name);
            } catch (Exception f) {
            }
        }
    }

    /**
     * Returns null for an unknown name. If the record cannot be read, the state is still returned,
     * with data null.
     */
    public FormState load(String name) {
        FormState formstate = new FormState();
        formstate.data = null;
        formstate.values = null;
        String id = metaStore.getRecordId(name);
        if (id == null) {
            return null;
        }
        try {
            formstate.data = dataStore.readRecord(Integer.parseInt(id));
        } catch (RecordStoreException e) {
        }
        return formstate;
    }
}
