import java.io.IOException;

/**
 * Writes a contact's presence as a "presence" element. Null fields are left out.
 */
public final class PresenceXmlWriter extends XmlElement {
	private ContactInfo source;

	public PresenceXmlWriter(ContactInfo source) {
		this.source = source;
	}

	protected void writeContent(BinaryEncoder out) throws IOException {
		ContactInfo data = source;
		out.startElement("", "presence");
		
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
			out.writeAttribute(elementName, "");
		}
		
		if(null != data.name) out.writeAttribute("name", data.name);
		// Milliseconds are sent as whole seconds, e.g. 1234567 becomes 1234.
		if(null != data.timestamp) out.writeAttribute("timestamp", String.valueOf(data.timestamp.longValue() / 1000));
		
		ProfileLocation loc = data.presenceLocation;
		if(null != loc) {
			out.startElement("", "location");
			
			// Cell details are written only when cellId is present.
			if(null != loc.cellId) {
				out.writeAttribute("cellid", loc.cellId);
				if(null != loc.lac) out.writeAttribute("lac", loc.lac);
				if(null != loc.mcc) out.writeAttribute("mcc", loc.mcc);
				if(null != loc.mnc) out.writeAttribute("mnc", loc.mnc);
				if(null != loc.signalStrength) out.writeAttribute("signalstrength", String.valueOf(loc.signalStrength));
				if(null != loc.timestamp) out.writeAttribute("timestamp", String.valueOf(loc.timestamp.longValue() / 1000));
				if(null != loc.accuracy) out.writeAttribute("accuracy", String.valueOf(loc.accuracy));
			}
			
			if(null != loc.position) {
				out.writeAttribute("lat", String.valueOf(loc.position.latitude));
				out.writeAttribute("long", String.valueOf(loc.position.longitude));
			}

			if(null != loc.sharing) {
				String sharingElement;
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
						// Unrecognized sharing codes map to sharing_NOTHING.
						sharingElement = "sharing_NOTHING";
				}
				out.writeAttribute(sharingElement, "");
			}

			if(null != loc.kind) {
				String element = null;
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
				// Geosource codes other than 10 to 12 write nothing.
				if(null != element) out.writeAttribute(element, "");
			}
			// The location always gets a text node, which is empty when there is no description.
			out.writeText(null == loc.description ? "" : loc.description);
			
			out.endElement();
		}
		
		if(null != data.presenceMessage) {
			out.startElement("", "message");
			out.writeText(data.presenceMessage);
			out.endElement();
		}
		
		out.endElement();
	}
}
