import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

// base class for RMS-backed caches
public abstract class RecordStoreCache {
    /**
     * Used both as the most entries a page takes before the next page is tried, and as the initial
     * capacity of new tables.
     */
    private static final int NUMBER_OF_PAGES = 20;

    private RecordStoreStorage store;
    // page currently held in memory
    private int currentPage = 0;
    private Hashtable currentTable;
    // boolean that is set if modifications are made to the cache
    private boolean dirty = false;

    // index page table
    private Hashtable index;
    // count of entries in each page
    private int[] counts;
    // last access time; a Long containing millisconds since the Epoch in UTC time
    private Hashtable timestamps;

    /**
     * This calls initStorage, which calls the abstract indexStoreName() before subclass fields are
     * initialised, so that override must not depend on subclass instance fields.
     */
    protected RecordStoreCache() {
        initStorage();
    }

    protected abstract String timestampStoreName();

    protected abstract String indexStoreName();

    protected abstract String pageStorePrefix();

    protected abstract int pageCount();

    protected abstract String toKey(Object obj);

    /**
     * The body runs only while store is null. A missing or unreadable index leaves an empty index;
     * the access times are loaded here too, so that eviction sees them after a restart.
     */
    protected final void initStorage() {
        if(store == null){
            try {
                store = new RecordStoreStorage();
            } catch (Exception ex) {
            }
            try {
                index = (Hashtable) store.loadObject(indexStoreName());
            } catch (IOException e) {
            }

            if (index == null) {
                index = new Hashtable(NUMBER_OF_PAGES);
            }
            try {
                timestamps = (Hashtable) store.loadObject(timestampStoreName());
            } catch (IOException e) {
            }
        }
    }

    public final Enumeration keys() {
        return index.keys();
    }

