/*
 * Deletes every record store the suite lists, ignoring each failure so the remaining stores are
 * still tried; a null list means none exist.
 */
import javax.microedition.rms.RecordStore;

/**
 * Removes all record stores of the suite.
 */
public final class RecordStoreCleaner {
    public static void deleteAll() {
        String[] s;
        if ((s = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < s.length; i++) {
                try {
                    RecordStore.deleteRecordStore(s[i]);
                } catch (Exception e) {
                }
            }
        }
    }
}
