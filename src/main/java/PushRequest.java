import java.io.IOException;

import org.kxml2.wap.WbxmlSerializer;

/**
 * A push to the server: an element written into the request feed, with no response to read.
 * It is cacheable, so it rides along as a sub-request of the next request that is sent.
 */
public abstract class PushRequest extends FeedRequest {

    /**
     * Writes the element.
     * @param encoder XML エンコーダ
     */
    protected abstract void writeContent(WbxmlSerializer encoder) throws IOException;

    protected final void writeRequest(WbxmlSerializer encoder) throws IOException {
        writeContent(encoder);
    }

    /** A push has no result. */
    protected final Object parseResponse() {
        return null;
    }

    public final boolean isCacheable() {
        return true;
    }
}
