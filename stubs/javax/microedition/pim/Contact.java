/*
 * Stand-in for the JSR-75 (PIM) API: one address book entry. The field ids are those of JSR-75
 * (the program uses them as numeric literals); only those PIM.java reads by name. See PIM.java.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
	int ADDR = 100, BIRTHDAY = 101, NAME = 106;
}
