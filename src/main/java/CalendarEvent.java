import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* Represents an event on a calendar.
*
*/
public final class CalendarEvent implements Persistable {
    /** Unique identifier (GUID) of the event. */
    public String eventId;

    /** Time of the event. */
    public long timestamp;

    /** (Optional) Reminder time. */
    public Long reminderTime;

    /** True if this event repeats. */
    public boolean repeating;

    /** An event description. */
    public String description;

    /** (Optional) Category for this event. */
    private CellLocation2 category;

    /**
     * Construct a new calendar event.
     * @param guid The unique identifier of the event.
     * @param scheduleTime
     * @param reminderTime
     * @param repeating
     * @param description
     * @param category
     * @throws NullPointerException if guid or description is null
     */
    public CalendarEvent(final String guid, final long scheduleTime, final Long reminderTime, final boolean repeating, final String description,
            final CellLocation2 category) {
        // Only guid and description are checked. reminderTime and category may be null.
        if (null == guid) {
            throw new NullPointerException("Calendar event ID was null");
        }
        if (null == description) {
            throw new NullPointerException("Calendar event description was null");
        }

        this.eventId = guid;
        this.timestamp = scheduleTime;
        this.reminderTime = reminderTime;
        this.repeating = repeating;
        this.description = description;
        this.category = category;
    }

    /**
     * Default constructor.
     */
    public CalendarEvent() {

    }

    /* (non-Javadoc)
     * @see Persistable#read(java.io.DataInputStream)
     */
    public final void read(final DataInputStream in) throws IOException {
        // Field order must mirror write exactly: four objects through Serializer, then the
        // boolean, then the 8-byte timestamp. Reordering either side misreads every stored event.
        description = (String) Serializer.readObject(in);
        reminderTime = (Long) Serializer.readObject(in);
        eventId = (String) Serializer.readObject(in);
        category = (CellLocation2) Serializer.readObject(in);
        repeating = in.readBoolean();
        timestamp = in.readLong();
    }

    /* (non-Javadoc)
     * @see Persistable#write(java.io.DataOutputStream)
     */
    public final void write(final DataOutputStream out) throws IOException {
        Serializer.writeObject(description, out);
        Serializer.writeObject(reminderTime, out);
        Serializer.writeObject(eventId, out);
        Serializer.writeObject(category, out);
        out.writeBoolean(repeating);
        out.writeLong(timestamp);
    }
}
