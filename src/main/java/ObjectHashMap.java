/**
 * A hash map of Node chains, keyed by hashCode and equals. size is the number of entries.
 */
public final class ObjectHashMap {
    /**
     * The table starts with 16 buckets and each rehash makes it 2n + 1 long (16, 33, 67, ...), so
     * after the first growth the bucket count is odd; a bucket is picked by modulo rather than by
     * a bit mask.
     */
    private Node[] table = new Node[16];
    public int size;

    public final Object get(Object key) {
        Node n = find(key);
        return n == null ? null : n.value;
    }

    public final boolean containsKey(Object key) {
        return find(key) != null;
    }

    private Node find(Object key) {
        // A null key fails here with a NullPointerException, since hashCode is called before any
        // lookup.
        int hash = key.hashCode();
        // Masking with 0x7fffffff clears the sign bit so a negative hashCode still gives a valid
        // index, for example -1 becomes 0x7fffffff, which is bucket 15 of 16.
        for (Node n = table[(hash & 0x7fffffff) % table.length]; n != null; n = n.next) {
            // The stored hash is compared first, so equals runs only on nodes whose full hash
            // matches.
            if (n.hash == hash && n.key.equals(key)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Inserts the pair, or replaces the value of an equal key.
     */
    public final void put(Object key, Object value) {
        int hash = key.hashCode();
        int index = (hash & 0x7fffffff) % table.length;
        for (Node n = table[index]; n != null; n = n.next) {
            if (n.hash == hash && n.key.equals(key)) {
                n.value = value;
                return;
            }
        }
        Node node = new Node(hash, key, value);
        // The new node is pushed onto the head of its chain.
        node.next = table[index];
        table[index] = node;
        // The table grows once entries exceed three quarters of the buckets: with 16 buckets,
        // adding the 13th entry (13 > 12) rehashes to 33.
        if (++size > table.length * 3 / 4) {
            rehash();
        }
    }

    public final void remove(Object key) {
        int hash = key.hashCode();
        int index = (hash & 0x7fffffff) % table.length;
        Node prev = null;
        // prev trails n, so removing the first node of a chain replaces the bucket head instead.
        for (Node n = table[index]; n != null; prev = n, n = n.next) {
            if (n.hash == hash && n.key.equals(key)) {
                if (prev == null) {
                    table[index] = n.next;
                } else {
                    prev.next = n.next;
                }
                size--;
                return;
            }
        }
    }

    public final void clear() {
        for (int i = 0; i < table.length; i++) {
            table[i] = null;
        }
        size = 0;
    }

    /**
     * Returns a copy of the keys; the map may be changed while walking it.
     */
    public final Object[] keys() {
        return collect(true);
    }

    public final Object[] values() {
        return collect(false);
    }

    /**
     * Iterates over a snapshot of the keys.
     */
    public final ElementIterator iterator() {
        return new ElementIterator(keys());
    }

    private Object[] collect(boolean keys) {
        // The array is sized by size and filled in bucket order, not insertion order.
        Object[] result = new Object[size];
        int i = 0;
        for (int b = 0; b < table.length; b++) {
            for (Node n = table[b]; n != null; n = n.next) {
                result[i++] = keys ? n.key : n.value;
            }
        }
        return result;
    }

    private void rehash() {
        Node[] old = table;
        table = new Node[old.length * 2 + 1];
        for (int b = 0; b < old.length; b++) {
            Node n = old[b];
            while (n != null) {
                Node next = n.next;
                // Each node is reindexed from its stored hash, so keys are not asked for hashCode
                // again; nodes land reversed at the head of their new chain.
                int index = (n.hash & 0x7fffffff) % table.length;
                n.next = table[index];
                table[index] = n;
                n = next;
            }
        }
    }
}
