import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Requests the user's own profile. The server answers with one contact element, and the result
 * is that contact's ContactInfo (null if the response holds none).
 */
public final class ProfileRequest extends ContactRequest {

	public ProfileRequest() {
		action = "PROFILE";
	}

	protected final Object parseResponse()
	throws StatusException, XmlPullParserException, IOException {
		ImageBatch contacts = (ImageBatch) super.parseResponse();
		if (null == contacts || 0 == contacts.count) {
			return null;
		}
		return contacts.get(0);
	}
}
