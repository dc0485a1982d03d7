/*
 * Stand-in for the JSR-75 (PIM) API: a list of PIM items. See PIM.java.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	Enumeration items() throws PIMException;

	void close() throws PIMException;
}
