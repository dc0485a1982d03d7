/*
 * Stand-in for the JSR-75 (PIM) API: the address book list. See PIM.java.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
