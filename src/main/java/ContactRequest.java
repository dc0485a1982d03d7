/*
 * Asks for contacts by id and parses each contact element of the response into a ContactInfo,
 * collected in one batch. Element names are interned so they can be compared with == against
 * string literals. The batch is shared across calls: while hasContinuation() is true the next
 * parseResponse call appends to the same batch, otherwise the field is dropped after returning.
 * Nested parts of a contact (data, image, address, presence, lifestream, online lives) each go to
 * a helper that reads its element up to its end tag, so the main loop resumes just after it.
 */
import java.io.IOException;
import java.util.Vector;

import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Asks for contacts by id (the CONTACT action) and parses the contact elements of the response;
 * the result is the list of parsed contacts.
 */
public class ContactRequest extends BaseRequest {
	/**
	 * Contact ids, each sent as an "id" request parameter.
	 */
	String[] ids = null;
	
	/**
	 * Created lazily in parseResponse and set back to null in its finally block unless a
	 * continuation is pending, so a fresh request starts with a new batch.
	 */
	private ImageBatch contacts = null;
	
	public ContactRequest() {
		// The action value is also read when parsing, to decide whether a contact with no presence
		// gets the default availability.
		action = "CONTACT";
	}
	
	protected void writeBody(WbxmlSerializer encoder) 
	throws IOException {
        if (null != ids) {
        	// Ids are sent from last to first; a null ids array writes no parameters.
        	for (int i=ids.length-1; i>=0; i--) {
        		FeedRequest.writeParam(encoder, "id", ids[i]);
        	}
        }
	}
	
	protected final void handleResult() {
		// contacts is non-null here only when the last parse left a continuation pending, so this
		// empties the batch it kept.
		if (null != contacts) contacts.clear();
	}
	
	// xmlParser event types: 1 end of document, 2 start tag, 3 end tag, 4 text
	protected Object parseResponse()
	throws StatusException, XmlPullParserException, IOException {
		try {
			// The base parsing runs first; its return value is not used.
			super.parseResponse();
			if (null == contacts) contacts = new ImageBatch();
			for (boolean e=true; e; ) {
				int eventType = xmlParser.next();
				String name = xmlParser.getName();
				// Literals are interned by the language, so interning the parsed name makes the ==
				// checks below match by content.
				if (null != name) name = name.intern();
				switch (eventType) {
					case 1: // end of document
						e = false;
						break;
					case 2: // start tag
						if ("contact"==name) {
							boolean error = false;
							// firstAvailable gives the name of the first listed attribute that is
							// present, which is then compared with "status_ERROR".
							String status = xmlParser.firstAvailable(ProtocolStrings.statusValues);
							String uid = xmlParser.getAttributeValue("","uid");
							// An empty uid is treated the same as a missing one.
							if ("".equals(uid)) uid = null;
							ContactInfo contact = new ContactInfo(uid);
                            String gmtoffset = xmlParser.getAttributeValue("","gmtoffset");
                            if (null != gmtoffset) {
                                // The offset arrives in seconds and is stored in milliseconds:
                                // "3600" gives 3600000. A non-numeric value throws
                                // NumberFormatException.
                                contact.gmtOffset = new Long(Long.parseLong(gmtoffset)*1000L);
                            }

                            contact.profilePath = xmlParser.getAttributeValue("", "profilepath");

                            String flag = xmlParser.firstAvailable(ProtocolStrings.userFlags);

							// user stays null when neither flag attribute is present.
							if ("user_TRUE"==flag)
								contact.user = Boolean.TRUE;
							else if ("user_FALSE"==flag)
								contact.user = Boolean.FALSE;
							if ("status_ERROR"==status) error = true;
							// Reads the contact's children until its own end tag.
							for (boolean ec=true; ec; ) {
								eventType = xmlParser.next();
								name = xmlParser.getName();
								if (null != name) name = name.intern();
								switch (eventType) {
									case 2: // start tag
										if ("data"==name) {
											parseContactProperty(contact);
										} else if ("image"==name) {
											parseImageEntry(contact);
										} else if ("address"==name) {
                                            parseAddress(contact);
                                        } else if ("presence"==name) {
                                            parseContactPresence(contact);
                                        } else if ("lifestream"==name) {
                                            parseLifestream(contact);
                                        } else if ("onlinelives"==name) {
                                            parseOnlineLives(contact);
                                        } else if ("error"==name) {
											// The contact is only marked here; parsing goes on so
											// the parser ends up past </contact>.
											error = true;
											parseError();
										} else {
											FeedRequest.skipElement(xmlParser);
										}
										break;
									case 3: // end tag
										if ("contact"==name) {
											ec = false;
										} else {
											FeedRequest.skipElement(xmlParser);
										}
										break;
									default:
										FeedRequest.skipElement(xmlParser);
								}
							}
							// Contacts whose presence set no availability get 3, but only for the
							// CONTACT and CONTACTINITIAL actions.
							if (null == contact.availability && 
								("CONTACT".equalsIgnoreCase(action) ||
								 "CONTACTINITIAL".equalsIgnoreCase(action)) ) 
							{
								contact.availability = new Byte((byte) 3);
							}
							// A contact with an error status or an error child is parsed fully but
							// never added.
							if (error) contact = null;
							if (null != contact) {
								contacts.add(contact);
							}
						} else if ("error"==name) {
							// A top-level error ends the parse by throwing; the finally block
							// still runs.
							throw parseError();
						} else {
							FeedRequest.skipElement(xmlParser);
						}
						break;
					case 3: // end tag
						// Parsing stops at </response> without reading to the end of the document.
						if ("response"==name) e = false;
						break;
					default:
						FeedRequest.skipElement(xmlParser);
				}
			}
			return contacts;
		} finally {
			// The returned batch stays with the caller; only this field's reference is dropped.
			if (!hasContinuation()) {
				contacts = null;
			}
		}
	}
	
