/*
 * Writes contacts and settings into MicroEmulator's record stores, then builds new objects that
 * must read them back, as after a restart. Before each test the settings are reset and
 * PreferenceStore's static instance table is cleared, so values can come only from the stores. The
 * cache tests use two pages of 20 entries to force a page eviction, to check which page goes, and
 * to check that a page that cannot be saved stays in memory. Private statics are reached by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;
import org.junit.Test;

/**
 * Contacts and settings written through MicroEmulator's RMS and read back by fresh objects.
 */
public class DataStoreTest {

    /** The contact cache under ContactManager's store names and key. */
    static RecordStoreCache contactCache() {
        // toKey casts to ContactRecord, so only contact records may be put in this cache.
        return new RecordStoreCache() {
            protected String timestampStoreName() { return "ContactLeastRecent"; }
            protected String indexStoreName() { return "ContactIndex"; }
            protected String pageStorePrefix() { return "ContactStore"; }
            protected int pageCount() { return 2000; }
            protected String toKey(Object o) { return ((ContactRecord) o).uid; }
        };
    }

    @Before
    public void freshRms() throws Exception {
        // Settings are reset first and the preference instances cleared after, so no test sees
        // values left by another.
        NetFeedRequestTest.freshSettings();
        freshCaches();
    }

    private static void setStatic(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Serializes through the record's own write method, so two records can be compared byte for
     * byte, which covers every field that write emits.
     */
    private static byte[] bytes(Persistable p) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        p.write(new DataOutputStream(bout));
        return bout.toByteArray();
    }

    @Test
    public void contactIsReadBackEqualFromRecordStores() throws Exception {
        // Every kind of stored field gets a value: a Date, a Long, a vector of number and Byte
        // pairs, a category key, and a nested location with Byte and Float fields.
        ContactRecord c = new ContactRecord();
        c.uid = "uid-1";
        c.firstName = "Ann";
        c.lastName = "Lee";
        c.birthday = new Date(330000000000L);
        c.anchorTime = new Long(3600000L);
        c.phoneList = new Vector();
        c.phoneList.addElement(new Object[] {"+4412345", new Byte((byte) 16)});
        NamedKey group = new NamedKey();
        group.id = 7;
        group.name = "friends";
        c.categories = new Vector();
        c.categories.addElement(group);
        c.primaryRef = new CellLocation2();
        c.primaryRef.description = "Home";
        c.primaryRef.kind = new Byte((byte) 2);
        c.primaryRef.signalStrength = new Float(0.5f);

        RecordStoreCache store = contactCache();
        assertTrue(store.put(c));
        // The flush happens before the second cache is built, and that cache reads from the record
        // stores.
        store.flush();

        // a new cache, as after a restart, finds the key and the record in RMS
        RecordStoreCache reloaded = contactCache();
        ImageBatch keys = reloaded.getKeysInOrder();
        assertEquals(1, keys.count);
        assertEquals("uid-1", keys.get(0));
        ContactRecord back = (ContactRecord) reloaded.get("uid-1");
        // Equal bytes show that every written field survived. The checks after this one also
        // confirm that the birthday, the category and the Byte element come back with their types
        // and values.
        assertArrayEquals(bytes(c), bytes(back));
        assertEquals(c.birthday, back.birthday);
        assertEquals(group, back.categories.elementAt(0));
        assertEquals(new Byte((byte) 16), ((Object[]) back.phoneList.elementAt(0))[1]);
    }

    @Test
    public void settingsAreReadBackFromRecordStores() throws Exception {
        Settings s = Settings.getInstance();
        assertTrue(s.setCredentials("ann", "secret"));
        assertTrue(s.setSelectedIndex(3));
        assertTrue(s.setAvailability((byte) 4));
        assertTrue(s.setNotify(true));
        assertTrue(s.addEntry("Work", 120000L, (byte) 2));
        String deviceId = s.getDeviceId();
        Thread.sleep(5);
        // the same name typed again keeps the device id
        assertTrue(s.setCredentials(new String("ann"), "secret"));
        PreferenceStore.getInstance("generalsettings").putValue("performance", new Byte((byte) 0));
        PreferenceStore.getInstance("generalsettings").putValue("firsttimeuse", new Boolean(false));

        // Dropping the Settings singleton and the preference instances forces the next getInstance
        // calls to load from the record stores.
        setStatic(Settings.class, "instance", null);
        freshCaches();
        Settings t = Settings.getInstance();
        assertEquals("ann", t.getUserName());
        assertEquals("secret", t.getPassword());
        assertEquals(3, t.getSelectedIndex());
        assertEquals(4, t.getAvailability());
        assertTrue(t.isNotify());
        assertEquals(deviceId, t.getDeviceId());
        assertEquals("Work", t.getEntries()[0].name);
        assertEquals(120000L, t.getEntries()[0].offset);
        assertEquals(2, t.getEntries()[0].kind);
        PreferenceStore prefs = PreferenceStore.getInstance("generalsettings");
        assertEquals(new Byte((byte) 0), prefs.getValue("performance", null));
        assertEquals(Boolean.FALSE, prefs.getValue("firsttimeuse", Boolean.TRUE));
        // a store that was never written gives the default
        assertEquals("x", PreferenceStore.getInstance("versionsettings").getValue("current_version", "x"));
    }

