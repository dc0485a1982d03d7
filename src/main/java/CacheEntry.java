/**
 * Entry in a shared LRU queue. When the queue holds more than 40 entries,
 * the oldest entries are released and their images cancelled.
 */
public final class CacheEntry {
    private Object value; // image

    /**
     * One queue shared by every entry; index 0 is the oldest.
     */
    private static final ImageBatch lruCache = new ImageBatch(40);


    public CacheEntry(Object value) {
        this.value = value;
        // add to cache
        lruCache.add(this);
        evictOldest();
    }

    /**
     * Gets the value associated with this entry.
     *
     * @return The value associated with this entry.
     */
    public Object get() {
        // Moves this entry to the newest end; returns null once evicted.
        lruCache.remove(this);
        evictOldest();
        lruCache.add(this);
        return value;
    }

    private static void evictOldest() {
        // keep image cache size
        if (lruCache.count > 40) {
            // Size is read once: at 43, the three oldest are cancelled and removed.
            int n = lruCache.count;
            for (int i = 0; i < n - 40; i++) {
                Object r = ((CacheEntry) lruCache.get(0)).value;
                if (r != null) ((LoadableImage) r).cancel();

                ((CacheEntry) lruCache.get(0)).value = null;
                lruCache.removeAt(0);
            }
        }
    }
}
