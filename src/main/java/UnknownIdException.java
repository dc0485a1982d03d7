/*
 * Pull-parser exception whose message reports an unknown numeric id.
 */
import org.xmlpull.v1.XmlPullParserException;

public final class UnknownIdException extends XmlPullParserException {
	public UnknownIdException(int id) {
		super(new StringBuffer().append("Unknown id ").append(id).toString());
	}
}
