/*
 * Keeps a cache of contact records, keyed by device contact UID, in step with the device address
 * book and the network, and passes additions, updates and removals on to a SocialPhoneBook.
 * initInstance creates the single instance, and its constructor starts a thread. That thread's run
 * method loads the cached records, imports device contacts through JSR 75, then loops forever
 * issuing presence, contact and profile requests. Changes found by loadContacts, onResult and
 * storeContact collect in three queues. flushQueues hands those queues to the phone book once one
 * is set and no load is running. enqueueCommand and a Timer running SignalTask, armed by
 * scheduleTimer at updateIntervalMs, wake the loop, which waits on this object between rounds.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ContactManager extends RecordStoreCache implements LoadListener, Runnable 
{
    /**
     * Two hours (7,200,000 ms), chosen by applySettings when the performance setting is 0.
     */
    private static int recentTimeoutMs = 7200000;
	/**
	 * Fifteen minutes (900,000 ms), the starting interval and the one used when performance is 1.
	 */
	private static int defaultUpdateMs = 900000;
    private ContactList contactList;
    private SocialPhoneBook phoneBook;
    /**
     * addQueue, updateQueue and removeQueue hold records waiting to reach the phone book;
     * flushQueues drains them and loadContacts clears them at its start.
     */
    private Vector addQueue; 
    private Vector updateQueue;
    private Vector removeQueue;
    /**
     * String arrays from enqueueCommand, taken oldest first by the run loop, one request per pass.
     */
    private Vector commands;
    private static ContactManager instance;
    /**
     * Set before the constructor runs, so a concurrent caller of initInstance sees it and spins
     * until instance is assigned.
     */
    private static boolean instanceCreated = false;
    /**
     * True while loadContacts runs; flushQueues does nothing while it is set, so records queued
     * mid-import wait until the import ends.
     */
    private volatile boolean loading;
    /**
     * Static and read only when scheduleTimer arms the timer, so a new value takes effect at the
     * next scheduleTimer call.
     */
    private static volatile int updateIntervalMs = defaultUpdateMs;
    private Timer timer;
    /**
     * Set to start one round of network requests; run clears it after the round and waits while it
     * is false and no command is queued.
     */
    protected volatile boolean running;

    private ContactManager() {
        this.addQueue = new Vector();
        this.updateQueue = new Vector();
        this.removeQueue = new Vector();
        this.commands = new Vector();
        this.timer = null;
        
        // timer is still null here; with performance 0 this already schedules a timer, which run
        // replaces at startup.
        applySettings();
        (new Thread(this)).start();
    }

    /**
     * Maps the stored performance byte (default 1) to an update interval and reschedules the timer
     * only when the interval actually changes. Example: with performance 0 the interval goes from
     * 15 minutes to 2 hours and the timer is re-armed; a second call leaves it alone. Values other
     * than 0 and 1 change nothing.
     */
    public final void applySettings() {

        switch((Byte) PreferenceStore.getInstance("generalsettings").getValue("performance", new Byte( (byte)( 1 ) ) ) ) 
        {
            case 0:

                if (ContactManager.updateIntervalMs != ContactManager.recentTimeoutMs) {
                	ContactManager.updateIntervalMs = ContactManager.recentTimeoutMs;
                    scheduleTimer();
                }
                break;
            case 1:

                // Already at the default: return without rescheduling, so a pending signal keeps
                // its time.
                if (ContactManager.updateIntervalMs == ContactManager.defaultUpdateMs) {
                    return;
                }

                ContactManager.updateIntervalMs = ContactManager.defaultUpdateMs;
                scheduleTimer();
                break;
        }

    }

    public static ContactManager getInstance()
    {
        return initInstance(null);
    }

    /**
     * Only the first call constructs the manager and applies phoneBook; later calls ignore the
     * argument. If construction is still in progress on another thread, they yield until instance
     * is set. getInstance passes null, so a phone book is attached only when the first caller
     * supplies one or setPhoneBook is called.
     */
    public static ContactManager initInstance(final SocialPhoneBook phoneBook) {
        if (!instanceCreated) {
        	instanceCreated = true;
            ContactManager.instance = new ContactManager();
            if (null != phoneBook) {
            	ContactManager.instance.setPhoneBook(phoneBook);
            }
        } else {
        	while (ContactManager.instance == null) {
        		Thread.yield();
        	}
        }
        return ContactManager.instance;
    }

    /**
     * Attaching the phone book delivers whatever accumulated in the queues before it was set.
     */
    public final void setPhoneBook(final SocialPhoneBook phoneBook) {
        this.phoneBook = phoneBook;
        this.flushQueues();
    }

    /**
     * Delivers the queues in the order add, update, remove. Each queue is copied to an array and
     * emptied before the phone book call, and exceptions from that call are discarded, so entries
     * of a failed delivery are not queued again. With no phone book, or during a load, nothing
     * happens and the queues keep growing.
     */
    private void flushQueues() {
        if (!this.loading && this.phoneBook != null) {
            final ContactRecord[] contactRecordArray = (this.addQueue.size() > 0) ? new ContactRecord[this.addQueue.size()] : null;
            if (contactRecordArray != null) {
                this.addQueue.copyInto(contactRecordArray);
                this.addQueue.removeAllElements();
                try {
                	this.phoneBook.addContacts(contactRecordArray);
                }catch(Exception e){}
            }
            final ContactRecord[] contactRecordArray2 = (updateQueue.size() > 0) ? new ContactRecord[updateQueue.size()] : null;
            if (contactRecordArray2 != null) {
                updateQueue.copyInto(contactRecordArray2);
                updateQueue.removeAllElements();
                try {
                	this.phoneBook.updateContacts(contactRecordArray2);
                }catch(Exception e){}
            }
            final ContactRecord[] contactRecordArray3 = (removeQueue.size() > 0) ? new ContactRecord[removeQueue.size()] : null;
            if (contactRecordArray3 != null) {
                removeQueue.copyInto(contactRecordArray3);
                removeQueue.removeAllElements();
                try {
                	this.phoneBook.removeContacts(contactRecordArray3);
                }catch(Exception e){}
            }
        }
    }

    /**
     * Issues the same presence, contact and own-profile requests as a run-loop round, with this
     * object as listener instead of a ThrottledSink.
     */
    public final void subscribeUpdates() {
        RequestController.getInstance().requestPresence(this);
        RequestController.getInstance().requestInitialContacts(true, this);
        this.loadOwnProfile();
    }
    
    /**
     * contactList is cleared only when close succeeds; after a PIMException it stays set and the
     * next loadContacts reuses it.
     */
    private void closeContactList()
    {
        if (this.contactList != null) {
            try {
            	this.contactList.close();
            	this.contactList = null;
            }
            catch (PIMException pIMException) {
                pIMException.printStackTrace();
            }
        }
    }
    
    /**
     * Returns true at the first letter a–f in either case; decimal digits do not count, so "0123"
     * gives false, "01b3" gives true, and an empty string gives false.
     */
    private static boolean containsHexDigit(final String s) {
        int found = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if ((c < 'a' || c > 'f') && (c < 'A' || c > 'F')) {
                continue;
            }
            found = 1;
            break;
        }
        return found != 0;
    }
    
    /**
     * Imports the device address book into the cache. Stored records marked archived are matched
     * by UID against device contacts. A match is re-imported and stored again only if its hash
     * changed, and an unmatched device contact becomes a new record. Archived records whose UID no
     * longer appears on the device are removed. Results go to the add, update and remove queues
     * for flushQueues, and the method returns true on every path.
     */
    private boolean loadContacts(final boolean background)
    {
    	// Undelivered queue entries are dropped; the import refills the queues.
    	this.addQueue.removeAllElements();
    	this.removeQueue.removeAllElements();
        this.updateQueue.removeAllElements();
        this.loading = true;
        try {
            try {
                if (this.phoneBook != null && !background) {
                	this.phoneBook.showProgress((byte)1, 0.0f);
                }
                if (this.contactList == null) {
                	// In JSR 75, openPIMList(1, 1) opens PIM.CONTACT_LIST as READ_ONLY.
                	this.contactList = (ContactList) PIM.getInstance().openPIMList(1, 1);
                }
                if (this.phoneBook != null && !background) {
                	this.phoneBook.showProgress((byte)1, 0.1f);
                }
                // Starts with the key of every archived record; each UID found on the device is
                // taken out, so what remains at the end are records no longer on the device.
                final Vector vector = new Vector();
                final Enumeration keys = this.keys();
                while (keys.hasMoreElements()) {
                    final String s = (String) keys.nextElement();
                    if (this.getContact(s).archived) {
                        vector.addElement(s);
                    }
                }
                // Batches of 20: when one fills, it is written out and reused, so at most 20
                // pending records of each kind are held here.
                final ContactRecord[] newRecords = new ContactRecord[20];
                final ContactRecord[] changedRecords = new ContactRecord[20];
                int newCount = 0;
                int changedCount = 0;
                boolean hasHexDigit = false;
                final Enumeration items = this.contactList.items();
                float progress = 0.1f;
                while (items.hasMoreElements()) {
                    if (this.phoneBook != null && !background) {
                        // The number of contacts is not known ahead, so progress climbs by 0.1
                        // from 0.1 to about 0.9 and then wraps back to 0.1.
                        progress = ((progress < 0.9f) ? (progress + 0.1f) : 0.1f);
                        this.phoneBook.showProgress((byte)1, progress);
                    }
                    final Contact contact = (Contact) items.nextElement();
                    // Field 117 is Contact.UID, the same value toKey uses as the cache key.
                    final String uid = contact.getString(117, 0);
                    if (!hasHexDigit) {
                        hasHexDigit = containsHexDigit(uid);
                    }
                    if (vector.contains(uid)) {
                        vector.removeElement(uid);
                        final ContactRecord record = this.getContact(uid);
                        // Comparing the hash before and after re-import decides whether the record
                        // counts as changed.
                        final int oldHash = record.computeHash();
                        record.fullName = null;
                        record.importFromContact(contact);
                        if (oldHash != record.computeHash()) {
                            changedRecords[changedCount] = record;
                            changedRecords[changedCount++].archived = true;
                            // The 20th changed record triggers storing the whole batch with quiet
                            // false, which also adds each record to updateQueue; the counter
                            // restarts at 0.
                            if (changedCount == changedRecords.length) {
                                changedCount = 0;
                                for (int j = 0; j < changedRecords.length; ++j) {
                                	initInstance(null).storeContact(changedRecords[j], false);
                                    changedRecords[j] = null;
                                }
                            }
                        }
                    }
                    else {
                        // Any UID not among the archived keys takes this path, including one that
                        // matches a cached record not marked archived.
                        newRecords[newCount] = new ContactRecord(contact);
                        newRecords[newCount++].archived = true;
                        if (newCount == newRecords.length) {
                            newCount = 0;
                            // saveContacts puts every non-null entry, adds it to addQueue and
                            // flushes once.
                            initInstance(null).saveContacts(newRecords);
                            for (int k = 0; k < newRecords.length; ++k) {
                                newRecords[k] = null;
                            }
                        }
                    }
                    // In the background the import yields and sleeps 50 ms per contact, so 200
                    // contacts take at least 10 seconds.
                    if (background) {
                        Thread.yield();
                        try {
                            Thread.sleep(50L);
                        }catch(Exception e){}
                    }
                }
                // Once the loop completes, the notify setting becomes true exactly when some
                // device UID held a letter a–f; it is written only when that differs from the
                // current value.
                if (hasHexDigit != Settings.getInstance().isNotify()) {
                    Settings.getInstance().setNotify(hasHexDigit);
                }
                // Leftovers from partial batches are handled like full ones.
                if (newCount > 0) {
                    for (int l = 0; l < newCount; ++l) {
                        final ContactManager manager = initInstance(null);
                        final ContactRecord added = newRecords[l];
                        manager.put(added);
                        manager.addQueue.addElement(added);
                    }
                    initInstance(null).flush();
                }
                if (changedCount > 0) {
                    for (int m = 0; m < changedCount; ++m) {
                    	initInstance(null).storeContact(changedRecords[m], false);
                    }
                }
                // For each archived record missing from the device, the record is fetched before
                // remove so removeQueue gets the object, then the cache entry is dropped and
                // flushed.
                for (final Enumeration elements = vector.elements(); elements.hasMoreElements();) {
                    final String key = (String) elements.nextElement();
                    this.removeQueue.addElement(this.getContact(key));
                    this.remove(key);
                    this.flush();
                }
            }
            catch (PIMException e) {
                // Failures are reported to the phone book as level-1 notices; any other Throwable
                // is swallowed by the outer catch.
                if (this.phoneBook != null) {
                	this.phoneBook.onStatusNotice((byte)1, "PIM exception while loading from JSR75: " + e.toString() + ", " + e.getMessage());
                }
            }
            catch (Exception e) {
                if (this.phoneBook != null) {
                	this.phoneBook.onStatusNotice((byte)1, "Exception while loading from JSR75: " + e.toString() + ", " + e.getMessage());
                }
            }
        }
        catch (Throwable t) {
        }
        finally {
        	// Runs on every exit: the list is closed, the foreground progress bar is finished, and
        	// loading is cleared so flushQueues works again. The caller still has to call
        	// flushQueues to deliver what was queued.
        	closeContactList();
            if (this.phoneBook != null && !background) {
            	this.phoneBook.showProgress((byte)1, 1.0f);
            }
            this.loading = false;
        }
        return true;
    }

    /**
     * Callable from any thread; notifyAll under the lock wakes run when it is waiting for work.
     */
    public final void enqueueCommand(final String[] commandArray) {
        commands.addElement(commandArray);
        synchronized (this) {
            notifyAll(); 
        }
    }

    public final ContactRecord getContact(final String s) {
        return (ContactRecord)this.get(s);
    }

    /**
     * Returns the stored profile at once, or a new empty ContactRecord if none is stored; the
     * fresh one arrives later through OwnProfileListener.
     */
    public final ContactRecord loadOwnProfile() {
        final ContactRecord ownProfile = (ContactRecord) PreferenceStore.getInstance("generalsettings").getValue("ownprofile", new ContactRecord());
        RequestController.getInstance().requestOwnProfile(new OwnProfileListener(this, ownProfile));
        return ownProfile;
    }

    /**
     * Only availability and presenceMessage are sent; the message's location and name fields are
     * null.
     */
    public static void postStatus(final CellLocation2 presenceLocation, final byte availability, final String name, final String presenceMessage) {
        final ContactInfo contactInfo = new ContactInfo(null);
        contactInfo.presenceLocation = null;
        contactInfo.availability = new Byte(availability); 
        contactInfo.presenceMessage = presenceMessage;
        contactInfo.name = null;
        RequestController.getInstance().sendMessage(contactInfo);
    }

    /**
     * Stores only records flagged modified, and with quiet true, so no update is queued for the
     * phone book.
     */
    public final void saveContact(final ContactRecord contactRecord) {
        if (contactRecord.modified) {
            this.storeContact(contactRecord, true);
        }
    }

    private void saveContacts(final ContactRecord[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
            	this.put(array[i]);
                this.addQueue.addElement(array[i]);
            }
        }
        initInstance(null).flush();
    }

    /**
     * Puts and flushes the record; unless quiet is set, the record also waits in updateQueue for
     * the next flushQueues.
     */
    public final void storeContact(final ContactRecord contactRecord, final boolean quiet) {
        this.put(contactRecord);
        this.flush();
        if (!quiet) {
            this.updateQueue.addElement(contactRecord);
        }
    }

    /**
     * Listener callback for network requests; a null result becomes a level-0 notice. For an
     * ImageBatch, each ContactInfo whose uid matches a cached record and whose importFromRecord
     * returns true is stored and queued as an update; unknown uids are ignored. Every non-null
     * result ends with flushQueues.
     */
    public final void onResult(final Object o) 
    {
        if (o == null) {
            this.destroy((byte)0, "return value was null!");
            return;
        }
        
        if (o instanceof ImageBatch) 
        {
            final ImageBatch imageBatch = (ImageBatch)o;
            
            for (int i = 0; i < imageBatch.count; i++) 
            {
                if (imageBatch.get(i) instanceof ContactInfo) 
                {
                    final ContactInfo contactInfo = (ContactInfo)imageBatch.get(i);
                    final String uid = contactInfo.uid;
                    final ContactRecord contactRecord = this.getContact(uid);
                    if (contactRecord != null && contactRecord.importFromRecord(contactInfo)) 
                    {
                        this.storeContact(contactRecord, false);
                    }
                }
            }
            this.flush();
        }
        
        this.flushQueues();
    }

    /**
     * Only forwards the notice to the phone book, if one is set.
     */
    public final void destroy(final byte level, final String message) {
        if (this.phoneBook != null) {
        	this.phoneBook.onStatusNotice(level, message);
        }
    }

    /**
     * Loads cached records into addQueue in key order and imports device contacts. The import runs
     * in the foreground on first use, otherwise once in the background during the first round. The
     * method then loops forever: a round of requests whenever running is set, otherwise one queued
     * command per pass, otherwise a wait.
     */
    public final void run() {
        try
        {
            try 
            {
                if (this.phoneBook != null) {
                    this.phoneBook.showProgress((byte)0, 0.0f);
                }
                this.initStorage(); 
                
                // Every stored record is queued for adding, so the phone book receives the full
                // cached list once it is attached.
                final ImageBatch keysInOrder = this.getKeysInOrder();
                for(int i = 0; i < keysInOrder.count; i++) 
                {
                    this.addQueue.addElement(this.getContact((String)keysInOrder.get( i ) ) );
                }
                
            } 
            catch (Exception ex)
            {
                if (this.phoneBook != null) 
                {
                	this.phoneBook.onStatusNotice((byte)1, "Exception while loading contacts from rMS: " + ex.toString() + ", " + ex.getMessage());
                }
            } 
            finally 
            {
                if (this.phoneBook != null) 
                {
                	this.phoneBook.showProgress((byte)0, 1.0f);
                }
            }
            
            // Contacts are imported up front on first use, otherwise later in the background
            boolean backgroundReload = false;
            this.flushQueues();
            if ((Boolean)PreferenceStore.getInstance("generalsettings").getValue("firsttimeuse", new Boolean(true))) 
            {
                // loadContacts returns true on every path, so the first attempt ends the loop.
                for (int attempt = 3; attempt > 0; attempt--) 
                {
                    if (this.loadContacts( false )) break;
                }
            }
            else 
            {
                backgroundReload = true;
            }
            
            // Later starts take the background path.
            PreferenceStore.getInstance("generalsettings").putValue("firsttimeuse", new Boolean(false));
            this.flushQueues();
            final ThrottledSink throttledSink = new ThrottledSink(this);
            // Replaces any timer armed by applySettings, so the first signal comes one full
            // interval after startup.
            this.scheduleTimer();
            this.running = true;
            
            while (true) 
            {
                if (this.running) 
                {
                    CellTracker.getInstance().reportLocation();
                    RequestController.getInstance().requestPresence(throttledSink);
                    RequestController.getInstance().requestInitialContacts(true, throttledSink);
                    this.loadOwnProfile();
                    if (backgroundReload) 
                    {
                        for (int attempt = 3; attempt > 0; attempt--) {
                            if (this.loadContacts( true )) break;
                        }
                        this.flushQueues();
                        backgroundReload = false;
                    }
                    // The next round waits until running is set again.
                    this.running = false;
                }
                // A command is served only when no round is pending, one per pass, oldest first.
                if (commands.size() > 0) {
                    final String[] array = (String[])commands.elementAt(0);
                    commands.removeElementAt(0);
                    RequestController.getInstance().requestContacts(this, array);
                }
                else {
                    try {
                        synchronized (this) {
                            // Tested again under the lock that enqueueCommand and SignalTask
                            // notify under, so a wake-up since the tests above is not lost.
                            if (commands.size() == 0 && !this.running) {
                                this.wait();
                            }
                        }
                    }
                    catch (InterruptedException ex) {}
                }
            }
        }
        catch (NullPointerException e)
        {
            // Catching here ends run, so no further rounds or commands are processed.
            e.printStackTrace();
        }
    }
    
    private void scheduleTimer()
    {
        // Schedules a single run of SignalTask after updateIntervalMs on a new Timer. The previous
        // Timer is cancelled, so its thread ends and only one signal is pending.
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();
        this.timer.schedule(new SignalTask(this), ContactManager.updateIntervalMs);
    }

	public final String timestampStoreName()
	{
		return "ContactLeastRecent";
	}

	public final String indexStoreName()
	{
		return "ContactIndex";
	}
	
	public final String pageStorePrefix()
	{
		return "ContactStore";
	}

	public final int pageCount()
	{
		return 2000;
	}
	
	/**
	 * Records are keyed by uid, the device contact's UID, so records sharing a uid share one cache
	 * entry.
	 */
	protected final String toKey(final Object serializable)
	{
		return ((ContactRecord)serializable).uid;
	}
	
	static SocialPhoneBook getPhoneBook(final ContactManager contactManager)
	{
		return contactManager.phoneBook;
	}
	
	/**
	 * Returns instance without waiting, so unlike getInstance it may give null before the first
	 * initInstance finishes.
	 */
	static ContactManager getCurrent()
	{
		return instance;
	}
	
	/**
	 * Lets code in the same package re-arm the timer with the current interval.
	 */
	static void rescheduleTimer(final ContactManager contactManager)
	{
		contactManager.scheduleTimer();
	}

}