    /**
     * lsentry children go to contact.lists and event children to contact.groupA. Both are created
     * only when such a child appears, so they stay null otherwise.
     */
    private void parseLifestream(ContactInfo contact)
    throws XmlPullParserException, IOException {
        for (boolean in=true; in; ) {
            int eventType = xmlParser.next();
            String name = xmlParser.getName();
            if (null != name) name = name.intern();
            switch (eventType) {
                case 1: // end of document
                    in = false;
                    break;
                case 3: // end tag
                    if ("lifestream"==name) in = false;
                    break;
                case 2: // start tag
                    if ("lsentry"==name) {
                        if (null==contact.lists)
                            contact.lists = new Vector();
                        contact.lists.addElement(parseLsentry());
                    } else if ("event"==name) {
                    	if (null==contact.groupA)
                    		contact.groupA = new ImageBatch();
                    	contact.groupA.add(parseEvent());
                    } else {
                        FeedRequest.skipElement(xmlParser);
                    }
                    break;
                default:
                    FeedRequest.skipElement(xmlParser);
            }
        }
    }
    
    // format codes: 0 line break, 3/4 bold on/off, 5/6 italic on/off, 7/8 color on/off
    private LifestreamEntry parseLsentry() throws XmlPullParserException, IOException {
        // Attributes are read before next() moves the parser off the start tag.
        String id = xmlParser.getAttributeValue("","id");
        String tmp = xmlParser.getAttributeValue("","date");
        String iconid = xmlParser.getAttributeValue("","iconid");
        String count;
        ImageBatch chunks = new ImageBatch();
        for (boolean in=true;in;) {
            int eventType = xmlParser.next();
            String name = xmlParser.getName();
            if (null != name) name = name.intern();
            switch (eventType) {
                case 3: // end tag
                    // End tags of b, i and col add the matching off codes 4, 6 and 8, so chunks
                    // keep formatting in document order.
                    if      ("lsentry"==name) in = false;
                    else if ("text"==name) {
                        // ignore
                    } else if ("b"==name)   chunks.add(new TextFormat(4));
                    else if ("i"==name)     chunks.add(new TextFormat(6));
                    else if ("col"==name)   chunks.add(new TextFormat(8));
                    else if ("br"==name)    {
                        // ignore
                    } else if ("space"==name) {
                    	// ignore
                    } else if ("image"==name) {
                    	// ignore
                    } else {
                        FeedRequest.skipElement(xmlParser);
                    }
                    break;
                case 2: // start tag
                    if ("text"==name) {
                        // ignore
                    } else if ("b"==name)     chunks.add(new TextFormat(3));
                    else if ("i"==name)     chunks.add(new TextFormat(5));
                    else if ("col"==name) {
                        count = xmlParser.getAttributeValue("","count");
                        // The colour is given in hex: "ff" gives 255.
                        chunks.add(new TextFormat(7,Integer.parseInt(count, 16)));
                    } else if ("br"==name)    {
                        chunks.add(new TextFormat(0));
                    } else if ("space"==name) {
                        count = xmlParser.getAttributeValue("","count");
                        // One space plus count more: count "2" gives three spaces, and no count
                        // gives one.
                        StringBuffer spaces = new StringBuffer(" ");
                        if (null != count) for (int i=Integer.parseInt(count);i>0;i--) spaces.append(' ');
                        chunks.add(spaces.toString());
                    } else if ("image"==name) {
                        chunks.add(parseImageRecord(xmlParser));
                    } else {
                        FeedRequest.skipElement(xmlParser);
                    }
                    break;
                case 4: // text
                    // Text is interleaved with the format codes and images in the order it
                    // appears.
                    chunks.add(xmlParser.getText());
                    break;
                default:
                    FeedRequest.skipElement(xmlParser);
            }
        }
        // iconid and date are required; a missing one makes parseLong throw. The date is in
        // seconds and becomes milliseconds.
        Icon tmpIcon = new Icon(Long.parseLong(iconid),
        						0, 0, (byte) 40);
        long dateInSec = Long.parseLong(tmp);
        return new LifestreamEntry(id, dateInSec*1000L, tmpIcon, chunks.toArray());
    }
    
