import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Caches downloaded images in a record store and serves them to requesters.
 */
public final class ImageCache implements ImageLoadListener, Runnable {

	/**
	 * Created lazily by getInstance(), which also starts the worker thread.
	 */
	private static ImageCache instance;

	// synchronized list of loaded images whose data waits to be stored:
	final Vector pendingQueue = new Vector();
	// synchronized list of images to retrieve from cache:
	private final Vector retrieveQueue = new Vector();
	// synchronized list of batches of images to fetch:
	private final Vector batchQueue = new Vector();

	// ordered list, LRU at the head, MRU at the tail
	private final Vector recentKeys = new Vector();

	// mapping source key Icon -> Integer representing the record ID in the store
	private final Hashtable recordIds = new Hashtable();
	/**
	 * Store "ImageIndex" holds record 1 (LRU order), record 2 (key to record ID index) and one
	 * record per cached image.
	 */
	private RecordStore indexStore;

	// private records & indexes
	private static final int MRU_INDEX = 1;
	/**
	 * Records 1 and 2 are reserved in run() by adding two empty records to a new store, so image
	 * records always get later IDs.
	 */
	private static final int INDEX_INDEX = 2;

	// maximum number of images that pendingQueue can hold
	// older ones get evicted
	private static final int MAX_PENDING_QUEUE = 40;

	// synchronized mapping of source Icon -> LoadableImage of image
	// loads that are currently in progress (i.e. that have been sent
	// to the remote server(s) and no response received as yet).
	private final Hashtable inProgress = new Hashtable();
	// LoadableImages whose Icon another LoadableImage was loading when their batch was taken;
	// removeInProgress() queues them again as a batch once a load ends.
	private final Vector waiting = new Vector();

	private volatile boolean running = false;
	private volatile boolean workPending;
	private volatile boolean sleeping = false;
	private Thread worker;

	/**
	 * The worker starts at once and opens the store itself in run(), not here.
	 */
	private ImageCache() {
		worker = new Thread(this);
		worker.start();
	}

	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	private int totalBytes = 0;

