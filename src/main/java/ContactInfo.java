import java.util.Vector;

/**
 * A contact object is the web service representation of a contact.
 */
public final class ContactInfo {
  
  /**
   * Stores the images of the contact, <code>null</code> if there are none.
   */
  public ObjectHashMap images;
  
  
  public Vector lists;

  /**
   * The contact's GMT offset.
   */
  public Long gmtOffset = null;

  /**
   * The contact's profile path.
   */
  public String profilePath = null;
  
  public Boolean user = null;
  
  // ######## data ########
  // ######## addressbook fields ########
  
  /**
   * Address book home address.
   */
  public CellLocation2 addressHome = null;
  
  /**
   * Address book work address.
   */
  public CellLocation2 addressWork = null;
  
  // ######## presence fields ########
  
  /**
   * The current location from the presence data.
   */
  public CellLocation2 presenceLocation = null;
  /**
   * The presence availability, <code>null</code> if not set.
   */
  public Byte availability = null;
  /**
   * Taken from the presence "name" attribute, so it stays null until presence is parsed.
   */
  public String name = null;
  /**
   * The presence message text.
   */
  public String presenceMessage = null;
  
  /**
   * The icon id of the presence message.
   */
  public Long presenceMessageIconId = null;
  
  /**
   * The presence timestamp in milliseconds.
   */
  public Long timestamp = null;
  
  // ######## presence fields END ########
  
    public final String uid;
    
    public ImageBatch groupA, groupB;
  /**
   * Created with the object, so parseContactProperty adds type and text pairs without a null
   * check. By contrast, images stays null until the first image entry.
   */
  ImageBatch extras = new ImageBatch();
  
  /**
   * The uid is the only value fixed at construction; every other field starts unset.
   */
  public ContactInfo(final String uid) {
    this.uid = uid;
  }
  
  
  /**
   * Lists only part of the fields. Name, availability, timestamp, user, images, lists and the
   * extras are left out.
   */
  public final String toString() {
    return "[ContactObj: uid=" + uid + ",gmtoffset=" + gmtOffset
      + ",profilePath=" + profilePath
      + ",addressHome=" + addressHome + ",addressWork=" + addressWork
      + ",presenceLocation=" + presenceLocation
      + ",presenceMessage=" + presenceMessage
      + ",presenceMessageSrcIconID=" + presenceMessageIconId
      + "]";
  }
  
}
