/*
 * Sends a GEO request built from a cell identity, a coordinate or both, and reads back one
 * location. writeBody emits each parameter only when it has a value, so any subset can be sent.
 * parseResponse reads parser events until the end tag of the response element and keeps what
 * parseLocation returns for the last location element seen. handleResult does nothing, so the
 * value returned by parseResponse is the request's only output.
 */
import java.io.IOException;

import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Asks the server where a cell or a position is (the GEO action). The result is the location of
 * the response's location element, or null if it has none.
 */
public final class GeoRequest extends BaseRequest {

    private String cellId;
    private String lac;
    private String mnc;
    private String mcc;
    private Float latitude;
    private Float longitude;
    private Float signalStrength;

    /**
     * Any argument may be null. Note that signalStrength comes before latitude and longitude in
     * the argument list.
     */
    public GeoRequest(String cellId, String lac, String mnc, String mcc, Float signalStrength, Float latitude, Float longitude) {
        action = "GEO";
        this.cellId = cellId;
        this.lac = lac;
        this.mnc = mnc;
        this.mcc = mcc;
        this.latitude = latitude;
        this.longitude = longitude;
        this.signalStrength = signalStrength;
    }

    protected final void writeBody(WbxmlSerializer encoder) throws IOException {
        // An empty string is treated like null and the parameter is left out. Float values are
        // sent as their toString text, for example 51.5 as "51.5".
        if (null != cellId && !"".equals(cellId)) {
            FeedRequest.writeParam(encoder, "cid", cellId);
        }
        if (null != lac && !"".equals(lac)) {
            FeedRequest.writeParam(encoder, "lac", lac);
        }
        if (null != mnc && !"".equals(mnc)) {
            FeedRequest.writeParam(encoder, "mnc", mnc);
        }
        if (null != mcc && !"".equals(mcc)) {
            FeedRequest.writeParam(encoder, "mcc", mcc);
        }
        if (null != signalStrength) {
            FeedRequest.writeParam(encoder, "signalstrength", signalStrength.toString());
        }
        if (null != latitude) {
            FeedRequest.writeParam(encoder, "lat", latitude.toString());
        }
        if (null != longitude) {
            FeedRequest.writeParam(encoder, "long", longitude.toString());
        }
    }

    protected final void handleResult() {
    }

    protected final Object parseResponse() throws XmlPullParserException, IOException {
        CellLocation2 result = null;
        boolean parsing = true;
        while (parsing) {
            // Tag names are interned so that the == comparisons with string literals below match
            // by identity.
            int type = xmlParser.next();
            String tagName;
            if (null != (tagName = xmlParser.getName())) {
                tagName = tagName.intern();
            }
            switch (type) {
                case 2: // start tag
                    if (tagName == "location") {
                        result = parseLocation(xmlParser);
                    } else {
                        // Any other start tag is passed to skipElement, so its contents are not
                        // read as top-level events.
                        FeedRequest.skipElement(xmlParser);
                    }
                    break;
                case 3: // end tag
                    // Only the response end tag stops the loop; other end tags and every other
                    // event type go to skipElement.
                    if (tagName == "response") {
                        parsing = false;
                    } else {
                        FeedRequest.skipElement(xmlParser);
                    }
                    break;
                default:
                    FeedRequest.skipElement(xmlParser);
                    break;
            }
        }
        // Returns null when the response held no location element.
        return result;
    }
}
