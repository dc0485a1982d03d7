/**
 * Manages a collection of calendar event entries.
 */
public final class CalendarEventStore extends RecordStoreCache
{
	private static CalendarEventStore instance;

	// Protect against instantiation.
    protected CalendarEventStore() {

    }

    /**
     * Creates the store on the first call and returns that same instance afterwards.
     */
    public static CalendarEventStore getInstance()
    {
    	if (null == instance)
    	{
    		instance = new CalendarEventStore();
    	}

    	return instance;
    }

	public final String timestampStoreName()
	{
		return ("CalLeastRecent");
	}

	public final String indexStoreName()
	{
		return ("CalIndex");
	}

	public final String pageStorePrefix()
	{
		return ("CalStore");
	}

	public final int pageCount()
	{
		return (20);
	}

	/**
	 * The cache key is eventId. Elements that are not CalendarEvent throw ClassCastException.
	 */
	protected final String toKey(Object element)
	{
		return (((CalendarEvent)element).eventId);
	}

    /**
     * Puts the given calendar event into the cache.
     * @param event The calendar event.
     * @return The result of the cache put.
     */
    public final boolean putEvent(final CalendarEvent event)
    {
        return put( event );
    }

    /**
     * Retrieves the calendar event cache entry for the given GUID.
     * @param guid The GUID for the calendar event.
     * @return The corresponding cache entry.
     */
    public final CalendarEvent getEvent(final String guid)
    {
        return (CalendarEvent)get( guid );
    }
}
