import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Takes part in every HTTP transaction of the worker.
 */
public interface HttpHandler
{
    /**
     * Adds request headers; called before the request body is written.
     */
    void configure(HttpConnection connection) throws IOException;

    /**
     * Inspects the response.
     *
     * @return true if the same request should be sent again
     */
    boolean checkResponse(HttpConnection connection) throws IOException;
}
