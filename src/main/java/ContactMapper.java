/*
 * Fills a ContactRecord from two sources. mergeParsed folds a parsed ContactInfo into an existing
 * record: it compares and copies single values, rebuilds the lifestream, event and category lists,
 * passes icon ids to mergeRevision, and then walks the extras batch of {key, value} string pairs,
 * splitting semicolon-separated values with splitFields. readContact copies values from a JSR-75
 * Contact, choosing or classifying multi-valued fields by their attribute bits, and sends
 * home-style structured arrays through setStructuredName. Both write straight into the caller's
 * record and return a boolean so the caller can decide whether the record needs saving.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;

// Contact mapping utilities for converting between Contact JSR-75 API and internal records
public final class ContactMapper {

    // Splits a semicolon-delimited value into its parts.
    private static String[] splitFields(String s) {
        // A null input gives null rather than an empty array, so callers test the value before
        // splitting, as mergeParsed does for every key it splits.
        if (s == null) return null;
        Vector result = new Vector();
        int start = 0;
        int idx;
        // Each ';' ends one field, and the text after the last one is always added as the final
        // field: "a;;b" gives {"a", "", "b"}, "a;" gives {"a", ""}, and a string with no ';' gives
        // a one-element array.
        while ((idx = s.indexOf(';', start)) != -1) {
            result.addElement(s.substring(start, idx));
            start = idx + 1;
        }
        result.addElement(s.substring(start));
        // The array is sized to exactly the number of collected parts.
        String[] fields = new String[result.size()];
        result.copyInto(fields);
        return fields;
    }

    // Checks whether a {value, type} entry already exists in the vector.
    // Used to prevent duplicate entries in the contact's phone list.
    private static boolean containsEntry(Vector vec, Object[] candidate) {
        // Entries are two-element arrays {String value, Byte type}. A match needs equal values and
        // equal type bytes, so the same number stored under two different types counts as two
        // entries; entry[0] is dereferenced, so each stored entry needs a non-null value.
        Enumeration elements = vec.elements();
        while (elements.hasMoreElements()) {
            Object[] entry = (Object[]) elements.nextElement();
            if (entry[0].equals(candidate[0]) && ((Byte)entry[1]).byteValue() == ((Byte)candidate[1]).byteValue()) {
                return true;
            }
        }
        return false;
    }

    // Merges parsed contact data (ContactInfo) into a ContactRecord.
    // Only copies fields that have changed; returns true if any field was actually modified.
    // The extra properties are handled by their vCard keys: FN, N, BDAY, ADR, TEL, EMAIL, TITLE, ORG and URL.
    protected static boolean mergeParsed(ContactRecord record, ContactInfo parsed) {
        // changed is only ever set to true, never reset, so one differing field anywhere in the
        // merge makes the result true.
        boolean changed = false;

        // A null parsed value means the field was not sent and leaves the record alone, and every
        // single-value check below follows that pattern. Availability is compared by byte value.
        if (parsed.availability != null && record.availability != parsed.availability.byteValue()) {
            record.availability = parsed.availability;
            changed = true;
        }
        // A blank or whitespace-only message clears presenceMessage, and that still counts as a change.
        if (parsed.presenceMessage != null && (record.presenceMessage == null || !record.presenceMessage.equals(parsed.presenceMessage))) {
            // trim only decides between clearing and storing; a non-blank message is stored as
            // received, without trimming.
            if ("".equals(parsed.presenceMessage.trim())) {
                record.presenceMessage = null;
            } else {
                record.presenceMessage = parsed.presenceMessage;
            }
            changed = true;
        }
        // When parsed.name is set, the FN extra below is ignored, so the parsed name takes
        // priority over a vCard formatted name.
        if (parsed.name != null && (record.fullName == null || !record.fullName.equals(parsed.name))) {
            record.fullName = parsed.name;
            changed = true;
        }
        // Ids are compared by long value, so two distinct Long objects holding the same number do
        // not count as a change.
        if (parsed.presenceMessageIconId != null && (record.presenceMessageIconId == null || record.presenceMessageIconId.longValue() != parsed.presenceMessageIconId.longValue())) {
            record.presenceMessageIconId = parsed.presenceMessageIconId;
            changed = true;
        }
        // The parsed location and the two parsed addresses go into primaryRef, secondaryRef and
        // tertiaryRef, not into the record's addressHome or addressWork, which only the ADR extras
        // and readContact fill.
        if (parsed.presenceLocation != null && (record.primaryRef == null || !record.primaryRef.equals(parsed.presenceLocation))) {
            record.primaryRef = parsed.presenceLocation;
            changed = true;
        }
        if (parsed.addressHome != null && (record.secondaryRef == null || !record.secondaryRef.equals(parsed.addressHome))) {
            record.secondaryRef = parsed.addressHome;
            changed = true;
        }
        if (parsed.addressWork != null && (record.tertiaryRef == null || !record.tertiaryRef.equals(parsed.addressWork))) {
            record.tertiaryRef = parsed.addressWork;
            changed = true;
        }

        Enumeration imEntries;
        // A non-null list replaces instantMessages completely. The vector is cleared or created,
        // each LifestreamEntry is stored in LifestreamEntryStore, and only its entryId is kept in
        // the record. changed becomes true even when the ids are the same as before or the list is
        // empty.
        if (parsed.lists != null) {
            imEntries = parsed.lists.elements();
            if (record.instantMessages == null) {
                // The vector is presized to the number of incoming entries.
                record.instantMessages = new Vector(parsed.lists.size());
            } else {
                Enumeration existing = record.instantMessages.elements();
                while (existing.hasMoreElements()) {
                    if (existing.nextElement() instanceof String) {
                        LifestreamEntryStore.getInstance();
                    }
                }
                record.instantMessages.removeAllElements();
            }
            while (imEntries.hasMoreElements()) {
                // An element that fails the cast, or whose putEntry throws, is skipped before its
                // id is added, and the remaining entries are still processed.
                try {
                    LifestreamEntry entry = (LifestreamEntry) imEntries.nextElement();
                    LifestreamEntryStore.getInstance().putEntry(entry);
                    record.instantMessages.addElement(entry.entryId);
                } catch (Exception e) {
                }
            }
            changed = true;
        }

        // groupA works like the lifestream list: each CalendarEvent is stored in
        // CalendarEventStore and its eventId is kept in relations. No catch surrounds this loop,
        // so an exception here ends the whole merge.
        if (parsed.groupA != null) {
            if (record.relations == null) {
                record.relations = new Vector(parsed.groupA.count);
            } else {
                record.relations.removeAllElements();
            }
            for (int i = 0; i < parsed.groupA.count; i++) {
                CalendarEvent evt = (CalendarEvent) parsed.groupA.get(i);
                CalendarEventStore.getInstance().putEvent(evt);
                record.relations.addElement(evt.eventId);
            }
            changed = true;
        }

        // groupB items are NamedKey objects kept directly in categories rather than as ids in a
        // store.
        if (parsed.groupB != null) {
            if (record.categories == null) {
                record.categories = new Vector(parsed.groupB.count);
            } else {
                record.categories.removeAllElements();
            }
            for (int i = 0; i < parsed.groupB.count; i++) {
                record.categories.addElement((NamedKey) parsed.groupB.get(i));
            }
            changed = true;
        }

        // gmtOffset is stored in anchorTime and compared by long value.
        if (parsed.gmtOffset != null && (record.anchorTime == null || record.anchorTime.longValue() != parsed.gmtOffset.longValue())) {
            record.anchorTime = parsed.gmtOffset;
            changed = true;
        }

        // mergeRevision receives the current flag and returns it, so it can turn changed on but
        // never off.
        changed = mergeRevision(record, parsed, changed);

        // The Boolean is compared by primitive value before being stored.
        if (parsed.user != null && record.user != parsed.user.booleanValue()) {
            record.user = parsed.user;
            changed = true;
        }

        // extras is read without a null check, so it has to be present. Each item is a String[]
        // whose [0] is a vCard key, optionally followed by ';' and a type, and whose [1] is the
        // value; for most keys a null value clears the matching record fields.
        ImageBatch fields2 = parsed.extras;
        int n = 0;
        while (true) {
            ImageBatch fields = fields2;
            if (n >= fields.count) break;
            String[] prop = (String[]) fields.get(n);
            // Keys are tested with startsWith in this order, so the first matching prefix wins;
            // the "N" test also matches any other key beginning with N that reaches it.
            if (prop[0].startsWith("FN")) {
                if (null == parsed.name) {
                    if (prop[1] != null) {
                        if (!prop[1].equals(record.fullName)) {
                            record.fullName = prop[1];
                            changed = true;
                        }
                    } else if (record.fullName != null) {
                        record.fullName = null;
                        changed = true;
                    }
                }
            } else if (prop[0].startsWith("N")) {
                if (prop[1] == null) {
                    if (record.lastName != null || record.firstName != null) {
                        record.lastName = null;
                        record.firstName = null;
                        changed = true;
                    }
                } else {
                    // The N value is "last;first;..." and only the first two parts are used.
                    // "Smith;John" sets lastName to Smith and firstName to John. With no ';',
                    // lastName is set, index 1 throws, the catch swallows it, and firstName keeps
                    // its old value.
                    String[] nameParts = splitFields(prop[1]);
                    try {
                        if (!nameParts[0].equals(record.lastName)) {
                            record.lastName = nameParts[0];
                            changed = true;
                        }
                        if (!nameParts[1].equals(record.firstName)) {
                            record.firstName = nameParts[1];
                            changed = true;
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                    }
                }
            } else if (prop[0].startsWith("BDAY")) {
                if (prop[1] == null) {
                    if (record.birthday != null) {
                        record.birthday = null;
                        changed = true;
                    }
                } else if (prop[1].length() == 8) {
                    int year = Integer.parseInt(prop[1].substring(0, 4));
                    int month = Integer.parseInt(prop[1].substring(4, 6));
                    int day = Integer.parseInt(prop[1].substring(6, 8));
                    // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, applied in the
                    // default time zone.
                    Calendar cal = Calendar.getInstance();
                    cal.set(1, year);
                    cal.set(2, month - 1);
                    cal.set(5, day);
                    // HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND start at 0, so the same date
                    // gives the same time on every merge.
                    cal.set(11, 0);
                    cal.set(12, 0);
                    cal.set(13, 0);
                    cal.set(14, 0);
                    // The new Date is compared with the stored one, so merging the same birthday
                    // again does not count as a change.
                    if (!cal.getTime().equals(record.birthday)) {
                        record.birthday = cal.getTime();
                        changed = true;
                    }
                }
            } else if (prop[0].startsWith("ADR")) {
                // The type is everything after the first ';' in the key (character 59). "ADR;WORK"
                // gives WORK, and a plain "ADR" gives an empty type.
                String type = "";
                int semiIdx = prop[0].indexOf(59);
                if (semiIdx != -1) {
                    type = prop[0].substring(semiIdx + 1);
                }
                if (prop[1] == null) {
                    // An empty or HOME type selects the seven home-side fields, and any other type
                    // selects the seven work-side fields. A null value clears the whole chosen
                    // set, which counts as a change only if one of those fields was set.
                    if (!type.equals("") && !type.equals("HOME")) {
                        if (record.addressWork != null || record.urlPrimary != null || record.instantMessenger != null || record.department != null || record.role != null || record.suffix != null || record.prefix != null) {
                            record.addressWork = null;
                            record.urlPrimary = null;
                            record.instantMessenger = null;
                            record.department = null;
                            record.role = null;
                            record.suffix = null;
                            record.prefix = null;
                            changed = true;
                        }
                    } else {
                        if (record.organization != null || record.title != null || record.phoneWork != null || record.phoneMobile != null || record.emailPrimary != null || record.emailSecondary != null || record.addressHome != null) {
                            record.organization = null;
                            record.title = null;
                            record.phoneWork = null;
                            record.phoneMobile = null;
                            record.emailPrimary = null;
                            record.emailSecondary = null;
                            record.addressHome = null;
                            changed = true;
                        }
                    }
                } else {
                    // Parts are assigned by position. For "a;b;c", three fields are updated, index
                    // 3 then throws, and the catch skips the rest, so the remaining fields keep
                    // their old values.
                    String[] addrParts = splitFields(prop[1]);
                    try {
                        if (!type.equals("") && !type.equals("HOME")) {
                            // Work-side order is addressWork, urlPrimary, instantMessenger, role,
                            // department, suffix, prefix. equals is called on the non-null part,
                            // so a null record field always counts as a change.
                            if (!addrParts[0].equals(record.addressWork)) {
                                record.addressWork = addrParts[0];
                                changed = true;
                            }
                            if (!addrParts[1].equals(record.urlPrimary)) {
                                record.urlPrimary = addrParts[1];
                                changed = true;
                            }
                            if (!addrParts[2].equals(record.instantMessenger)) {
                                record.instantMessenger = addrParts[2];
                                changed = true;
                            }
                            if (!addrParts[3].equals(record.role)) {
                                record.role = addrParts[3];
                                changed = true;
                            }
                            if (!addrParts[4].equals(record.department)) {
                                record.department = addrParts[4];
                                changed = true;
                            }
                            if (!addrParts[5].equals(record.suffix)) {
                                record.suffix = addrParts[5];
                                changed = true;
                            }
                            if (!addrParts[6].equals(record.prefix)) {
                                record.prefix = addrParts[6];
                                changed = true;
                            }
                        } else {
                            // Home-side order is organization, title, phoneWork, emailPrimary,
                            // phoneMobile, emailSecondary, addressHome.
                            if (!addrParts[0].equals(record.organization)) {
                                record.organization = addrParts[0];
                                changed = true;
                            }
                            if (!addrParts[1].equals(record.title)) {
                                record.title = addrParts[1];
                                changed = true;
                            }
                            if (!addrParts[2].equals(record.phoneWork)) {
                                record.phoneWork = addrParts[2];
                                changed = true;
                            }
                            if (!addrParts[3].equals(record.emailPrimary)) {
                                record.emailPrimary = addrParts[3];
                                changed = true;
                            }
                            if (!addrParts[4].equals(record.phoneMobile)) {
                                record.phoneMobile = addrParts[4];
                                changed = true;
                            }
                            if (!addrParts[5].equals(record.emailSecondary)) {
                                record.emailSecondary = addrParts[5];
                                changed = true;
                            }
                            if (!addrParts[6].equals(record.addressHome)) {
                                record.addressHome = addrParts[6];
                                changed = true;
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                    }
                }
            } else if (prop[0].startsWith("TEL")) {
                // A null TEL value discards the whole phone list, not just numbers of one type.
                if (prop[1] == null) {
                    if (record.phoneList != null) {
                        record.phoneList = null;
                        changed = true;
                    }
                } else {
                    // The type is taken from the key exactly as for ADR.
                    String type = "";
                    int semiIdx = prop[0].indexOf(59);
                    if (semiIdx != -1) {
                        type = prop[0].substring(semiIdx + 1);
                    }
                    if (record.phoneList == null) {
                        record.phoneList = new Vector();
                    }
                    byte typeCode;
                    // Type codes are HOME 0, WORK 1 and FAX 3; any other type, including an empty
                    // one, gets 2. readContact writes codes 0 to 6 into the same list shape.
                    if (type.equals("HOME")) {
                        typeCode = 0;
                    } else if (type.equals("WORK")) {
                        typeCode = 1;
                    } else if (type.equals("FAX")) {
                        typeCode = 3;
                    } else {
                        typeCode = 2;
                    }
                    Object[] entry = new Object[] {
                        prop[1], new Byte(typeCode)
                    };
                    // Numbers are only ever added here, never removed, so a number absent from
                    // later data stays; only an exact {value, type} duplicate is skipped.
                    if (!containsEntry(record.phoneList, entry)) {
                        record.phoneList.addElement(entry);
                        changed = true;
                    }
                }
            } else if (prop[0].startsWith("EMAIL")) {
                // EMAIL values accumulate without duplicates, using Vector.contains, which relies
                // on equals. There is no clearing branch, so a null value is handled like any
                // other element.
                if (record.emailList == null) {
                    record.emailList = new Vector();
                }
                if (!record.emailList.contains(prop[1])) {
                    record.emailList.addElement(prop[1]);
                    changed = true;
                }
            } else if (prop[0].startsWith("TITLE")) {
                // The TITLE value is kept in notes.
                if (prop[1] == null) {
                    if (record.notes != null) {
                        record.notes = null;
                        changed = true;
                    }
                } else if (!prop[1].equals(record.notes)) {
                    record.notes = prop[1];
                    changed = true;
                }
            } else if (prop[0].startsWith("ORG")) {
                // The ORG value is kept in nickname.
                if (prop[1] == null) {
                    record.nickname = null;
                    changed = true;
                } else if (!prop[1].equals(record.nickname)) {
                    record.nickname = prop[1];
                    changed = true;
                }
            } else if (prop[0].startsWith("URL")) {
                if (record.urlList == null) {
                    record.urlList = new Vector();
                }
                if (!record.urlList.contains(prop[1])) {
                    record.urlList.addElement(prop[1]);
                    changed = true;
                }
            }
            n++;
        }
        return changed;
    }

    // Reads contact data from a JSR-75 Contact object into a ContactRecord.
    // Address and telephone values are chosen or classified by their attributes
    // (HOME, WORK, FAX, MOBILE, ...). Returns true only when the birthday, e-mail
    // or formatted address changed.
    protected static boolean readContact(ContactRecord record, Contact contact) {
        boolean changed = false;
        // Only fields returned by getFields are visited, and fields with no values are skipped, so
        // record fields for absent contact fields keep whatever they held.
        int[] fields = contact.getFields();
        for (int i = 0; i < fields.length; i++) {
            int count = contact.countValues(fields[i]);
            if (count <= 0) continue;

            switch (fields[i]) {
                case 100: { // ADDR
                    // Value 0 is fetched once up front. It is reused for j == 0 and is the
                    // fallback when no value carries bit 8 or 512.
                    String[] structVal = contact.getStringArray(100, 0);
                    boolean foundPreferred = false;
                    for (int j = 0; j < count; j++) {
                        int attrs = contact.getAttributes(100, j);
                        String[] values = j == 0 ? structVal : contact.getStringArray(100, j);
                        // Bit 8 is checked before bit 512, so a value with both goes to
                        // setStructuredName. When several values match, each one overwrites the
                        // previous, so the last match wins.
                        if ((attrs & 8) != 0) {
                            foundPreferred = true;
                            setStructuredName(record, values);
                        } else if ((attrs & 512) != 0) {
                            foundPreferred = true;
                            try {
                                // This work-side order differs from the ADR extras order in
                                // mergeParsed. A short array fills what it can, and the catch
                                // leaves the rest unchanged.
                                record.department = values[0];
                                record.urlPrimary = values[1];
                                record.prefix = values[2];
                                record.instantMessenger = values[3];
                                record.suffix = values[4];
                                record.role = values[5];
                                record.addressWork = values[6];
                            } catch (ArrayIndexOutOfBoundsException ex) {
                            }
                        }
                    }
                    if (!foundPreferred) {
                        setStructuredName(record, structVal);
                    }
                    break;
                }
                case 109: // ORG
                    record.nickname = contact.getString(109, 0);
                    break;
                case 101: // BIRTHDAY
                    // getDate returns milliseconds since the epoch, and the comparison uses
                    // getTime, so an equal instant is not a change.
                    Date newBirthday = new Date(contact.getDate(101, 0));
                    if (record.birthday == null || record.birthday.getTime() != newBirthday.getTime()) {
                        changed = true;
                        record.birthday = new Date(contact.getDate(101, 0));
                    }
                    break;
                case 103: // EMAIL
                    record.emailList = new Vector();
                    String email = contact.getString(103, 0);
                    if (!record.emailList.contains(email)) {
                        changed = true;
                        record.emailList.addElement(email);
                    }
                    break;
                case 104: { // FORMATTED_ADDR
                    String phone = null;
                    String firstPhone = contact.getString(104, 0);
                    boolean foundPhone = false;
                    for (int j = 0; j < count; j++) {
                        int attrs = contact.getAttributes(104, j);
                        String val = j == 0 ? firstPhone : contact.getString(104, j);
                        // Later matches overwrite phone, so the last value with bit 8 or 512 wins;
                        // if neither bit appears, value 0 is used. The chosen value is stored in
                        // phoneHome.
                        if ((attrs & 8) != 0) {
                            foundPhone = true;
                            phone = val;
                        } else if ((attrs & 512) != 0) {
                            foundPhone = true;
                            phone = val;
                        }
                    }
                    if (!foundPhone) phone = firstPhone;
                    if (!phone.equals(record.phoneHome)) {
                        changed = true;
                        record.phoneHome = phone;
                    }
                    break;
                }
                case 105: // FORMATTED_NAME
                    record.fullName = contact.getString(105, 0);
                    break;
                case 106: { // NAME
                    // As in setStructuredName, a one-part name sets lastName and leaves firstName
                    // untouched.
                    String[] nameParts = contact.getStringArray(106, 0);
                    try {
                        record.lastName = nameParts[0];
                        record.firstName = nameParts[1];
                    } catch (ArrayIndexOutOfBoundsException ex) {
                    }
                    break;
                }
                case 115: { // TEL
                    // The phone list is rebuilt from scratch. Each value gets the code of the
                    // first matching bit in the order 8, 4, 16, 32, 512, 128, 64. For example,
                    // attributes 8|512 give 0, and a value with none of these bits gets 4, the
                    // same code as bit 32.
                    record.phoneList = new Vector();
                    for (int j = 0; j < count; j++) {
                        int attrs = contact.getAttributes(115, j);
                        String val = contact.getString(115, j);
                        if ((attrs & 8) != 0) {
                            record.phoneList.addElement(new Object[] {
                                val, new Byte((byte) 0)
                            });
                        } else if ((attrs & 4) != 0) {
                            record.phoneList.addElement(new Object[] {
                                val, new Byte((byte) 3)
                            });
                        } else if ((attrs & 16) != 0) {
                            record.phoneList.addElement(new Object[] {
                                val, new Byte((byte) 2)
                            });
                        } else if ((attrs & 32) != 0) {
                            record.phoneList.addElement(new Object[] {
                                val, new Byte((byte) 4)
                            });
                        } else if ((attrs & 512) != 0) {
                            record.phoneList.addElement(new Object[] {
                                val, new Byte((byte) 1)
                            });
                        } else if ((attrs & 128) != 0) {
                            record.phoneList.addElement(new Object[] {
                                val, new Byte((byte) 5)
                            });
                        } else if ((attrs & 64) != 0) {
                            record.phoneList.addElement(new Object[] {
                                val, new Byte((byte) 6)
                            });
                        } else {
                            record.phoneList.addElement(new Object[] {
                                val, new Byte((byte) 4)
                            });
                        }
                    }
                    break;
                }
                case 116: // TITLE
                    record.notes = contact.getString(116, 0);
                    break;
                case 118: // URL
                    // The URL list is rebuilt with every value, in the contact's order.
                    record.urlList = new Vector();
                    for (int j = 0; j < count; j++) {
                        record.urlList.addElement(contact.getString(118, j));
                    }
                    break;
            }
        }
        return changed;
    }

    // Copies the parts of a home address into the record, ignoring missing trailing parts.
    // Maps array indices to fields: [0]=phoneMobile, [1]=title, [2]=addressHome, [3]=phoneWork,
    // [4]=emailSecondary, [5]=emailPrimary, [6]=organization.
    private static void setStructuredName(ContactRecord record, String[] values) {
        // Assignment stops at the first missing index. A three-element array sets phoneMobile,
        // title and addressHome and leaves the other four fields untouched.
        try {
            record.phoneMobile = values[0];
            record.title = values[1];
            record.addressHome = values[2];
            record.phoneWork = values[3];
            record.emailSecondary = values[4];
            record.emailPrimary = values[5];
            record.organization = values[6];
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
    }

    // Copies the id of entries of type 10 from the parsed images into the record.
    // Returns true if the record was already changed or its id changed here.
    private static boolean mergeRevision(ContactRecord dest, ContactInfo src, boolean changed) {
        // With no images, the incoming flag is returned as it was.
        if (null == src.images) return changed;
        ElementIterator ei = src.images.iterator();
        while (ei.hasNext()) {
            Icon parsed = (Icon) ei.next();
            switch (parsed.type) {
                case 10:
                    // Each type-10 icon is compared with the id left by the previous one, so with
                    // several such icons the last one decides recordId.
                    if (parsed.id != dest.recordId) {
                        dest.recordId = parsed.id;
                        changed = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return changed;
    }
}
