/*
 * Stand-in for the JSR-75 (PIM) API, which no package registry serves: only the members the
 * program calls. See PIM.java.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException(String message) {
		super(message);
	}
}
