/**
 * A lazily created singleton that turns calls into Request objects, queues them on a RequestQueue
 * and wakes an HttpSyncWorker to run them; it also serves as that worker's SessionListener. It
 * forwards state changes and byte totals to one registered listener, sending byte reports only in
 * steps of at least 512. While a pending code is set, enqueue fails each new request at once
 * through its callback instead of queuing it. pause, scheduleState and resume stop and restart the
 * worker, the latter two under its lock.
 */
public final class RequestController implements SessionListener
{
  private static RequestController instance;
  private RequestQueue queue;
  private HttpSyncWorker worker;
  private SessionListener listener;
  private byte state;
  /**
   * byteCount is the running total from reportBytes; lastReportedCount is the total at the last
   * notification.
   */
  private int byteCount;
  private int lastReportedCount;
  private Byte pendingCode;
  private String pendingText;
  
  protected RequestController()
  {
    this.state = 0;
    this.byteCount = 0;
    this.lastReportedCount = 0;
    this.pendingCode = null;
    this.pendingText = null;
    this.queue = new RequestQueue();
    this.worker = new HttpSyncWorker(this.queue, this);
  }
  
  public static RequestController getInstance()
  {
    if (null == instance) {
      instance = new RequestController();
    }
    return instance;
  }
  
  public final void setListener(SessionListener listener)
  {
    this.listener = listener;
    // A new listener gets the current state and byte total at once, and the 512-byte step counts
    // from this point. The listener must not be null.
    this.listener.setState(this.state);
    this.lastReportedCount = this.byteCount;
    this.listener.reportBytes(this.byteCount);
  }
  
  public final void sendImages(LoadableImage[] loadables)
  {
    enqueue(new ImageLoader(loadables));
  }
  
  public final void cancelAll()
  {
    this.queue.cancelNetwork();
    Request req = this.worker.currentRequest;
    // After cancelling queued network work, only a running ImageLoader is flagged as cancelled;
    // other running request kinds continue.
    if ((null != req) && ((req instanceof ImageLoader))) {
      ((ImageLoader)req).cancelled = true;
    }
  }
  
  public final void cancelQueued(byte code, String text)
  {
    // The queue is always cancelled with code 15 and no text, whatever arguments are passed.
    this.queue.cancelAll((byte)15, null);
  }
  
  public final void setPending(byte code, String text)
  {
    // Always stores code 15 and no text, whatever arguments are passed.
    this.pendingCode = new Byte((byte)15);
    this.pendingText = null;
  }
  
  public final void clearPending()
  {
    this.pendingCode = null;
    this.pendingText = null;
  }
  
  public final void requestContacts(LoadListener callback, String[] ids)
  {
    ContactRequest request = new ContactRequest();
    request.ids = ids;
    request.callback = callback;
    enqueue(request);
  }
  
  public final void requestInitialContacts(boolean undo, LoadListener callback)
  {
    ContactRequest request = PresenceRequest.contactInitial();
    request.callback = callback;
    request.setResponseSize(40);
    enqueue(request);
  }
  
  public final void requestPresence(LoadListener callback)
  {
    PresenceRequest request = PresenceRequest.presence();
    request.callback = callback;
    request.setResponseSize(40);
    enqueue(request);
  }
  
  public final void requestPlace(LoadListener callback, String cellId, String lac, String mnc, String mcc, Float signalStrength)
  {
    requestPlace(callback, cellId, lac, mnc, mcc, signalStrength, null, null);
  }
  
  public final void requestPlace(LoadListener callback, String cellId, String lac, String mnc, String mcc, Float signalStrength, Float longitude, Float latitude)
  {
    GeoRequest request = new GeoRequest(cellId, lac, mnc, mcc, signalStrength, latitude, longitude);
    request.callback = callback;
    enqueue(request);
  }
  
  public final void requestOwnProfile(LoadListener callback)
  {
    ProfileRequest request = new ProfileRequest();
    request.callback = callback;
    enqueue(request);
  }
  
  public final void sendMessage(ContactInfo info)
  {
    enqueue(new PresenceXmlWriter(info));
  }
  
  private void enqueue(Request request)
  {
    // While a pending error is set, requests are failed right away instead of queued
    boolean blocked;
    if (null == this.pendingCode)
    {
      blocked = false;
    }
    else
    {
      // A blocked request that has no callback is dropped without notice.
      if ((null != request) && (null != request.callback)) {
        request.callback.destroy(this.pendingCode, this.pendingText);
      }
      blocked = true;
    }
    if (blocked) {
      return;
    }
    // The worker is woken after the request is queued, so it finds the new work.
    this.queue.enqueue(request);
    this.worker.wakeUp();
  }
  
  public final void setState(byte state)
  {
    // Only real changes reach the listener; a repeated state is ignored.
    if (this.state != state)
    {
      this.state = state;
      if (null != this.listener) {
        this.listener.setState(state);
      }
    }
  }
  
  public final boolean isActive()
  {
    // States 3, 4, 5 and 6 count as inactive; every other value counts as active.
    return (this.state != 4) && (this.state != 3) && (this.state != 6) && (this.state != 5);
  }
  
  public final boolean hasPending()
  {
    synchronized (this.queue)
    {
      return this.queue.size() > 0 || this.worker.currentRequest != null;
    }
  }
  
  public final boolean isWorking()
  {
    return this.worker.isReady();
  }
  
  public final void reportBytes(int bytes)
  {
    // Example: starting from lastReportedCount 0, reports of 300 and then 300 notify only on the
    // second, at 600, which becomes the new lastReportedCount.
    this.byteCount += bytes;
    // Listener is only notified once at least 512 more bytes have been counted
    if ((null != this.listener) && (this.byteCount - this.lastReportedCount >= 512))
    {
      this.lastReportedCount = this.byteCount;
      this.listener.reportBytes(this.byteCount);
    }
  }
  
  public final void handleEvent(SettingEntry entry)
  {
    // Requires a listener to have been set.
    this.listener.handleEvent(entry);
  }
  
  public final void pause()
  {
    if (this.worker != null) {
      this.worker.stopped = true;
    }
  }
  
  public final void scheduleState(byte state)
  {
    if (this.worker != null)
    {
      synchronized (this.worker)
      {
        // A waiting worker is failed at once with code 4; a busy one gets the code stored, and the
        // stopped flag is set in both cases.
        if (this.worker.waiting) {
          this.worker.fail(null, null, (byte)4);
        } else {
          this.worker.pendingCode = new Byte((byte)4);
        }
        this.worker.stopped = true;
      }
    }
  }
  
  public final void resume()
  {
    if (this.worker != null)
    {
      synchronized (this.worker)
      {
        // A waiting worker's listener is reset to state 0 before the worker is released and woken.
        if ((this.worker.waiting) && (null != this.worker.listener)) {
          this.worker.listener.setState((byte)0);
        }
        this.worker.stopped = false;
        this.worker.wakeUp();
      }
    }
  }
  
  public static boolean isTerminal(int state)
  {
    // Only states 1 and 2 return true.
    switch (state)
    {
    case 1: 
      return true;
    case 2: 
      return true;
    }
    return false;
  }
}
