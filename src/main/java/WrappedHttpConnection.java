/*
 * Wraps an HttpConnection, forwards every call to it, and reports the connection's progress to a
 * SessionListener. Each response-side call notifies state 1 while nothing has been read yet, then
 * moves the internal state to 2, which reports 200 bytes and notifies state 2 once; close moves to
 * 3 and notifies state 0. Input and output streams are wrapped in progress streams that receive
 * this wrapper. suspend silences every later notification, while state changes are still recorded.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * A decoratable HttpConnection implementation
 */
public final class WrappedHttpConnection implements HttpConnection
{
    /**
     * Once suspend sets it, nothing here clears it, so notifications stay off for the rest of this
     * connection.
     */
    protected boolean suspended = false;
    protected final int contentLength;
    protected final SessionListener owner;
    protected final Updatable updater;
    /**
     * 1 before any response data is touched, 2 after that, 3 after close; only setState changes
     * it.
     */
    private byte state = 1;

    private HttpConnection wrapped;

    private ProgressInputStream inputStream;
    private ProgressOutputStream outputStream;

    /**
     * owner receives every notification; a null owner makes the direct state-1 notice throw, while
     * failures inside setState are caught.
     */
    public WrappedHttpConnection(HttpConnection aConnection, SessionListener aConnectionListener, Updatable anUpdater, int aContentLength)
    {
        wrapped = aConnection;
        owner = aConnectionListener;
        updater = anUpdater;
        contentLength = aContentLength;
    }

    public final long getDate() throws IOException
    {
        // While the state is still 1, each response-side call tells the owner state 1 before the
        // wrapped call; once the state has moved to 2 this is skipped.
        if (1 == this.state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getDate();
        } finally
        {
            // In finally, so the state moves to 2 even when the wrapped call throws.
            setState((byte) 2);
        }
    }

    public final long getExpiration() throws IOException
    {
        if (1 == this.state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getExpiration();
        } finally
        {
            setState((byte) 2);
        }
    }

    /**
     * Request-side and URL getters forward directly and leave the state alone, because they do not
     * read the response.
     */
    public final String getFile()
    {
        return wrapped.getFile();
    }

    public final String getHeaderField(String aHeaderField) throws IOException
    {
        if (1 == this.state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getHeaderField(aHeaderField);
        } finally
        {
            setState((byte) 2);
        }
    }

    public final String getHeaderField(int aValue) throws IOException
    {
        if (1 == this.state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getHeaderField(aValue);
        } finally
        {
            setState((byte) 2);
        }
    }

    public final long getHeaderFieldDate(String aString, long aDefaultValue) throws IOException
    {
        if (1 == state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getHeaderFieldDate(aString, aDefaultValue);
        } finally
        {
            setState((byte) 2);
        }
    }

    public final int getHeaderFieldInt(String aString, int aDefaultValue) throws IOException
    {
        if (1 == state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getHeaderFieldInt(aString, aDefaultValue);
        } finally
        {
            setState((byte) 2);
        }
    }

    public final String getHeaderFieldKey(int aValue) throws IOException
    {
        if (1 == state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getHeaderFieldKey(aValue);
        } finally
        {
            setState((byte) 2);
        }
    }

    public final String getHost()
    {
        return wrapped.getHost();
    }

    public final long getLastModified() throws IOException
    {
        if (1 == state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getLastModified();
        } finally
        {
            setState((byte) 2);
        }
    }

    public final int getPort()
    {
        return wrapped.getPort();
    }

    public final String getProtocol()
    {
        return wrapped.getProtocol();
    }

    public final String getQuery()
    {
        return wrapped.getQuery();
    }

    public final String getRef()
    {
        return wrapped.getRef();
    }

    public final String getRequestMethod()
    {
        return wrapped.getRequestMethod();
    }

    public final String getRequestProperty(String aString)
    {
        return wrapped.getRequestProperty(aString);
    }

    public final int getResponseCode() throws IOException
    {
        if (1 == state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getResponseCode();
        } finally
        {
            setState((byte) 2);
        }
    }

    public final String getResponseMessage() throws IOException
    {
        if (1 == state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getResponseMessage();
        } finally
        {
            setState((byte) 2);
        }
    }

    public final String getURL()
    {
        return wrapped.getURL();
    }

    public final void setRequestMethod(String aString) throws IOException
    {
        wrapped.setRequestMethod(aString);
    }

    public final void setRequestProperty(String aString, String otherString) throws IOException
    {
        wrapped.setRequestProperty(aString, otherString);
    }

    public final String getEncoding()
    {
        if (1 == state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getEncoding();
        } finally
        {
            setState((byte) 2);
        }
    }

    public final long getLength()
    {
        if (1 == state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getLength();
        } finally
        {
            setState((byte) 2);
        }
    }

    public final String getType()
    {
        if (1 == state)
        {
            notifyState((byte) 1);
        }

        try
        {
            return wrapped.getType();
        } finally
        {
            setState((byte) 2);
        }
    }

    public final DataInputStream openDataInputStream() throws IOException
    {
        if (1 == state)
        {
            notifyState((byte) 1);
        }

        try
        {
            // The progress stream is kept in inputStream and given this wrapper; opening again
            // replaces the kept reference.
            inputStream = new ProgressInputStream(wrapped.openDataInputStream(), this);
            return new DataInputStream(inputStream);
        } finally
        {
            setState((byte) 2);
        }
    }

    public final InputStream openInputStream() throws IOException
    {
        if (1 == state)
        {
            notifyState((byte) 1);
        }

        try
        {
            inputStream = new ProgressInputStream(wrapped.openInputStream(), this);
            return inputStream;
        } finally
        {
            setState((byte) 2);
        }
    }

    public final void close() throws IOException
    {
        // The state changes before the wrapped close, so the owner hears state 0 even if closing
        // throws.
        setState((byte) 3);
        wrapped.close();
    }

    /**
     * Opening an output stream neither changes the state nor notifies the owner; only
     * response-side calls do.
     */
    public final DataOutputStream openDataOutputStream() throws IOException
    {
        outputStream = new ProgressOutputStream(wrapped.openDataOutputStream(), this);
        return new DataOutputStream(outputStream);
    }

    public final OutputStream openOutputStream() throws IOException
    {
        outputStream = new ProgressOutputStream(wrapped.openOutputStream(), this);
        return outputStream;
    }

    /**
     * Ignores a repeat of the current state, so the 200-byte report and the state-2 notice happen
     * once per transition. Example: the first getResponseCode sends state 1, then 200 bytes and
     * state 2, and a later getHeaderField sends nothing. Callback failures are printed and
     * swallowed, so the wrapped call's result is still returned.
     */
    private void setState(byte state)
    {
        if (this.state == state)
        {
            return;
        }

        this.state = state;

        try
        {
            switch (state)
            {
            case 2:
                // Suspension stops the byte report here, and notifyState checks the flag itself.
                if (!suspended)
                    owner.reportBytes(200);
                notifyState((byte) 2);
                break;
            case 3:
                // The owner hears closing as state 0, not 3.
                notifyState((byte) 0);
                break;
            }
        } catch (Throwable tr)
        {
            tr.printStackTrace();
        }
    }

    /**
     * Leaves this.state unchanged and only forwards to the owner, unless suspended.
     */
    private void notifyState(byte state)
    {
        if (suspended)
        {
            return;
        }
        owner.setState(state);
    }

    public final void suspend()
    {
        suspended = true;
    }
}
