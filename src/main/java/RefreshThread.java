/*
 * Background loop that animates the current canvas and the FormItems registered here, repainting
 * only the area they report as changed. Each pass sleeps, lets the canvas and each registered item
 * animate into a shared BoundingBox, and repaints the box's bounds if any of them marked it dirty.
 */
import javax.microedition.lcdui.Displayable;

public final class RefreshThread extends Thread {

    private static ImageBatch registry;

    public final void run() {
        BoundingBox box = new BoundingBox();
        // Polls every 100 ms; the delay becomes 300 ms while no canvas is showing and returns to
        // 100 only after a repaint.
        long delay = 100L;

        while (true) {
            // Every exception is caught inside the loop, so a failing animate or repaint never
            // stops the thread.
            try {
                Thread.sleep(delay);

                BaseCanvas canvas;
                if ((canvas = Theme.currentCanvas) == null
                        || !ScreenHost.isShowing(canvas)) {
                    delay = 300L;
                } else {
                    long now;
                    // Animate only while the last input is less than three minutes old
                    if ((now = System.currentTimeMillis()) - canvas.lastInputTime < 180000L) {
                        canvas.animate(now, box);

                        if (registry != null) {
                            ImageBatch batch;
                            Object[] items = (batch = registry).items;
                            for (int i = 0; i < items.length; i++) {
                                FormItem item;
                                // The items array is scanned up to its first null entry.
                                if ((item = (FormItem) items[i]) == null) break;
                                item.animate(now, box);
                            }
                        }

                        if (box.dirty) {
                            // MAX_VALUE and MIN_VALUE mean no bound was recorded, and such sides
                            // fall back to 0; the box is reset to these values after each repaint.
                            int x = (box.minX == Integer.MAX_VALUE) ? 0 : box.minX;
                            int y = (box.minY == Integer.MAX_VALUE) ? 0 : box.minY;
                            int w = (box.maxX == Integer.MIN_VALUE) ? 0 : box.maxX - box.minX;
                            int h = (box.maxY == Integer.MIN_VALUE) ? 0 : box.maxY - box.minY;
                            canvas.repaintRegion(x, y, w, h);

                            box.minX = Integer.MAX_VALUE;
                            box.minY = Integer.MAX_VALUE;
                            box.maxX = Integer.MIN_VALUE;
                            box.maxY = Integer.MIN_VALUE;
                            box.dirty = false;
                            delay = 100L;
                        }
                    }
                }
            } catch (InterruptedException ie) {
            } catch (Throwable t) {
            }
        }
    }

    public static void register(FormItem item) {
        if (registry == null) registry = new ImageBatch();
        // Registering twice has no effect; the registry is created on first use.
        if (!registry.contains(item)) registry.add(item);
    }

    public static void unregister(FormItem item) {
        if (registry != null) registry.remove(item);
    }
}
