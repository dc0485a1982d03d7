import java.io.IOException;

import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParserException;

public final class PresenceRequest extends ContactRequest {
	private boolean deltaFlag = true;

	/**
	 * The DELTA parameter is true only if the setting was already enabled. Otherwise the setting
	 * is switched on here and DELTA=false is sent.
	 */
	private PresenceRequest(String name, boolean delta) {
		if (!Settings.getInstance().isEnabled()) {
			//Temporarily enable flag
			this.deltaFlag = false;
			Settings.getInstance().setEnabled(true);
		} else {
			//Flag is enabled, use delta resultset
			this.deltaFlag = true;
		}
		this.action = name;
	}

	public static PresenceRequest presence() {
		return new PresenceRequest("PRESENCE", true);
	}

	public static PresenceRequest contactInitial() {
		return new PresenceRequest("CONTACTINITIAL", true);
	}

	protected final void writeBody(WbxmlSerializer encoder) throws IOException {
		FeedRequest.writeParam(encoder, "DELTA", (deltaFlag ? "true" : "false"));
		super.writeBody(encoder);
	}
	
	/**
	 * Always aborts; a request that switched the setting on (and sent DELTA=false) also switches it
	 * back off.
	 */
	protected final boolean shouldAbort() {
		if (!this.deltaFlag) {
			//Restore delta flag
			Settings.getInstance().setEnabled(false);
		}
		return true;
	}
	
	/**
	 * On the last page (no continuation) the setting is left enabled.
	 */
	protected final Object parseResponse() throws StatusException, XmlPullParserException, IOException {
		Object retval = super.parseResponse();
		if (!hasContinuation()) {
			Settings settings = Settings.getInstance();
			if (!settings.isEnabled()) {
				//Initial load completed
				settings.setEnabled(true);
			}
		}
		return retval;
	}
}
