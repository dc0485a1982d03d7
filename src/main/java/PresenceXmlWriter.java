/*
 * Serializes a contact's presence as WBXML: a presence element with availability, name and
 * timestamp attributes, an optional location child and an optional message child. Each part is
 * written only when its field is non-null. Enumerated codes become empty attributes whose names
 * carry the value.
 */
import java.io.IOException;

import org.kxml2.wap.WbxmlSerializer;

public final class PresenceXmlWriter extends PushRequest {
	private ContactInfo source;

	public PresenceXmlWriter(ContactInfo source) {
		this.source = source;
	}

	protected void writeContent(WbxmlSerializer out) throws IOException {
		ContactInfo data = source;
		out.startTag("", "presence");
		
		// An XmlSerializer accepts attributes only straight after startTag, so all presence
		// attributes are written before the location and message children.
		if(null != data.availability) {
			String elementName;
			// Availability is an empty attribute whose name carries the value. Unrecognized codes
			// map to UNKNOWN.
			switch (data.availability.intValue()) {
				case 0:
					elementName = "availability_OFFLINE";
					break;
				case 1:
					elementName = "availability_AVAILABLE";
					break;
				case 2:
					elementName = "availability_BUSY";
					break;
				case 3:
					elementName = "availability_UNKNOWN";
					break;
				default:
					elementName = "availability_UNKNOWN";
			}
			out.attribute("", elementName, "");
		}
		
		if(null != data.name) out.attribute("", "name", data.name);
		// The stored value is divided by 1000 and truncated, so 1699 gives "1".
		if(null != data.timestamp) out.attribute("", "timestamp", String.valueOf(data.timestamp.longValue() / 1000));
		
		CellLocation2 loc = data.presenceLocation;
		if(null != loc) {
			out.startTag("", "location");
			
			// The cell attributes, including lac, mcc and mnc, are written only when cellid is
			// present.
			if(null != loc.cellId) {
				out.attribute("", "cellid", loc.cellId);
				if(null != loc.lac) out.attribute("", "lac", loc.lac);
				if(null != loc.mcc) out.attribute("", "mcc", loc.mcc);
				if(null != loc.mnc) out.attribute("", "mnc", loc.mnc);
				if(null != loc.signalStrength) out.attribute("", "signalstrength", String.valueOf(loc.signalStrength));
				if(null != loc.timestamp) out.attribute("", "timestamp", String.valueOf(loc.timestamp.longValue() / 1000));
				if(null != loc.accuracy) out.attribute("", "accuracy", String.valueOf(loc.accuracy));
			}
			
			// lat and long are written whether or not any cell data exists.
			if(null != loc.position) {
				out.attribute("", "lat", String.valueOf(loc.position.latitude));
				out.attribute("", "long", String.valueOf(loc.position.longitude));
			}

			if(null != loc.sharing) {
				String sharingElement;
				// Codes outside 0 to 3 fall back to sharing_NOTHING.
				switch (loc.sharing.intValue()) {
					case 0:
						sharingElement = "sharing_NOTHING";
						break;
					case 1:
						sharingElement = "sharing_COUNTRY";
						break;
					case 2:
						sharingElement = "sharing_CITY";
						break;
					case 3:
						sharingElement = "sharing_EXACT";
						break;
					default:
						sharingElement = "sharing_NOTHING";
				}
				out.attribute("", sharingElement, "");
			}

			if(null != loc.kind) {
				String element = null;
				// Only codes 10 to 12 are written; any other kind writes no attribute.
				switch (loc.kind.intValue()) {
					case 10:
						element = "geosource_MANUAL";
						break;
					case 11:
						element = "geosource_GPS";
						break;
					case 12:
						element = "geosource_SERVER";
						break;
				}
				if(null != element) out.attribute("", element, "");
			}
			// Text is written after all location attributes, as an empty string when there is no
			// description.
			out.text(null == loc.description ? "" : loc.description);
			
			out.endTag("", "location");
		}
		
		if(null != data.presenceMessage) {
			out.startTag("", "message");
			out.text(data.presenceMessage);
			out.endTag("", "message");
		}
		
		out.endTag("", "presence");
	}
}
