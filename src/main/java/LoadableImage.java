/*
 * Stands in for an image whose bytes arrive later. It paints a loading picture while pending and a
 * missing picture after failure. onResult decodes the bytes and notifies every registered listener
 * of success or error; load does the same and, for non-null bytes, also adds the image to the
 * ImageCache pending queue and wakes its worker. The state is 1 from construction, 2 after a
 * successful decode, and 3 or 4 after destroy.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadableImage
  implements ImageRequestListener
{
  public final Icon dataSource;
  public byte[] data;
  private byte state;
  private boolean cancelled = false;
  private Image image;
  private Vector listeners;
  private ImageCache loadQueue;
  /**
   * Both placeholders are loaded once, by the first instance; a failed load is swallowed and
   * leaves them null.
   */
  private static Image loadingImage;
  private static Image missingImage;
  
  public LoadableImage(ImageCache cache, ImageLoadListener listener, Icon icon)
  {
    state = 1;
    
    listeners = new Vector();
    
    loadQueue = cache;
    dataSource = icon;
    addListener(listener);
    // Only loadingImage is checked, since both placeholders are assigned in the same block.
    if (loadingImage == null) {
      try
      {
        loadingImage = Image.createImage("/loading.png");
        missingImage = Image.createImage("/missing.png");
      }
      catch (Exception e) {}
    }
  }
  
  public final void addListener(ImageLoadListener listener)
  {
    listeners.addElement(listener);
  }
  
  public final void cancel()
  {
    cancelled = true;
  }
  
  public final boolean isCancelled()
  {
    return cancelled;
  }
  
  /**
   * Anchor 20 is TOP | LEFT. This method locks the same object as the decode step in onResult.
   */
  public final synchronized void paint(Graphics g, int x, int y)
  {
    if (image != null) {
      g.drawImage(image, x, y, 20);
    } else if ((3 == state) || (4 == state)) {
      g.drawImage(missingImage, x, y, 20);
    } else {
      g.drawImage(loadingImage, x, y, 20);
    }
  }
  
  public final byte getState()
  {
    return state;
  }
  
  public final void destroy(byte code, String message)
  {
    // Code 10 gives state 4 and any other code gives 3; paint shows the missing picture for both.
    // The message is not used here.
    if (10 == code) {
      state = 4;
    } else {
      state = 3;
    }
    Enumeration elements = listeners.elements();
    while (elements.hasMoreElements())
    {
      ImageLoadListener listener = (ImageLoadListener)elements.nextElement();
      listener.onError(this, code);
    }
  }
  
  public final void onResult(Object data)
  {
    if (null == data)
    {
      destroy((byte)2, "LoadableImage.complete() called with null bytes");
      return;
    }
    this.data = ((byte[])data);
    synchronized (this)
    {
      try
      {
        // createImage throws IllegalArgumentException for bytes it cannot decode; the catch leaves
        // image null for the check below.
        image = Image.createImage(this.data, 0, this.data.length);
      }
      catch (IllegalArgumentException e) {}
    }
    if (null == image)
    {
      // Bytes that decode to no image are reported like null bytes.
      destroy((byte)2, "LoadableImage.complete() called with bytes that are no image");
      return;
    }
    // The state is set before the listeners run, so they already see the image as loaded.
    state = 2;
    Enumeration elements = listeners.elements();
    while (elements.hasMoreElements())
    {
      ImageLoadListener listener = (ImageLoadListener)elements.nextElement();
      listener.onLoaded(this);
    }
  }
  
  public final void load(byte[] bytes)
  {
    onResult(bytes);
    // For null bytes, onResult has already reported the error, and the image is not queued.
    if (null != bytes)
    {
      ImageCache cache = loadQueue;
      LoadableImage loaded = this;
      synchronized (cache.pendingQueue)
      {
        cache.pendingQueue.addElement(loaded);
      }
      cache.wakeWorker();
    }
  }
}
