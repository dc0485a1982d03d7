/*
 * Saves one serialized object per named RMS record store and reads it back. saveObject turns the
 * object into bytes through Serializer, then opens the store (creating it if needed) and
 * overwrites its first enumerated record, or adds a record when the store is empty. loadObject
 * opens an existing store, reads the first enumerated record and deserializes it with Serializer.
 * RecordStoreException is wrapped in IOException, and every Throwable is rethrown through
 * sneakyThrow, so checked errors reach the caller unwrapped.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreStorage {
    private final RecordStore store = null;
    private final ObjectHashMap recordCache = null;
    private final int recordId = -1;

    public final void saveObject(Object object, String storename) throws IOException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            Serializer.writeObject(object, dos);
            byte[] bytes = baos.toByteArray();
            dos.close();
            baos.close();
            try {
                RecordStore rs = RecordStore.openRecordStore(storename, true);
                int id = -1;
                // Only the first enumerated record is looked at, so each save to a store with zero
                // or one record leaves exactly one record.
                RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
        		if (enumeration.hasNextElement()) {
        			id = enumeration.nextRecordId();
        		}
        		enumeration.destroy(); 
                try {
                    if (id==-1) {
            			rs.addRecord(bytes, 0, bytes.length);
            		} else {
            			rs.setRecord(id, bytes, 0, bytes.length);
            		}
                } finally {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                throw new IOException(e.toString());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    public final Object loadObject(String storename) throws IOException {
        try {
            byte[] data;
            try {
                // With createIfNecessary false, a store that does not exist raises
                // RecordStoreNotFoundException, a RecordStoreException, which surfaces as
                // IOException.
                RecordStore rs = RecordStore.openRecordStore(storename, false);
                RecordEnumeration e= rs.enumerateRecords(null, null, false);
                try {
                    // On an empty store nextRecord throws InvalidRecordIDException, which also
                    // ends up as IOException.
                    data=e.nextRecord();
                } finally {
                    e.destroy();
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
                throw new IOException(rse.toString());
            }
            return Serializer.readObject(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows the original exception unchanged, checked or not
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked, so no wrapper is made; callers write "throw
        // sneakyThrow(t)" so the compiler knows the method never returns normally.
        throw (T) thrown;
    }
}
