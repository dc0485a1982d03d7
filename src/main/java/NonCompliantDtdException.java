/*
 * Pull-parser exception carrying a server response's DTD version and public id in its message.
 */
import org.xmlpull.v1.XmlPullParserException;

public final class NonCompliantDtdException extends XmlPullParserException {
	public NonCompliantDtdException(byte version, int publicId) {
		super(new StringBuffer().append("NonCompliant server response DTD. version: ").append(version).append(" publicid: ").append(publicId).toString());
	}
}
