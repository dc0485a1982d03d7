/**
 * Walks a snapshot of elements (the keys of an ObjectHashMap), so the map may change meanwhile.
 */
public final class ElementIterator {
    private final Object[] elements;
    private int next;

    ElementIterator(Object[] elements) {
        this.elements = elements;
    }

    public final boolean hasNext() {
        return next < elements.length;
    }

    public final Object next() {
        return elements[next++];
    }
}
