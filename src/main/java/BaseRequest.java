import java.io.IOException;

import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for feed requests that can be resumed by a continuation id. While an id is held, the next
 * written request carries only that id.
 */
public abstract class BaseRequest extends FeedRequest {

  /**
   * The requested action.
   */
  protected String action = null;
  
  /**
   * Stays null until setResponseSize is called. While it is null, no "responsesize" field is
   * written.
   */
  private Integer responseSize = null;
  /**
   * Set on every parsed response and cleared by shouldAbort. While it is non-null, writeRequest
   * sends only this id.
   */
  private String continuation = null;
  
  /**
   * Returns whether this request will use a continuation-id.
   * This is true if the {@link #continuation} member is not <code>null</code>.
   */
  public final boolean hasContinuation() {
    if (null != continuation) {
      return true;
    }
    return false;
  }
  
  public void setResponseSize(int numResults) {
    responseSize = new Integer(numResults);
  }
  
  /**
   * With a continuation, the request holds only the "continuation" field: no action, no size, and
   * writeBody is not called. Without one, the action comes first, then the optional size, then the
   * body.
   */
  protected final void writeRequest(WbxmlSerializer encoder) throws IOException {
    encoder.startTag("", "request");
    if (this.hasContinuation()) {
      encoder.attribute("", "continuation", continuation);
    } else {  // no continuation
      encoder.attribute("", "action", action);
      if (null != responseSize) {
        encoder.attribute("", "responsesize",
          responseSize.toString());
      }
    }
    if (!this.hasContinuation()) {
      this.writeBody(encoder);
    }
    encoder.endTag("", "request");
  }
  
  protected Object parseResponse()
    throws StatusException, XmlPullParserException, IOException {
    // Replaces the id from the previous response on every parse.
    continuation = xmlParser.getAttributeValue("", "continuation");
    return null;
  }
  
  
  /**
   * Additional request part to be written by subclasses.
   * This is called by {@link #writeRequest(WbxmlSerializer)} after it opened
   * the request tag and wrote the action and response size,
   * and only if the request has no continuation-id.
   * The function has to send all remaining inner XML data for the request.
   * After this function returns, the <code>&lt;request></code> tag is closed.
   * <p>
   * The default version of this function does nothing.
   * Subclasses that do have a body must override the function.
   */
  protected void writeBody(WbxmlSerializer encoder) throws IOException {
  }
  
  /**
   * If returning <code>true</code>,
   * the response will not be parsed any further.
   * The default implementation returns <code>true</code> if a
   * continuation-id is present; in that case the continuation-id is
   * cleared and <code>handleResult()</code> is called.
   * @return true if the currently parsed response shall not be parsed
   * any further
   */
  protected boolean shouldAbort() {
    boolean abortState = hasContinuation();
    if (abortState) {
      // Cleared before handleResult runs, so hasContinuation() is already false inside it.
      continuation = null;
      handleResult();
    }
    return abortState;
  }
  
  protected abstract void handleResult();
  
  protected final void parseContactPresence(ContactInfo contactObj)
    throws XmlPullParserException, IOException {
    //expect type availability
    String a_tmp;
    // The == tests below match only the interned table strings, so a value returned here must be
    // one of the availabilityValues entries. With no such value, the plain "availability"
    // attribute is read and interned instead.
    a_tmp = xmlParser.firstAvailable(ProtocolStrings.availabilityValues);
    
    if (a_tmp == null) {
      // Both branches store the same codes: offline 0, online or available 1, busy 2, and 3 for
      // unknown or any unrecognized value.
      a_tmp = xmlParser.getAttributeValue("", "availability").intern();
      if (a_tmp == "OFFLINE") {
        contactObj.availability = new Byte((byte) 0);
      } else if (a_tmp == "ONLINE") {
        contactObj.availability = new Byte((byte) 1);
      } else if (a_tmp == "BUSY") {
        contactObj.availability = new Byte((byte) 2);
      } else if (a_tmp == "UNKNOWN") {
        contactObj.availability = new Byte((byte) 3);
      } else { // ERROR
        //UNKNOWN
        contactObj.availability = new Byte((byte) 3);
      }
    } else {
      if (a_tmp == "availability_OFFLINE") {
        contactObj.availability = new Byte((byte) 0);
      } else if (a_tmp == "availability_AVAILABLE") {
        contactObj.availability = new Byte((byte) 1);
      } else if (a_tmp == "availability_BUSY") {
        contactObj.availability = new Byte((byte) 2);
      } else if (a_tmp == "availability_UNKNOWN") {
        contactObj.availability = new Byte((byte) 3);
      } else { // ERROR
        //UNKNOWN
        contactObj.availability = new Byte((byte) 3);
      }
    }
    // check for an optional timestamp
    a_tmp = xmlParser.getAttributeValue("", "timestamp");
    if (null != a_tmp) {
      try {
        // The attribute holds seconds; "1700" becomes 1700000 ms. A malformed value leaves the
        // timestamp as it was.
        contactObj.timestamp = new Long(Long.parseLong(a_tmp) * 1000);  // convert to ms
      } catch (NumberFormatException e) {
        // ignore errors
      }
    }
    contactObj.name = xmlParser.getAttributeValue("", "name");
    int event;  // used for all parsing below (go deeper only once)
    boolean notDone = true;
    while (notDone) {
      // Event 2 is a start tag, 3 an end tag and 4 text. The loop runs until the closing presence
      // tag. Tag names are interned so that == matches the literals.
      event = xmlParser.next();
      a_tmp = xmlParser.getName();
      if (null != a_tmp) {
        a_tmp = a_tmp.intern();
      }
      switch (event) {
        case 2:  // start tag
          if (a_tmp == "location") {
            contactObj.presenceLocation = FeedRequest.parseLocation(xmlParser);
          } else if (a_tmp == "message") {
            //presence MESSAGE:
            a_tmp = xmlParser.getAttributeValue("", "iconid");
            if (null != a_tmp) {
              // A non-numeric icon id throws NumberFormatException, which is not caught here.
              contactObj.presenceMessageIconId = new Long(Long.parseLong(a_tmp));
            }
            // Steps onto the text, then onto the closing message tag, so the whole message element
            // is consumed. An empty message has no text and ends at the first step.
            if (4 == xmlParser.next()) {
              contactObj.presenceMessage = xmlParser.getText(); // MESSAGE TEXT
              xmlParser.next();
            }
          } else {
            FeedRequest.skipElement(xmlParser);
          }
          break;
        case 3:  // end tag
          if (a_tmp == "presence") {
            notDone = false;
            break;
          } else {
            FeedRequest.skipElement(xmlParser);
          }
          break;
        default:
          FeedRequest.skipElement(xmlParser);
      }
    }
  }
  
