import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Owns the HTTP transaction thread. Drains the {@link RequestQueue}, lets each
 * {@link HttpHandler} (this worker and {@link DigestAuth}) prepare and inspect
 * the connection, performs the POST and hands the response to the
 * {@link Request}, whose {@link LoadListener} receives the result or the error.
 * <p>
 * On unrecoverable failure the worker stops itself and passes a state code to
 * the {@link SessionListener}.
 */
public final class HttpSyncWorker implements HttpHandler, Runnable {

    /** Endpoint URL for ordinary requests. */
    public static String serverUrl;
    /** Endpoint URL for {@link ImageLoader}s. */
    public static String imageUrl;

    /**
     * Responses are read only while this is 100; any unexpected HTTP status resets it to 0.
     */
    protected int state = 0;
    private volatile boolean running = false;
    /** Set while the worker thread is blocked in {@link #awaitResume()}. */
    volatile boolean waiting = false;
    /** Set by {@link #wakeUp()}, so a wake-up that comes before the worker waits is not lost. */
    private boolean woken = false;
    volatile boolean stopped = false;
    /**
     * Reported to the listener, then cleared, the next time the worker enters awaitResume().
     */
    volatile Byte pendingCode = null;

    private HttpHandler[] handlers;
    private Thread worker;
    private RequestQueue queue;
    SessionListener listener;

    volatile Request currentRequest;
    private boolean aborted = false;

    /**
     * Constructs and immediately starts an HttpSyncWorker.
     *
     * @param aQueue an HTTP request queue
     * @param aListener a session state listener
     */
    public HttpSyncWorker(RequestQueue aQueue, SessionListener aListener) {
        queue = aQueue;
        listener = aListener;
        worker = new Thread(this);
        // Handlers run in array order for both configure() and checkResponse(): this worker first,
        // then DigestAuth.
        handlers = new HttpHandler[2];
        handlers[0] = this;
        handlers[1] = new DigestAuth(this);
        // Started last, so run() sees the queue, listener and handlers already assigned.
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
    }

    /** Wakes the worker thread if it is waiting. */
    public final void wakeUp() {
        // Clears the flag that awaitResume() loops on; a call while the worker is not waiting makes
        // its next awaitResume() return at once.
        synchronized (this) {
            woken = true;
            if (waiting) {
                waiting = false;
                notify();
            }
        }
    }