    /**
     * After selectPage, currentTable may still hold the previous page, so the key check only
     * succeeds when the key is really there. Returns null for an unknown key, a failed load, or a
     * failed save of the page being left.
     */
    protected final Object get(Object key) {
        synchronized(this) {
            // get page of key
            if (index.containsKey(key)) {
                final int pageNumber = ((Integer) index.get(key)).intValue();
                try {
                    selectPage(pageNumber);
                } catch (Exception ex) {
                    return null;
                }
                
                // this page is already in memory
                if (currentTable != null && currentTable.containsKey(key)) {
                    return currentTable.get(key);
                }
                
                // in another page, load it as the "current" page and return it
                try {
                    currentTable = loadPage(pageNumber);
                    return currentTable.get(key);
                } catch (Exception ex) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * The key is always derived from the value through toKey. Returns false if any step throws,
     * and true otherwise, whether the key was new or replaced.
     */
    protected final boolean put(Object value) {
        synchronized(this) {
            int pageNumber;
            try {
                if (!index.containsKey(toKey(value))) {
                    // Counts are rebuilt once from the index, so every page number stored in the
                    // index must be below pageCount().
                    if (counts == null) {
                        counts = new int[pageCount()];
                        final Enumeration pagesEnum = index.elements();
                        while (pagesEnum.hasMoreElements()) {
                            final Object pat = pagesEnum.nextElement();
                            if (pat != null) {
                                int pageB4 = (((Integer) pat).intValue());
                                counts[pageB4]++;
                            }
                        }
                    }

                    // find the first page available for use, or perform LRU if
                    // all pages full
                    for (int i = 0; ; i++) {
                        if (i >= counts.length) {
                            pageNumber = evictLeastUsed();
                            break;
                        }
                        if (counts[i] < NUMBER_OF_PAGES) {
                            pageNumber = i;
                            break;
                        }
                    }
                    // selectPage must run before loadPage. loadPage overwrites currentPage, and
                    // the page being left is saved under that number.
                    selectPage(pageNumber);
                    currentTable = loadPage(pageNumber);
                    currentTable.put(toKey(value), value);
                    index.put(toKey(value), new Integer(pageNumber));
                    counts[pageNumber] = counts[pageNumber] + 1;
                } else {
                    int page = ((Integer) index.get(toKey(value))).intValue();
                    selectPage(page);
                    currentTable = loadPage(page);
                    currentTable.put(toKey(value), value);
                    pageNumber = page;
                }

                // update page access time
                recordAccess(pageNumber);

                // sets changeflag
                dirty = true;
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Returns true even when the key is absent, and false only if loading or removing throws.
     */
    protected final boolean remove(Object key) {
        synchronized(this) {
            try {
                // get page of key
                if (index.containsKey(key)) {
                    int page = ((Integer) index.get(key)).intValue();
                    selectPage(page);
                    currentTable = loadPage(page);
                    currentTable.remove(key);
                    index.remove(key);
                    if (counts != null) {
                        counts[page]--;
                    }

                    // update page access time
                    recordAccess(page);

                    // sets changeflag
                    dirty = true;
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Saves only when switching to a different page. A save error is thrown to the caller, so the
     * page being left stays current and dirty, and the save is retried on the next switch or flush.
     */
    private void selectPage(int pageNo) throws IOException {
        synchronized(this) {
            // save the page that we're leaving
            if (currentPage != pageNo) {
                saveCurrent();
            }
        }
    }

    /**
     * dirty is cleared only after all three saves complete. If a save throws, the flag stays set.
     */
    private void saveCurrent() throws IOException {
        if (dirty) {
            // save the current page first, then the index and the access times;
            // each is saved to a record store in RMS
            store.saveObject(currentTable, pageStorePrefix() + currentPage);
            store.saveObject(index, indexStoreName());
            store.saveObject(timestamps, timestampStoreName());
        }
        dirty = false;
    }

    public final void flush() {
        synchronized(this) {
            try {
                saveCurrent();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Only pages with a recorded access can be chosen. With no recorded access, page 0 is evicted.
     * A stored time of 0 is treated as unset.
     */
    private int evictLeastUsed() {
        long oldestTime = 0;
        int oldestPage = 0;

        // find the least used page
        for (Enumeration pagesList = timestamps.keys(); pagesList.hasMoreElements();) {
            Integer page = (Integer) pagesList.nextElement();
            long pageTime = ((Long) timestamps.get(page)).longValue();
            if (oldestTime == 0 || oldestTime > pageTime) {
                oldestTime = pageTime;
                oldestPage = page.intValue();
            }
        }

        int pageNo = oldestPage;
        counts[pageNo] = 0;

        // delete references to the page numbers in the index
        for (Enumeration indexs = index.keys(); indexs.hasMoreElements();) {
            Object key = indexs.nextElement();
            if (((Integer) index.get(key)).intValue() == pageNo) {
                index.remove(key);
            }
        }
        // try and save the index to RMS
        try {
            store.saveObject(index, indexStoreName());
        } catch (Exception e) {
        }

        // delete the record store
        try {
            // Deleting the store makes the next loadPage of this number fail and start empty.
            // Clearing currentTable stops loadPage from returning the evicted table when
            // currentPage equals pageNo.
            RecordStore.deleteRecordStore(pageStorePrefix() + pageNo);
            if (currentPage == pageNo) {
                currentTable = null;
            }
        } catch (Exception ex) {
        }
        return pageNo;
    }

    /**
     * currentPage is updated before loading. On a failed load, a fresh empty table is returned and
     * currentTable is left as it was.
     */
    private Hashtable loadPage(int pageNo) {
        if (currentPage == pageNo) {
            if (currentTable != null) {
                final Hashtable result = currentTable;
                if (result == null) {
                    return new Hashtable(NUMBER_OF_PAGES);
                }
                return result;
            }
        }

        currentPage = pageNo;
        try {
            currentTable = (Hashtable) store.loadObject(pageStorePrefix() + pageNo);
            return currentTable;
        } catch (Exception ex) {
            return new Hashtable(NUMBER_OF_PAGES);
        }
    }

    /**
     * Access times are loaded lazily on first use, or started empty.
     */
    private void recordAccess(int pageNo) {
        if (timestamps == null) {
            try {
                timestamps = (Hashtable) store.loadObject(timestampStoreName());
            } catch (IOException e) {
            }
            if (timestamps == null) {
                timestamps = new Hashtable(pageCount());
            }
        }
        timestamps.put(new Integer(pageNo), new Long(System.currentTimeMillis()));
    }

    /**
     * Keys come out grouped by ascending page number. The outer loop ends once every index key is
     * collected, and keys must be Strings.
     */
    public final ImageBatch getKeysInOrder() {
        synchronized(this) {
            ImageBatch keys = new ImageBatch(index.size());
            // collect keys page by page
            int i = 0, page = 0;
            while(index.size() > i){
                Enumeration e = index.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    int keyPage = ((Integer) index.get(key)).intValue();
                    if (keyPage == page) {
                        keys.add(key);
                        i++;
                    }
                }           
                page++;
            }
            return keys;
        }
    }
}