  protected final void parseContactProperty(ContactInfo contactObj)
    throws XmlPullParserException, IOException {
    String key = xmlParser.getAttributeValue("", "type").intern();
    String value = xmlParser.nextText();
    contactObj.extras.add(new String[] { key, value });
  }
  
  protected final void parseImageEntry(ContactInfo contactObj)
    throws XmlPullParserException, IOException {
    final Icon imgObj = parseImageRecord(xmlParser);
    if (null == contactObj.images) {
      contactObj.images = new ObjectHashMap();
    }
    // The icon is both key and value, so the map acts as a set of images.
    contactObj.images.put(imgObj, imgObj);
  }
  
  protected static Icon parseImageRecord(FeedParser xmlParser)
    throws XmlPullParserException, IOException {
    final String a_typ = xmlParser.firstAvailable(ProtocolStrings.pictureTypes);
    // Parsed before the try, so a missing or non-numeric id throws without consuming the closing
    // image tag.
    final long id = Long.parseLong(xmlParser.getAttributeValue("", "id"));
    final int type;
    try {
      // Codes are profile 10, tagged 20, album 30, phone model 60 and external stream 70. ICON and
      // any other value get 40.
      if (a_typ == "type_PROFILE_PICTURE")
        type = 10;
      else if (a_typ == "type_TAGGED_IN")
        type = 20;
      else if (a_typ == "type_ALBUM_PICTURE")
        type = 30;
      else if (a_typ == "type_PHONE_MODEL")
        type = 60;
      else if (a_typ == "type_STREAM_EXTERNAL")
        type = 70;
      else  // ICON and default
        type = 40;
    } finally {
      // Runs whichever type was chosen. It leaves the parser after the closing image tag, or
      // throws if that tag is not next.
      xmlParser.next();  // get END_TAG
      xmlParser.require(3, "", "image");
    }
    return new Icon(id, 0, 0, (byte) type);  // width/height unknown
  }
  
  // ######## data ########
  
  protected final void parseAddress(ContactInfo contactObj)
    throws XmlPullParserException, IOException {
    final String a_typ = xmlParser.firstAvailable(ProtocolStrings.addressTypes);
    int event;
    String a_tmp;
    boolean notDone = true;
    while (notDone) {
      event = xmlParser.next();
      a_tmp = xmlParser.getName();
      if (null != a_tmp) {
        a_tmp = a_tmp.intern();
      }
      switch (event) {
        case 2:  // start tag
          if (a_tmp == "location") {
            // Only home and work have a target field. Any other type skips the location and reads
            // on to the end of the address.
            if (a_typ == "type_HOME") {
              contactObj.addressHome = FeedRequest.parseLocation(xmlParser);
            } else if (a_typ == "type_WORK") {
              contactObj.addressWork = FeedRequest.parseLocation(xmlParser);
            } else {
              FeedRequest.skipElement(xmlParser);
            }
          } else {
            FeedRequest.skipElement(xmlParser);
          }
          break;
        case 3:  // end tag
          if (a_tmp == "address") {
            notDone = false;
            break;
          } else {
            FeedRequest.skipElement(xmlParser);
            break;
          }
        default:
          FeedRequest.skipElement(xmlParser);
      }
    }
  }
  
  /**
   * Builds the exception but does not throw it. The id is optional, but a non-numeric one throws
   * NumberFormatException.
   */
  protected final StatusException parseError()
    throws XmlPullParserException, IOException {
    int event;
    String a_tmp;
    a_tmp = xmlParser.getAttributeValue("", "id");
    final Integer errorCode;
    if (null != a_tmp) {
      errorCode = new Integer(Integer.parseInt(a_tmp));
    } else {
      errorCode = null;
    }
    final StringBuffer errorMessageBuffer = new StringBuffer("");
    boolean notDone = true;
    while (notDone) {
      event = xmlParser.next();
      a_tmp = xmlParser.getName();
      if (null != a_tmp) {
        a_tmp = a_tmp.intern();
      }
      switch (event) {
        // Child tags are not skipped, so their text is still appended to the message.
        case 2:  // start tag
          // child tags are ignored
          break;
        case 3:  // end tag
          if (a_tmp == "error") {
            notDone = false;
            break;
          }
          break;
        case 4:  // text
          errorMessageBuffer.append(xmlParser.getText());
          break;
        default:
          FeedRequest.skipElement(xmlParser);
          break;
      }
    }
    // This is an empty string if the element holds no text.
    final String errorMessage = errorMessageBuffer.toString();
    return new StatusException(errorCode, errorMessage);
  }
  
}
