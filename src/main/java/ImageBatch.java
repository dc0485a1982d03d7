/**
 * A growable list of objects over a public backing array. count is the number of elements; the
 * slots from count on are always null, so a walk over items may stop at the first null.
 */
public final class ImageBatch {
    public Object[] items;
    public int count;

    public ImageBatch() {
        this(10);
    }

    public ImageBatch(int capacity) {
        items = new Object[capacity];
    }

    /**
     * Appends the element, growing the array when it is full (also from length 0).
     */
    public final void add(Object element) {
        if (count == items.length) {
            Object[] grown = new Object[items.length * 2 + 1];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = element;
    }

    /**
     * Returns the element at the index without removing it.
     */
    public final Object get(int index) {
        return items[index];
    }

    /**
     * Removes the element at the index, shifts the rest down and returns the element.
     */
    public final Object removeAt(int index) {
        Object element = items[index];
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        items[--count] = null;
        return element;
    }

    /**
     * Removes the first element equal to the given one, if any.
     */
    public final void remove(Object element) {
        int index = indexOf(element);
        if (index >= 0) {
            removeAt(index);
        }
    }

    public final int indexOf(Object element) {
        for (int i = 0; i < count; i++) {
            if (items[i] == element || (element != null && element.equals(items[i]))) {
                return i;
            }
        }
        return -1;
    }

    public final boolean contains(Object element) {
        return indexOf(element) >= 0;
    }

    public final void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }

    public final Object[] toArray() {
        return toArray(new Object[count]);
    }

    /**
     * Copies the elements into the given array and returns that same array, so its runtime type
     * survives a cast.
     */
    public final Object[] toArray(Object[] array) {
        System.arraycopy(items, 0, array, 0, count);
        return array;
    }
}