    /**
     * Pulls requests off the queue and transmits them, re-serializing and
     * retrying a request while the transfer asks for it; after 10 retries the
     * worker stops with state code 3. Catches {@link Throwable} at several
     * levels so that an error on one request can't kill the loop.
     */
    public final void run() {
        while (true) {
            try {
                nextRequest:
                while (true) {
                    Request request;
                    // While stopped, nothing is taken off the queue, so pending requests stay
                    // queued until the worker resumes.
                    synchronized (queue) {
                        if (!stopped && queue.size() > 0) {
                            request = queue.dequeue();
                        } else {
                            request = null;
                        }
                    }
                    if (null != request) {
                        try {
                            try {
                                byte[] payload = serialize(request);
                                int retries = 0;
                                boolean retry = false;
                                while (true) {
                                    // Set by fail() during a transfer: the same request is kept
                                    // and sent again once wakeUp() lets the worker continue.
                                    if (stopped) {
                                        awaitResume();
                                        continue;
                                    }
                                    // transmit() returns 0 to finish the request, 1 to resend the
                                    // same bytes, 2 to rebuild the payload and resend.
                                    switch (transmit(payload, request, request.callback)) {
                                        case 0:
                                            retry = false;
                                            break;
                                        case 2:
                                            // Rebuilt because the request may write different
                                            // bytes after a retry. The 11th result of 2 finds
                                            // retries at 10 and stops the worker instead of
                                            // counting on.
                                            payload = serialize(request);
                                            if (retries == 10) {
                                                fail(request, null, (byte) 3);
                                                break;
                                            }
                                            retries++;
                                            // fall through: send again
                                        case 1:
                                            retry = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    // A result of 0 drops the request and moves on to the next
                                    // queued one.
                                    if (!retry) {
                                        continue nextRequest;
                                    }
                                }
                            } catch (IOException ioe) {
                                // transmit() handles its own IOExceptions, so one caught here can
                                // only come from serialize().
                                byte classCode = 1;
                                String errorMsg = "IOException serializing request: "
                                        + ioe.getClass() + ", \"" + ioe.getMessage() + "\"";
                                failRequest(request, classCode, errorMsg);
                                continue;
                            } catch (Throwable t) {
                                // Convert anything else to a request-level failure and
                                // continue draining the queue.
                                failRequest(request, (byte) 2, t.getClass().getName() + ", \"" + t.getMessage() + "\"");
                                continue;
                            }
                        } catch (Throwable t) {
                            // OOM during error reporting - continue running
                            continue;
                        }
                    }
                    // Reached when the queue is empty or the worker is stopped; blocks until
                    // wakeUp().
                    awaitResume();
                }
            } catch (Throwable t) {
                // keep the worker alive
            }
        }
    }

    /**
     * Blocks the worker thread until {@link #wakeUp()} is called, unless it was
     * called since the last return. Surfaces any
     * pending state code to the listener on entry.
     */
    private void awaitResume() {
        try {
            synchronized (this) {
                // A state code stored while the worker was busy is delivered here with no request
                // attached.
                if (null != pendingCode) {
                    fail(null, null, pendingCode.byteValue());
                    pendingCode = null;
                }
                waiting = !woken;
                // Looping on the flag means a wake-up from anything other than wakeUp() does not
                // resume the worker.
                while (waiting) {
                    wait();
                }
                woken = false;
            }
        } catch (InterruptedException ie) {
            // interrupt; resume the loop
        }
    }

    /**
     * Performs a single POST round-trip, dispatching by HTTP status code.
     * Returns 0 when done with the request, 1 to send it again as is, or 2
     * when the worker should re-serialize and retry.
     */
    private int transmit(byte[] aData, Request aReq, LoadListener aReqListener) {
        // handleResponse() and the error paths read the request from here; the finally block
        // clears it on every exit.
        this.currentRequest = aReq;
        HttpConnection conn = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        int returnCode = 0;
        try {
            String url;
            int contentLength = 0;
            if (null != aData) {
                contentLength = aData.length;
            }
            // The roaming check runs at most once. The flag is set before the throw, so later
            // calls skip it even if the device is still roaming.
            if (!aborted) {
                if (CellTracker.isRoaming()) {
                    aborted = true;
                    throw new ValidationException();
                }
            }
            if (this.currentRequest instanceof ImageLoader) {
                url = imageUrl;
            } else {
                url = serverUrl;
            }
            HttpConnection rawConn = (HttpConnection) Connector.open(url);
            // The connection is wrapped only when a listener exists, and the callback gets
            // progress updates only if it is Updatable.
            if (null == listener) {
                conn = rawConn;
            } else {
                Updatable updater = null;
                if (null != aReq && aReq.callback instanceof Updatable) {
                    updater = (Updatable) aReq.callback;
                } else {
                    updater = null;
                }
                conn = new WrappedHttpConnection(rawConn, listener, updater, contentLength);
            }
            conn.setRequestMethod("POST");
            // Taken from the payload length; 0 when there is no payload.
            conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
            // Headers must be set before the body is written.
            for (int i = 0; i < handlers.length; i++) {
                handlers[i].configure(conn);
            }
            out = conn.openDataOutputStream();
            if (null != aData) {
                out.write(aData);
            }
            // Sends the request and blocks until the status line arrives.
            int statusCode = conn.getResponseCode();
            // Any handler returning true makes the result 1 (resend); a later handler returning
            // false does not undo it.
            for (int i = 0; i < handlers.length; i++) {
                if (handlers[i].checkResponse(conn)) {
                    returnCode = 1;
                }
            }
            switch (statusCode) {
                case 200:
                    if (null != aReqListener) {
                        in = conn.openDataInputStream();
                    }
                    returnCode = handleResponse(returnCode, in, aReqListener);
                    break;
                case 401:
                    // A 401 is reported only when no handler asked to resend the request.
                    if (0 == returnCode) {
                        reportError(aReqListener, (byte) 120, "Server did not accept credentials");
                    }
                    break;
                case 504:
                    // Handled like a lost connection by the IOException path below.
                    throw new ConnectionNotFoundException("Response 504: Gateway Timeout");
                default:
                    // The status code becomes the message of an error with class 110, e.g. "503".
                    state = 0;
                    byte classCode = 110;
                    String errorMsg = Integer.toString(statusCode);
                    reportError(aReqListener, classCode, errorMsg);
                    break;
            }
            return returnCode;
        } catch (StatusException se) {
            int errorCode;
            // Server status codes map to negative error classes (400 becomes -10, 404 becomes -20,
            // and so on); 410 and 510 also stop the worker with state 5. An unknown or null code
            // gives class 0.
            if (null != se.code) {
                switch (se.code.intValue()) {
                    case 400:
                        errorCode = -10;
                        break;
                    case 404:
                        errorCode = -20;
                        break;
                    case 405:
                        errorCode = -30;
                        break;
                    case 410:
                        fail(currentRequest, conn, (byte) 5);
                        errorCode = -40;
                        break;
                    case 420:
                        errorCode = -50;
                        break;
                    case 500:
                        errorCode = -60;
                        break;
                    case 510:
                        fail(currentRequest, conn, (byte) 5);
                        errorCode = -70;
                        break;
                    default:
                        errorCode = 0;
                        break;
                }
            } else {
                errorCode = 0;
            }
            reportError(aReqListener, (byte) errorCode, se.message);
            return 0;
        } catch (FormatException fe) {
            byte classCode;
            String errorMsg;
            classCode = 10;
            errorMsg = "Image cancelled during download";
            reportError(aReqListener, classCode, errorMsg);
            return 0;
        } catch (SecurityException se) {
            // Returning 1 keeps the request. Because fail() set stopped, the run loop parks and
            // sends it again only after wakeUp().
            fail(currentRequest, conn, (byte) 4);
            return 1;
        } catch (IOException e) {
            byte classCode;
            String errorMsg;
            int result = 0;
            // shouldRetry() picks between rebuilding the payload (2) and resending as is (1). Once
            // no retries remain, either the worker stops with state 3 and keeps the request, or
            // the error is reported with class 100 and the request is dropped.
            if (null != currentRequest) {
                if (currentRequest.shouldRetry(e)) {
                    result = 2;
                } else {
                    result = 1;
                }
                if (!currentRequest.hasRetriesLeft()) {
                    if (currentRequest.hasTooManyErrors()) {
                        fail(currentRequest, conn, (byte) 3);
                        return result;
                    }
                    result = 0;
                    classCode = 100;
                    errorMsg = e.getClass().getName() + ", \"" + e.getMessage() + "\"";
                    reportError(aReqListener, classCode, errorMsg);
                }
                return result;
            } else {
                classCode = 100;
                errorMsg = e.getClass().getName() + ", \"" + e.getMessage() + "\"";
                reportError(aReqListener, classCode, errorMsg);
                return result;
            }
        } catch (ValidationException ve) {
            fail(currentRequest, conn, (byte) 6);
            return 1;
        } catch (Throwable t) {
            // Returns whatever a handler set before the failure, so a pending resend is kept.
            reportError(aReqListener, (byte) 2, t.getClass().getName() + ", \"" + t.getMessage() + "\"");
            return returnCode;
        } finally {
            // Closes input, then output, then the connection, whatever path left the try block.
            this.currentRequest = null;
            closeQuietly(conn, in, out);
        }
    }

    /**
     * Reads the response body into the current request, dispatching the result
     * to {@code aReqListener} on success or reporting an error on parse
     * failures. Responses are only read in state 100.
     */
    private int handleResponse(int requeue, DataInputStream aDataIn, LoadListener aReqListener)
            throws StatusException, FormatException, IOException {
        // In any other state the body is not read; with no resend pending this counts as an
        // authentication failure.
        if (100 == state) {
            if (null != aReqListener) {
                try {
                    Object item = null;
                    if (null != currentRequest) {
                        item = currentRequest.read(aDataIn);

                        if (null != listener) {
                            // A feed request's update entry goes to the listener before the
                            // callback sees the result.
                            if (currentRequest instanceof FeedRequest) {
                                SettingEntry setting = ((FeedRequest) currentRequest).updateInfo;
                                if (null != setting) {
                                    listener.handleEvent(setting);
                                }
                            }
                        }
                        if (currentRequest instanceof BaseRequest) {
                            // A continuation turns the result into 2, so the callback is skipped
                            // and the run loop posts the rebuilt request again.
                            if (((BaseRequest) currentRequest).hasContinuation()) {
                                requeue = 2;
                            }
                        }
                    }
                    // The callback gets the item only when no resend is pending; anything it
                    // throws is ignored.
                    if (0 == requeue) {
                        if (null != aReqListener) {
                            try {
                                aReqListener.onResult(item);
                            } catch (Throwable t) {
                                // ignore
                            }
                        }
                    }
                } catch (NonCompliantResponseException nre) {
                    // Uses up one retry and resends the same bytes while any remain; after that
                    // the worker stops with state 3 and the request is dropped.
                    currentRequest.consumeRetry();
                    if (currentRequest.hasRetriesLeft()) {
                        return 1;
                    }
                    fail(currentRequest, null, (byte) 3);
                    return 0;
                } catch (XmlPullParserException xppe) {
                    String errorMsg = "XmlPullParserException: " + xppe.getMessage();
                    byte errorClass = 50;
                    // A DTD problem is retried like a non-compliant response; any other parse
                    // error is reported with class 50.
                    if (xppe instanceof NonCompliantDtdException) {
                        currentRequest.consumeRetry();
                        if (currentRequest.hasRetriesLeft()) {
                            return 1;
                        }
                        fail(currentRequest, null, (byte) 3);
                        return 0;
                    } else {
                        reportError(aReqListener, errorClass, errorMsg);
                    }
                }
            }
        } else if (0 == requeue) {
            reportError(aReqListener, (byte) 120, "Failure in authentication process");
        }
        return requeue;
    }

    /** Closes the given streams and connection, swallowing IOExceptions. */
    private static void closeQuietly(HttpConnection conn, DataInputStream in, DataOutputStream out) {
        if (null != in) {
            try {
                in.close();
            } catch (IOException ioe) {
                // IOException when closing; ignore
            }
        }
        if (null != out) {
            try {
                out.close();
            } catch (IOException ioe) {
                // IOException when closing; ignore
            }
        }
        if (null != conn) {
            try {
                conn.close();
            } catch (IOException ioe) {
                // IOException when closing; ignore
            }
        }
    }

    /** Returns true while the state is 100, the only state in which responses are read. */
    public final boolean isReady() {
        return (100 == state);
    }

    /**
     * Adds the SyncML request headers required by every sync POST: no-cache
     * pragma and the wbxml content-type.
     */
    public final void configure(HttpConnection connection) throws IOException {
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Content-Type", "application/vnd.syncml+wbxml");
    }

    /**
     * This handler never asks for a resend.
     */
    public final boolean checkResponse(HttpConnection connection) {
        return false;
    }

    /**
     * Stops the worker and forwards the state code to the listener.
     */
    void fail(Request request, HttpConnection aConn, byte aState) {
        if (null != request) {
            // Resets the request before the worker is marked stopped.
            request.reset();
        }
        stopped = true;
        // Only a wrapped connection can be suspended; a raw connection is left to the caller's
        // close.
        if (aConn instanceof WrappedHttpConnection) {
            ((WrappedHttpConnection) aConn).suspend();
        }
        if (null != listener) {
            listener.setState(aState);
        }
    }

    /** Serializes a Request to a byte buffer for the POST body. */
    private static byte[] serialize(Request aReq) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            aReq.write(dos);
            // Flushed so every byte written through the data stream is in the buffer before it is
            // copied.
            dos.flush();
            return bos.toByteArray();
        } finally {
            try {
                dos.close();
            } catch (IOException ioe) {
                // IOException when closing; ignore
            }
        }
    }

    /** Posts an error to the request's {@link LoadListener}; does nothing for a null request. */
    private void failRequest(Request request, byte code, String message) {
        if (null == request) {
            return;
        }
        LoadListener callback = request.callback;
        reportError(callback, code, message);
    }

    /** Reports an error to the callback, swallowing anything it throws. */
    private static void reportError(LoadListener listener, byte errorClass, String errorMessage) {
        if (null == listener) {
            return;
        }
        try {
            listener.destroy(errorClass, errorMessage);
        } catch (Throwable t) {
            // ignore
        }
    }
}
