/*
 * Stand-in for the JSR-75 (PIM) API, which no package registry serves. It is the phone's address
 * book: openPIMList returns the contacts read from a plain text file named by the system property
 * "pim.contacts" (default: stubs/contacts.txt). An absent file is an empty address book.
 *
 * File format: one contact a block, blocks separated by a blank line, '#' starts a comment.
 * Each line is FIELD[;ATTR,ATTR...]=value, FIELD one of UID, NAME, FORMATTED_NAME, TEL, EMAIL,
 * ADDR, FORMATTED_ADDR, BIRTHDAY, ORG, TITLE, URL; ATTR one of HOME, WORK, MOBILE, FAX, PAGER,
 * OTHER, PREFERRED. NAME (family;given) and ADDR (pobox;extra;street;locality;region;postcode;
 * country) take their parts separated by ';'. BIRTHDAY is YYYY-MM-DD.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public abstract class PIM {
	public static final int CONTACT_LIST = 1;

	private static final String[] FIELD_NAMES = { "ADDR", "BIRTHDAY", "CLASS", "EMAIL", "FORMATTED_ADDR",
			"FORMATTED_NAME", "NAME", "NICKNAME", "NOTE", "ORG", "PHOTO", "PHOTO_URL", "PUBLIC_KEY",
			"PUBLIC_KEY_STRING", "REVISION", "TEL", "TITLE", "UID", "URL" };
	private static final String[] ATTR_NAMES = { "ASST", "AUTO", "FAX", "HOME", "MOBILE", "OTHER",
			"PAGER", "PREFERRED", "SMS", "WORK" };

	private static PIM instance;

	public static synchronized PIM getInstance() {
		if (instance == null)
			instance = new PIM() {
			};
		return instance;
	}

	/**
	 * A listType other than CONTACT_LIST gets a PIMException, but mode is never read, so any mode
	 * opens the list; JSR-75's openPIMList rejects an invalid mode with IllegalArgumentException.
	 */
	public PIMList openPIMList(int listType, int mode) throws PIMException {
		if (listType != CONTACT_LIST)
			throw new PIMException("list type not supported: " + listType);
		File file = new File(System.getProperty("pim.contacts", "stubs/contacts.txt"));
		final Vector contacts = new Vector();
		if (file.exists()) {
			try {
				read(file, contacts);
			} catch (IOException e) {
				throw new PIMException(file + ": " + e.getMessage());
			}
		}
		return new ContactList() {
			public Enumeration items() {
				return contacts.elements();
			}

			// close does nothing here, so items() keeps answering after it; a closed JSR-75 list
			// throws PIMException from items().
			public void close() {
			}
		};
	}

	private static void read(File file, Vector contacts) throws IOException, PIMException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			FileContact contact = null;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					contact = null;
					continue;
				}
				if (line.startsWith("#"))
					continue;
				int eq = line.indexOf('=');
				if (eq < 0)
					throw new PIMException("not FIELD=value: " + line);
				String[] key = split(line.substring(0, eq), ';');
				int field = indexOf(FIELD_NAMES, key[0]) + Contact.ADDR;
				if (field < Contact.ADDR)
					throw new PIMException("unknown field: " + key[0]);
				int attributes = 0;
				if (key.length > 1) {
					String[] names = split(key[1], ',');
					for (int i = 0; i < names.length; i++) {
						int bit = indexOf(ATTR_NAMES, names[i]);
						if (bit < 0)
							throw new PIMException("unknown attribute: " + names[i]);
						attributes |= 1 << bit;
					}
				}
				String text = line.substring(eq + 1).trim();
				Object value = text;
				if (field == Contact.NAME || field == Contact.ADDR)
					value = split(text, ';');
				else if (field == Contact.BIRTHDAY)
					value = new Long(parseDate(text));
				if (contact == null) {
					contact = new FileContact();
					contacts.addElement(contact);
				}
				contact.add(field, attributes, value);
			}
		} finally {
			in.close();
		}
	}

	private static long parseDate(String text) throws PIMException {
		String[] parts = split(text, '-');
		try {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.clear();
			calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
			return calendar.getTime().getTime();
		} catch (RuntimeException e) {
			throw new PIMException("not YYYY-MM-DD: " + text);
		}
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++)
			if (names[i].equalsIgnoreCase(name.trim()))
				return i;
		return -1;
	}

	private static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int i; (i = text.indexOf(separator, start)) >= 0; start = i + 1)
			parts.addElement(text.substring(start, i));
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** One contact of the file: per field, its values with their attributes, in file order. */
	private static final class FileContact implements Contact {
		private final Vector fields = new Vector();
		private final Hashtable values = new Hashtable();

		void add(int field, int attributes, Object value) {
			Integer key = new Integer(field);
			Vector list = (Vector) values.get(key);
			if (list == null) {
				fields.addElement(key);
				values.put(key, list = new Vector());
			}
			list.addElement(new Object[] { value, new Integer(attributes) });
		}

		public int[] getFields() {
			int[] result = new int[fields.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = ((Integer) fields.elementAt(i)).intValue();
			return result;
		}

		public int countValues(int field) {
			Vector list = (Vector) values.get(new Integer(field));
			return list == null ? 0 : list.size();
		}

		private Object[] entry(int field, int index) {
			Vector list = (Vector) values.get(new Integer(field));
			if (list == null || index < 0 || index >= list.size())
				throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
			return (Object[]) list.elementAt(index);
		}

		public String getString(int field, int index) {
			Object value = entry(field, index)[0];
			if (!(value instanceof String))
				throw new IllegalArgumentException("field " + field + " is not a string");
			return (String) value;
		}

		public String[] getStringArray(int field, int index) {
			Object value = entry(field, index)[0];
			if (!(value instanceof String[]))
				throw new IllegalArgumentException("field " + field + " is not a string array");
			return (String[]) value;
		}

		public int getAttributes(int field, int index) {
			return ((Integer) entry(field, index)[1]).intValue();
		}

		public long getDate(int field, int index) {
			Object value = entry(field, index)[0];
			if (!(value instanceof Long))
				throw new IllegalArgumentException("field " + field + " is not a date");
			return ((Long) value).longValue();
		}
	}
}