    private void parseOnlineLives(ContactInfo contact)
    throws XmlPullParserException, IOException {
		// Unlike the lifestream lists, groupB is created even when there are no onlinelife
		// children.
		if (null==contact.groupB) contact.groupB = new ImageBatch();
    	for (boolean in=true;in;) {
    		int eventType = xmlParser.next();
            String name = xmlParser.getName();
            if (null != name) name = name.intern();
            switch (eventType) {
                case 1: // end of document
                    in = false;
                    break;
                case 3: // end tag
                    if ("onlinelives"==name) in = false;
                    break;
                case 2: // start tag
                    if ("onlinelife"==name) {
						NamedKey onlineLife = new NamedKey();
						// iconid is required here; uri is stored as the label.
						onlineLife.id = Long.parseLong(xmlParser.getAttributeValue("", "iconid"));
						onlineLife.name = xmlParser.getAttributeValue("", "name");
						onlineLife.label = xmlParser.getAttributeValue("", "uri");
						contact.groupB.add(onlineLife);
                    } else {
                        FeedRequest.skipElement(xmlParser);
                    }
                    break;
                default:
                    FeedRequest.skipElement(xmlParser);
            }
        }
    }
    
    private CalendarEvent parseEvent() throws XmlPullParserException, IOException {
    	String id = xmlParser.getAttributeValue("", "id");
    	String start = xmlParser.getAttributeValue("", "startdatetime");
    	String end = xmlParser.getAttributeValue("", "enddatetime");
        String isallday = xmlParser.firstAvailable(ProtocolStrings.allDayFlags);
        // The start time is required; the end time is optional and stays null when absent. Both
        // are converted from seconds to milliseconds.
        long startTime = Long.parseLong(start)*1000L;
        Long endTime = null==end?null:new Long(Long.parseLong(end)*1000L);
        // All-day is true whenever any flag other than isallday_FALSE is present.
        boolean allDay = null!=isallday && "isallday_FALSE"!=isallday;
        String summary = "";
        CellLocation2 location = null;
    	for (boolean in=true;in;) {
    		int eventType = xmlParser.next();
            String name = xmlParser.getName();
            if (null != name) name = name.intern();
            switch (eventType) {
                case 3: // end tag
                    if ("event"==name) in = false;
                    break;
                case 2: // start tag
                   	if ("location"==name) {
                   		location = parseLocation(xmlParser);
                    } else if ("summary"==name) {
                        // ignore
                    } else {
                        FeedRequest.skipElement(xmlParser);
                    }
                    break;
                case 4: // text
                	// summary takes the last text seen inside the event, which is normally the
                	// text of its summary element; it stays "" if there is none.
                	summary = xmlParser.getText();
                	break;
                default:
                    FeedRequest.skipElement(xmlParser);
            }
        }
        return new CalendarEvent(id, startTime, endTime, allDay, summary, location);
    }
}
