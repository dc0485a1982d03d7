/*
 * Checks data-layer rules on plain objects, with no record store involved. Serializer must read
 * back every value type the stored preferences use. ContactRecord.importFromRecord must turn
 * vCard-style N and BDAY extras into name and birthday fields and report whether anything changed.
 * LifestreamEntry.toString must work without markup.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class DataRulesTest {

    /**
     * Writes through Serializer into memory and reads the bytes straight back, so a result equal
     * to the input shows that writing and reading agree.
     */
    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        Serializer.writeObject(o, new DataOutputStream(bout));
        return Serializer.readObject(new DataInputStream(new ByteArrayInputStream(bout.toByteArray())));
    }

    @Test
    public void serializerKeepsEveryStoredType() throws Exception {
        // Each entry holds a different value type, including a nested table keyed by Integer, an
        // object with a null field, and a vector holding a null element, so one equality check
        // covers them all.
        Hashtable prefs = new Hashtable();
        prefs.put("performance", new Byte((byte) 1));
        prefs.put("showprofile", Boolean.TRUE);
        prefs.put("current_version", "0.0.155");
        prefs.put("update_available", new SettingEntry(true, "k", null, "v"));
        Hashtable stamps = new Hashtable();
        stamps.put(new Integer(3), new Long(1234567890123L));
        prefs.put("timestamps", stamps);
        Vector v = new Vector();
        v.addElement(new Float(-1.5f));
        v.addElement(new Date(42L));
        v.addElement(null);
        prefs.put("vector", v);

        assertEquals(prefs, roundTrip(prefs));
        Object[] markup = new Object[] {"text", null, new Integer(5)};
        // Arrays do not override equals, so the markup array is compared element by element.
        assertArrayEquals(markup, (Object[]) roundTrip(markup));
    }

    @Test
    public void bdayInBasicFormatGivesMonthAndDay() {
        ContactInfo parsed = new ContactInfo("uid-1");
        // The eight digits carry no separators: four for the year, then two for the month, then
        // two for the day. Calendar counts months from zero, so month 12 is compared as DECEMBER.
        parsed.extras.add(new String[] {"BDAY", "19801225"});
        ContactRecord record = new ContactRecord();
        assertEquals(true, record.importFromRecord(parsed));
        Calendar cal = Calendar.getInstance();
        cal.setTime(record.birthday);
        assertEquals(1980, cal.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, cal.get(Calendar.MONTH));
        assertEquals(25, cal.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void mergingTheSameNameAndBirthdayAgainChangesNothing() throws Exception {
        ContactInfo parsed = new ContactInfo("uid-1");
        // The N value is split at the semicolon: its first part becomes lastName and its second
        // part becomes firstName.
        parsed.extras.add(new String[] {"N", "Baker;Anna"});
        parsed.extras.add(new String[] {"BDAY", "19850423"});
        ContactRecord record = new ContactRecord();
        assertTrue(record.importFromRecord(parsed));
        assertEquals("Baker", record.lastName);
        assertEquals("Anna", record.firstName);
        // The pause lets the clock move on, so when the second import of the same data still
        // returns false, the result depends on changed fields and not on the time.
        Thread.sleep(5);
        assertFalse(record.importFromRecord(parsed));
    }

    @Test
    public void lifestreamEntryWithoutMarkupPrints() {
        // Both markup arguments are null.
        assertTrue(new LifestreamEntry("e1", 0L, null, null).toString().startsWith("Lifestream[ID=e1"));
    }
}
