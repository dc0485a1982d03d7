import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.pim.Contact;

/**
 * Internal representation of a contact, holding the primary contact fields
 * and vectors of related records.
 */
public final class ContactRecord implements Persistable {
    /** Set when this record has been modified. */
    boolean modified = false;

    // Basic Contact Information
    public String firstName;

    public String lastName;

    public String fullName;

    /** The device contact's UID (JSR-75 field 117); the key of the contact cache. */
    public String uid;

    public String organization;

    /** (Optional) Grouped state references. */
    public CellLocation2 primaryRef;
    public CellLocation2 secondaryRef;
    public CellLocation2 tertiaryRef;

    public String title;

    public String phoneHome;

    public String phoneWork;

    public String phoneMobile;

    public String emailPrimary;

    public String emailSecondary;

    public String addressHome;

    public String addressWork;

    public String urlPrimary;

    public String urlSecondary;

    public String instantMessenger;

    // Additional Contact Information
    public String department;

    public String role;

    public String suffix;

    public String prefix;

    /** Presence availability of this contact. */
    protected byte availability = 0;

    /** True if the contact is a user of the service (the server's user flag); the users tab lists it. */
    protected boolean user = false;

    /** If this is set to true, the user has tagged this contact as a favorite. */
    private boolean favorite = false;

    /**
     * Id of the contact's profile picture (its type-10 icon).
     */
    public long recordId;

    /**
     * Categories for this contact.
     */
    public Vector categories;

    public Long presenceMessageIconId;

    /**
     * Nullable. elapsedSince unboxes it.
     */
    public Long anchorTime;

    public boolean archived;

    public String nickname;

    public String notes;

    public String presenceMessage;

    public Date birthday;

    private String sortKey;

    /** Flat vectors of contact detail records. */
    public Vector emailList;
    public Vector instantMessages;
    public Vector phoneList;
    public Vector urlList;

    public Vector relations;

    public ContactRecord() {

    }

    /**
    * Instantiate a contact record from a PIM contact.
    */
    public ContactRecord(final Contact contact) {
        // uid is filled before ContactMapper.readContact runs, so the mapper sees it
        // already set.
        uid = contact.getString(117, 0);

        ContactMapper.readContact(this, contact);
    }

    /**
     * Reads the fields of the given PIM contact into this record.
     * @param contact
     * @return The result of the mapping.
     */
    public final boolean importFromContact(final Contact contact) {
        // Unlike the constructor, this does not pre-read uid.
        return ContactMapper.readContact(this, contact);
    }

    /**
     * Allow the contact record to accept an update from a parsed contact.
     * @param updated The contact information to merge
     * @return The result of the merge.
     */
    public final boolean importFromRecord(final ContactInfo updated) {
        return ContactMapper.mergeParsed(this, updated);
    }

    /**
     * Calculate a hash code based off the internal properties of this contact.
     * @return The contact's computed hash code
     */
    public final int computeHash() {
        // Covers only the fields listed below. Null fields count as 0 and vectors go through
        // VectorHash. availability, favorite, recordId, categories, relations and instantMessages do
        // not affect the result. hashCode and equals are not overridden, so this value plays no
        // part in hash-based collections.
        final int prime = 31;
        int result = 1;
        result = prime * result + (lastName == null ? 0 : lastName.hashCode());
        result = prime * result + (fullName == null ? 0 : fullName.hashCode());
        result = prime * result + (firstName == null ? 0 : firstName.hashCode());
        result = prime * result + (uid == null ? 0 : uid.hashCode());
        result = prime * result + (organization == null ? 0 : organization.hashCode());
        result = prime * result + (organization == null ? 0 : organization.hashCode());
        result = prime * result + (title == null ? 0 : title.hashCode());
        result = prime * result + (phoneHome == null ? 0 : phoneHome.hashCode());
        result = prime * result + (phoneWork == null ? 0 : phoneWork.hashCode());
        result = prime * result + (phoneMobile == null ? 0 : phoneMobile.hashCode());
        result = prime * result + (emailPrimary == null ? 0 : emailPrimary.hashCode());
        result = prime * result + (emailSecondary == null ? 0 : emailSecondary.hashCode());
        result = prime * result + (addressHome == null ? 0 : addressHome.hashCode());
        result = prime * result + (addressWork == null ? 0 : addressWork.hashCode());
        result = prime * result + (urlPrimary == null ? 0 : urlPrimary.hashCode());
        result = prime * result + (urlSecondary == null ? 0 : urlSecondary.hashCode());
        result = prime * result + (instantMessenger == null ? 0 : instantMessenger.hashCode());
        result = prime * result + (department == null ? 0 : department.hashCode());
        result = prime * result + (role == null ? 0 : role.hashCode());
        result = prime * result + (suffix == null ? 0 : suffix.hashCode());
        result = prime * result + (prefix == null ? 0 : prefix.hashCode());
        result = prime * result + (birthday == null ? 0 : birthday.hashCode());
        result = prime * result + VectorHash.hashVector(emailList);
        result = prime * result + (sortKey == null ? 0 : sortKey.hashCode());
        result = prime * result + (nickname == null ? 0 : nickname.hashCode());
        result = prime * result + VectorHash.hashVector(phoneList);
        result = prime * result + (notes == null ? 0 : notes.hashCode());
        result = prime * result + VectorHash.hashVector(urlList);
        return result;
    }

