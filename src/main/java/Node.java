/**
 * Chain entry with a fixed hash and key, a changeable value and a next link.
 */
final class Node {
	public final int hash;
	public final Object key;
	public Object value;
	public Node next;

	public Node(int hash, Object key, Object value) {
		this.hash = hash;
		this.key = key;
		this.value = value;
	}

}
