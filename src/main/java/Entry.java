/**
 * Plain record holding a name, a kind byte and a long offset.
 */
public final class Entry {
	public String name;
	public byte kind;
	public long offset;

	public Entry(Settings owner) {
	}
}