	/**
	 * Record 2 layout: int totalBytes, then (Icon, int record ID) pairs. No count is written;
	 * loadIndex reads pairs until the bytes run out.
	 */
	private void saveIndex() throws IOException, RecordStoreException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(totalBytes);
		Enumeration e = recordIds.keys();
		while (e.hasMoreElements()) {
			Icon x = (Icon) e.nextElement();
			int rID = ((Integer) recordIds.get(x)).intValue();
			x.writeChecked(dos);
			dos.writeInt(rID);
		}
		byte[] bytez = baos.toByteArray();
		indexStore.setRecord(INDEX_INDEX, bytez, 0, bytez.length);
	}

	/**
	 * An empty record yields null from getRecord, so a freshly reserved index leaves recordIds
	 * empty and totalBytes at 0.
	 */
	private void loadIndex() throws IOException, RecordStoreException {
		byte[] bytez = indexStore.getRecord(INDEX_INDEX);
		if (bytez != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytez);
			DataInputStream dis = new DataInputStream(bais);
			totalBytes = dis.readInt();
			while (dis.available() > 0) {
				Icon x = Icon.fromStream(dis);
				int rID = dis.readInt();
				recordIds.put(x, new Integer(rID));
			}
		}
	}

	/**
	 * Returns one LoadableImage per key at the same index. An in-progress load for the same Icon
	 * is reused unless cancelled. Cache lookup and fetching happen later on the worker thread.
	 */
	public final LoadableImage[] requestImages(ImageLoadListener l, Icon[] items) {
		LoadableImage[] batch = new LoadableImage[items.length];
		LoadableImage x;
		for (int i = items.length - 1; i >= 0; i--) {
			x = null;
			synchronized (inProgress) {
				if (inProgress.containsKey(items[i])) {
					x = (LoadableImage) inProgress.get(items[i]);
					if (x.isCancelled()) {
						x.destroy((byte) 10, "LoadableImage.destroy() called. Download prevented by ImageStore.");
						x = null;
					}
				}
				if (null == x) {
					x = new LoadableImage(this, l, items[i]);
					x.addListener(this);
				}
			}
			batch[i] = x;
		}
		synchronized (batchQueue) {
			batchQueue.addElement(batch);
		}
		wakeWorker();
		return batch;
	}

	/**
	 * Writes keys LRU first, MRU last; run() reads them back in the same order into recentKeys.
	 */
	private void saveOrder() throws IOException, RecordStoreException {
		Enumeration e = recentKeys.elements();
		Icon x;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		while (e.hasMoreElements()) {
			x = (Icon) e.nextElement();
			x.writeChecked(dos);
		}
		byte[] bytez = baos.toByteArray();
		indexStore.setRecord(MRU_INDEX, bytez, 0, bytez.length);
	}

	/**
	 * Deletes half the tracked images plus one, oldest first: 7 keys removes 4, 1 key removes 1.
	 * With no keys left it throws, which ends processPendingLoad's retry loop and is swallowed in
	 * run().
	 */
	private void evictOldest() {
		if (recentKeys.size() == 0)
			throw new RuntimeException("No images left to delete!");
		int numToDelete = (recentKeys.size() / 2) + 1;
		try {
			Icon key;
			int rID;
			for (int i = 0; i < numToDelete; i++) {
				// always take the current head, i.e. the least recently used
				key = (Icon) recentKeys.elementAt(0);
				recentKeys.removeElementAt(0);
				rID = ((Integer) recordIds.get(key)).intValue();
				int rSize = indexStore.getRecordSize(rID);
				indexStore.deleteRecord(rID);
				totalBytes -= rSize;
				recordIds.remove(key);
			}
			indexStore.closeRecordStore();
			indexStore = RecordStore.openRecordStore("ImageIndex",true);
			saveIndex();
			saveOrder();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order record must be non-empty for the index to be loaded. An empty store gets its two
	 * reserved records instead.
	 */
	public final void run() {

		// load up cached image keys, LRU first
		try {

			indexStore = RecordStore.openRecordStore("ImageIndex",true);

			if(indexStore.getNumRecords() > 0){
				byte[] orderBytes = indexStore.getRecord(MRU_INDEX);
				if(orderBytes != null){
					ByteArrayInputStream bais = new ByteArrayInputStream(orderBytes);
					DataInputStream dis = new DataInputStream(bais);
					while(dis.available() > 0){
						recentKeys.addElement(Icon.fromStream(dis));
					}
					loadIndex();

				}

			}else{
				// Reserve record 1 for the LRU ordering
				indexStore.addRecord(null, 0, 0);

				// Reserve record 2 for recordIds
				indexStore.addRecord(null, 0, 0);
			}


		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Priority per pass: cached retrievals, then new batches, then storing loaded data. Each
		// pass yields first. The worker sleeps only when all three find nothing. Any Throwable is
		// swallowed so the thread never exits.
		while (true) {
			try {
				// Cleared before checking the queues, so a wakeWorker() call during the pass keeps
				// the loop from sleeping.
				workPending = false;
				Thread.yield();
				if (!retrieveCached()) {
					if (!processBatch()) {
						if (!processPendingLoad()) {
							if (!workPending) {
								try {
									// wakeWorker() takes the same monitor, so it cannot run
									// between setting sleeping and waiting, and workPending is
									// tested again under it, so a wakeWorker() since the test
									// above is not lost; the loop also absorbs spurious wakeups.
									synchronized (this) {
										sleeping = !workPending;
										while (sleeping) {
											this.wait();
										}
									}
								} catch (InterruptedException e) {
								}
							}
						}
					}
				}
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Returns true whenever a batch was taken, even if every entry was cancelled. Cached keys go
	 * to retrieveQueue. Keys not cached and not already in progress are sent together in one
	 * network request; an entry already in progress is skipped, and one whose key another
	 * LoadableImage is loading waits for that load.
	 */
	private boolean processBatch() {
		LoadableImage[] batch;
		LoadableImage x;
		synchronized (batchQueue) {
			if (batchQueue.size() > 0) {
				batch = (LoadableImage[]) batchQueue.elementAt(0);
				batchQueue.removeElementAt(0);
			} else {
				batch = null;
			}
		}
		if (null == batch)
			return false;
		Icon key;
		ImageBatch batchCenter = null;
		for (int i = batch.length - 1; i >= 0; i--) {
			x = batch[i];
			if (x.isCancelled())
				continue;
			key = x.dataSource;
			if (recordIds.containsKey(key)) {
				synchronized (retrieveQueue) {
					retrieveQueue.addElement(x);
				}
				wakeWorker();
			} else {
				synchronized (inProgress) {
					if (!inProgress.containsKey(key)) {
						if (null == batchCenter) {
							batchCenter = new ImageBatch();
						}
						batchCenter.add(x);
						inProgress.put(key, x);
					} else if (inProgress.get(key) != x) {
						waiting.addElement(x);
					}
				}
			}
		}
		if (null != batchCenter) {
			LoadableImage[] batchIn = new LoadableImage[batchCenter.count];
			batchCenter.toArray(batchIn);
			RequestController.getInstance().sendImages(batchIn);
		}
		return true;
	}

	/**
	 * Trims the queue to MAX_PENDING_QUEUE by destroying the oldest entries, then stores the
	 * newest. With 43 queued, the 3 oldest are destroyed and the tail entry is saved.
	 */
	private boolean processPendingLoad() {
		LoadableImage x;
		synchronized (pendingQueue) {
			while (pendingQueue.size() > MAX_PENDING_QUEUE) {
				x = (LoadableImage) pendingQueue.elementAt(0);
				pendingQueue.removeElementAt(0);
				x.destroy((byte) 10, "LoadableImage.destroy() called. Download prevented by ImageStore.");
				removeInProgress(x);
			}
			if (pendingQueue.size() > 0) {
				x = (LoadableImage) pendingQueue.elementAt(pendingQueue.size() - 1);
				pendingQueue.removeElementAt(pendingQueue.size() - 1);
			} else {
				x = null;
			}
		}
		if (null == x)
			return false;
		boolean saved = false;
		while (!saved) {
			try {
				int rID = 0;
				try {
					rID = indexStore.addRecord(x.data, 0, x.data.length);
				} catch (RecordStoreFullException e) {
					throw e;
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				// totalBytes tracks stored image bytes; evictOldest() subtracts each deleted
				// record's size.
				this.totalBytes += x.data.length;
				recordIds.put(x.dataSource, new Integer(rID));
				try {
					saveIndex();
					recentKeys.removeElement(x.dataSource);
					recentKeys.addElement(x.dataSource);
					saveOrder();
				} catch (RecordStoreFullException e) {
					// Removed, with its record and bytes, before evicting so the index rewritten by
					// evictOldest() does not list this entry; the retry adds it again.
					recordIds.remove(x.dataSource);
					recentKeys.removeElement(x.dataSource);
					this.totalBytes -= x.data.length;
					try {
						indexStore.deleteRecord(rID);
					} catch (RecordStoreException ex) {
						ex.printStackTrace();
					}
					throw e;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				saved = true;
			} catch (RecordStoreFullException e) {
				evictOldest();
				saved = false; //Try again
			}
		}
		// Leaves inProgress only after its data is stored, so requestImages() reuses this object
		// until then.
		removeInProgress(x);
		return true;
	}

	private void removeInProgress(LoadableImage x) {
		LoadableImage[] again = null;
		synchronized (inProgress) {
			if (inProgress.containsKey(x.dataSource)) {
				inProgress.remove(x.dataSource);
			}
			if (waiting.size() > 0) {
				again = new LoadableImage[waiting.size()];
				waiting.copyInto(again);
				waiting.removeAllElements();
			}
		}
		// The waiting entries are taken from the cache if this load stored their key, sent if
		// nothing loads it now, and wait again otherwise.
		if (null != again) {
			synchronized (batchQueue) {
				batchQueue.addElement(again);
			}
			wakeWorker();
		}
	}

	/**
	 * Serves the most recently queued retrieval first. Cancelled entries are consumed and still
	 * count as work. The key moves to the MRU end and the order is persisted before the data is
	 * delivered.
	 */
	private boolean retrieveCached() {
		LoadableImage x;
		synchronized (retrieveQueue) {
			x = null;
			if (retrieveQueue.size() > 0) {
				int sz = retrieveQueue.size() - 1;
				x = (LoadableImage) retrieveQueue.elementAt(sz);
				retrieveQueue.removeElementAt(sz);
			}
		}
		if (null == x)
			return false;
		else if (x.isCancelled())
			return true;
		Icon key = x.dataSource;
		if (recordIds.containsKey(key)) {
			int rID = ((Integer) recordIds.get(key)).intValue();
			byte[] imageData = null;
			try {
				imageData = indexStore.getRecord(rID);
				recentKeys.removeElement(key);
				recentKeys.addElement(key);
				saveOrder();
				x.onResult(imageData);
			} catch (RecordStoreNotFoundException e) {
				x.destroy((byte) 1, "Record store not found when retrieving image: "+e.getMessage()+", "+e.toString());
				e.printStackTrace();
			} catch (RecordStoreException e) {
				x.destroy((byte) 1, "Record store exception when retrieving image: "+e.getMessage()+", "+e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				x.destroy((byte) 1, "IOException when retrieving image: "+e.getMessage()+", "+e.toString());
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Sets workPending even when the worker is awake, so its current pass does not end in sleep.
	 */
	synchronized void wakeWorker() {
		workPending = true;
		if (sleeping) {
			sleeping = false;
			this.notify();
		}
	}

	/**
	 * Dropping the entry lets a later request for the same Icon start a fresh load.
	 */
	public final void onError(LoadableImage x, byte problem) {
		removeInProgress(x);
	}

	/**
	 * No action; loaded data reaches the cache through pendingQueue.
	 */
	public final void onLoaded(LoadableImage x) {
	}
}
