/*
 * Stand-in for the JSR-75 (PIM) API: one address book entry. The field ids and attribute bits are
 * those of JSR-75, which the program uses as numeric literals. See PIM.java.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
	int ADDR = 100, BIRTHDAY = 101, EMAIL = 103, FORMATTED_ADDR = 104, FORMATTED_NAME = 105,
			NAME = 106, ORG = 109, TEL = 115, TITLE = 116, UID = 117, URL = 118;

	int ATTR_FAX = 4, ATTR_HOME = 8, ATTR_MOBILE = 16, ATTR_OTHER = 32, ATTR_PAGER = 64,
			ATTR_PREFERRED = 128, ATTR_WORK = 512;
}
