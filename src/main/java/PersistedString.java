/*
 * Persists one string in record 1 of a named MIDP record store, preceded by a boolean flag. load
 * opens the store when needed and returns the stored string, or an empty string when the store is
 * empty or unreadable; it sets empty only in the first case. save writes the flag and the string,
 * creates the record when it is absent, then closes the store so the next call reopens it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PersistedString {

    String storeName;
    RecordStore store = null;
    /**
     * Written before the string on each save and replaced by load.
     */
    boolean flag = true;
    String value = "";
    /**
     * Set only when the store has no records; nothing here resets it to false.
     */
    public boolean empty = false;

    void open() {
        try {
            // true creates the store when it is missing; on failure store stays null and the
            // callers skip their work.
            store = RecordStore.openRecordStore(storeName, true);
        } catch (final RecordStoreException r) {
            store = null;
        }
    }

    public String load() {
        if (store == null) {
            open();
        }
        if (store != null) {
            try {
                if (store.getNumRecords() == 0) {
                    empty = true;
                } else {
                    final DataInputStream distrm = new DataInputStream(
                            new ByteArrayInputStream(store.getRecord(1)));
                    // Fields are read in the same order save writes them: the flag, then the UTF
                    // string.
                    flag = distrm.readBoolean();
                    value = distrm.readUTF();
                    distrm.close();
                    return value;
                }
            } catch (final Exception e) {
            }
        }
        return "";
    }

    public void save(final String b) {
        if (store == null) {
            open();
        }
        if (store != null) {
            byte abyte0[] = null;
            try {
                final ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                final DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeBoolean(flag);
                dataoutputstream.writeUTF(b);
                dataoutputstream.flush();
                abyte0 = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
                store.setRecord(1, abyte0, 0, abyte0.length);
            } catch (final InvalidRecordIDException f) {
                // record 1 does not exist yet: create it, then save again
                try {
                    store.addRecord(abyte0, 0, abyte0.length);
                    // The recursive call overwrites the new record and closes the store itself,
                    // hence the early return.
                    save(b);
                    return;
                } catch (final RecordStoreException r) {
                }
            } catch (final Exception e) {
            }
        }
        // Closing after each save means the next load or save reopens the store.
        if (store != null) {
            try {
                store.closeRecordStore();
                store = null;
            } catch (final RecordStoreException _ex) {
            }
        }
    }

    public PersistedString(final String s) {
        storeName = s;
    }
}
