/**
 * Manages a collection of lifestream entries.
 */
public final class LifestreamEntryStore extends RecordStoreCache
{
	private static LifestreamEntryStore instance;

	// Protect against instantiation.
    protected LifestreamEntryStore() {

    }

    /**
     * Creates the store on the first call and returns that same instance afterwards.
     */
    public static LifestreamEntryStore getInstance()
    {
    	if (null == instance)
    	{
    		instance = new LifestreamEntryStore();
    	}

    	return instance;
    }

	public final String timestampStoreName()
	{
		return ("LsLeastRecent");
	}

	public final String indexStoreName()
	{
		return ("LsIndex");
	}

	public final String pageStorePrefix()
	{
		return ("LsStore");
	}

	public final int pageCount()
	{
		return (20);
	}

	/**
	 * The cache key is entryId.
	 */
	protected final String toKey(Object element)
	{
		return (((LifestreamEntry)element).entryId);
	}

    /**
     * Puts the given lifestream entry into the cache.
     * @return The result of the cache put.
     */
    public final boolean putEntry(final LifestreamEntry entry)
    {
        return put( entry );
    }

    /**
     * Retrieves the lifestream entry for the given id, or null.
     */
    public final LifestreamEntry findRecord(final String id)
    {
        return (LifestreamEntry)get( id );
    }
}
