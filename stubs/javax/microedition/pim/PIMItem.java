/*
 * Stand-in for the JSR-75 (PIM) API: one entry with its fields. See PIM.java.
 */
package javax.microedition.pim;

public interface PIMItem {
	int[] getFields();

	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	int getAttributes(int field, int index);

	long getDate(int field, int index);
}