    /** A cache of the given number of 20-entry pages, keyed like the contact cache. */
    private static RecordStoreCache pages(final int count) {
        return new RecordStoreCache() {
            protected String timestampStoreName() { return "TestLeastRecent"; }
            protected String indexStoreName() { return "TestIndex"; }
            protected String pageStorePrefix() { return "TestStore"; }
            protected int pageCount() { return count; }
            protected String toKey(Object o) { return ((ContactRecord) o).uid; }
        };
    }

    private static void putAll(RecordStoreCache cache, String prefix, int from, int to) {
        for (int i = from; i < to; i++) {
            ContactRecord c = new ContactRecord();
            c.uid = prefix + i;
            assertTrue(cache.put(c));
        }
    }

    @Test
    public void fullCacheEvictsOnlyTheLeastUsedPage() throws Exception {
        // Two pages of 20 hold 40 entries. The entries a0 to a19 fill page 0 and b0 to b19 fill
        // page 1, and the pause gives page 1 the later use time. That makes c0 the 41st entry, so
        // page 0 is evicted and a0 is gone.
        RecordStoreCache cache = pages(2);
        putAll(cache, "a", 0, 20);
        Thread.sleep(5);
        putAll(cache, "b", 0, 20);
        // both pages are full: page 0, used longest ago, makes room; page 1 is kept
        putAll(cache, "c", 0, 1);
        assertNull(cache.get("a0"));
        assertNotNull(cache.get("b0"));
        // a removed entry frees its place, so page 1 takes the next entry and nothing is evicted
        assertTrue(cache.remove("b1"));
        Thread.sleep(5);
        // The entries c1 to c19 bring page 0, which already holds c0, to 20, so d0 can only go
        // into the place b1 left on page 1.
        putAll(cache, "c", 1, 20);
        putAll(cache, "d", 0, 1);
        assertNotNull(cache.get("b0"));
        assertNotNull(cache.get("c0"));
        cache.flush();
        // after a restart with every page full, a new entry still evicts the least used page
        RecordStoreCache restarted = pages(2);
        putAll(restarted, "e", 0, 1);
        assertNotNull(restarted.get("e0"));
    }

    @Test
    public void fullRecordStoreKeepsThePageBeingLeft() throws Exception {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final boolean[] full = new boolean[1];
        final RecordStoreManager rms = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) { return full[0] ? 0 : super.getSizeAvailable(store); }
        };
        // The proxy passes every emulator call through except getRecordStoreManager, which returns
        // an in-memory manager that reports no free space while the flag is set.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, m, args) -> "getRecordStoreManager".equals(m.getName()) ? rms : m.invoke(emulator, args)));
        RecordStoreCache cache = pages(2);
        putAll(cache, "a", 0, 20);
        // The flag is set only after page 0 holds its 20 entries, so the next put needs to save
        // page 0 to switch to page 1, and it cannot.
        full[0] = true;
        ContactRecord c = new ContactRecord();
        c.uid = "b0";
        // page 0 cannot be saved, so the switch to page 1 fails and page 0 stays in memory
        assertFalse(cache.put(c));
        full[0] = false;
        // With space available again, the flush writes the kept page 0, so a fresh cache finds a0.
        cache.flush();
        assertNotNull(pages(2).get("a0"));
    }

    private static void freshCaches() throws Exception {
        // PreferenceStore keeps its instances in a static Hashtable; clearing that table makes
        // getInstance build new instances.
        Field cache = PreferenceStore.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Hashtable) cache.get(null)).clear();
    }
}