    public final String getFullName() {
        // Built once and cached in fullName. First and last name are joined by one space: "Ada"
        // and "Lovelace" give "Ada Lovelace", and "Lovelace" alone gives "Lovelace". With both
        // null the empty string is cached. Later name changes are not picked up while fullName
        // stays non-null.
        if (fullName == null) {
            StringBuffer sb = new StringBuffer();
            if (firstName != null) {
                sb.append(firstName);
            }
            if (lastName != null) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(lastName);
            }
            fullName = sb.toString();
        }
        return fullName;
    }

    /**
     * Clears the user flag and marks this record as modified.
     */
    public final void clearUser(final boolean touched) {
        user = false;
        modified = true;
    }

    /**
     * Returns true if this contact is a user of the service.
     */
    public final boolean isUser() {
        return user;
    }

    /**
     * Sets this contact's presence availability.
     */
    public final void setAvailability(final byte newAvailability) {
        // Every setter here raises modified. Apart from the initial default, only read can put it
        // back to false.
        availability = newAvailability;
        modified = true;
    }

    /**
     * Returns this contact's presence availability.
     */
    public final byte getAvailability() {
        return availability;
    }

    /**
     * Mark or unmark this record as a favorite.
     */
    public final void setFavorite(final boolean f) {
        favorite = f;
        modified = true;
    }

    /**
     * Returns true if this record is marked as a favorite.
     */
    public final boolean isFavorite() {
        return favorite;
    }

    /**
     * Time since the last sync plus the offset of this record's anchor time from the supplied timestamp.
     * @param timestamp The timestamp being compared to this record's anchor time.
     */
    long elapsedSince(final long timestamp) {
        // anchorTime is unboxed, so a null anchorTime throws NullPointerException. With time since
        // sync 5000, anchorTime 1000 and timestamp 400, the result is 5000 + 600 = 5600.
        return Settings.getInstance().getTimeSinceSync() + (anchorTime - timestamp);
    }

    /* (non-Javadoc)
     * @see Persistable#read(java.io.DataInputStream)
     */
    public final void read(final DataInputStream in) throws IOException {
        // Forty-two fields in a fixed order that must mirror write line for line. A field added,
        // removed or moved on one side shifts every later read. availability, favorite, archived,
        // recordId, modified and user are raw primitives, and the rest pass through Serializer.
        organization = (String) Serializer.readObject(in);
        title = (String) Serializer.readObject(in);
        phoneHome = (String) Serializer.readObject(in);
        phoneWork = (String) Serializer.readObject(in);
        phoneMobile = (String) Serializer.readObject(in);
        emailPrimary = (String) Serializer.readObject(in);
        emailSecondary = (String) Serializer.readObject(in);
        addressHome = (String) Serializer.readObject(in);
        addressWork = (String) Serializer.readObject(in);
        urlPrimary = (String) Serializer.readObject(in);
        urlSecondary = (String) Serializer.readObject(in);
        instantMessenger = (String) Serializer.readObject(in);
        department = (String) Serializer.readObject(in);
        role = (String) Serializer.readObject(in);
        suffix = (String) Serializer.readObject(in);
        prefix = (String) Serializer.readObject(in);
        availability = in.readByte();
        birthday = (Date) Serializer.readObject(in);
        relations = (Vector) Serializer.readObject(in);
        emailList = (Vector) Serializer.readObject(in);
        favorite = in.readBoolean();
        archived = in.readBoolean();
        anchorTime = (Long) Serializer.readObject(in);
        instantMessages = (Vector) Serializer.readObject(in);
        secondaryRef = (CellLocation2) Serializer.readObject(in);
        primaryRef = (CellLocation2) Serializer.readObject(in);
        tertiaryRef = (CellLocation2) Serializer.readObject(in);
        sortKey = (String) Serializer.readObject(in);
        lastName = (String) Serializer.readObject(in);
        // fullName is stored, so a cached joined name survives a reload and getFullName does not
        // rebuild it.
        fullName = (String) Serializer.readObject(in);
        firstName = (String) Serializer.readObject(in);
        categories = (Vector) Serializer.readObject(in);
        nickname = (String) Serializer.readObject(in);
        phoneList = (Vector) Serializer.readObject(in);
        recordId = in.readLong();
        presenceMessage = (String) Serializer.readObject(in);
        presenceMessageIconId = (Long) Serializer.readObject(in);
        notes = (String) Serializer.readObject(in);
        uid = (String) Serializer.readObject(in);
        // modified and user come from the stream, so a reloaded record keeps its dirty state and
        // user flag.
        modified = in.readBoolean();
        urlList = (Vector) Serializer.readObject(in);
        user = in.readBoolean();
    }

    /* (non-Javadoc)
     * @see Persistable#write(java.io.DataOutputStream)
     */
    public final void write(final DataOutputStream out) throws IOException {
        // This order is the stored layout. Keep it in step with read.
        Serializer.writeObject(this.organization, out);
        Serializer.writeObject(this.title, out);
        Serializer.writeObject(this.phoneHome, out);
        Serializer.writeObject(this.phoneWork, out);
        Serializer.writeObject(this.phoneMobile, out);
        Serializer.writeObject(this.emailPrimary, out);
        Serializer.writeObject(this.emailSecondary, out);
        Serializer.writeObject(this.addressHome, out);
        Serializer.writeObject(this.addressWork, out);
        Serializer.writeObject(this.urlPrimary, out);
        Serializer.writeObject(this.urlSecondary, out);
        Serializer.writeObject(this.instantMessenger, out);
        Serializer.writeObject(this.department, out);
        Serializer.writeObject(this.role, out);
        Serializer.writeObject(this.suffix, out);
        Serializer.writeObject(this.prefix, out);
        out.writeByte(availability);
        Serializer.writeObject(this.birthday, out);
        Serializer.writeObject(this.relations, out);
        Serializer.writeObject(this.emailList, out);
        out.writeBoolean(this.favorite);
        out.writeBoolean(this.archived);
        Serializer.writeObject(anchorTime, out);
        Serializer.writeObject(this.instantMessages, out);
        Serializer.writeObject(this.secondaryRef, out);
        Serializer.writeObject(this.primaryRef, out);
        Serializer.writeObject(this.tertiaryRef, out);
        Serializer.writeObject(this.sortKey, out);
        Serializer.writeObject(this.lastName, out);
        Serializer.writeObject(fullName, out);
        Serializer.writeObject(this.firstName, out);
        Serializer.writeObject(this.categories, out);
        Serializer.writeObject(this.nickname, out);
        Serializer.writeObject(this.phoneList, out);
        out.writeLong(recordId);
        Serializer.writeObject(this.presenceMessage, out);
        Serializer.writeObject(presenceMessageIconId, out);
        Serializer.writeObject(this.notes, out);
        Serializer.writeObject(uid, out);
        out.writeBoolean(this.modified);
        Serializer.writeObject(this.urlList, out);
        out.writeBoolean(this.user);
    }
}
