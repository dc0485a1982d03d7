import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a vertical bar from a skin image: a top slice, a tiled middle slice and
 * a bottom slice. The slices are rendered once per width and cached across
 * instances.
 */
public final class CachedBarItem extends Drawable {
    /**
     * Shared by all instances. The key is path hash plus width, so each width of the same skin
     * gets its own frame set; nothing here removes entries.
     */
    private static final Hashtable cache = new Hashtable();

    private String sourcePath;
    private Integer cacheKey;
    private int width;
    private int barHeight;
    private int capHeight;
    private int capWidth;

    private int keyBase;
    private int lastKey;
    private Hashtable frames;
    private Image source;

    /**
     * Compared with ==, so renderFrame() recognises only these instances, not an equal new
     * Integer.
     */
    private static final Integer STATE_NORMAL = new Integer(0);
    private static final Integer STATE_FOCUS = new Integer(1);
    private static final Integer STATE_PRESSED = new Integer(2);
    private static final Integer STATE_DISABLED = new Integer(3);
    private static final Integer STATE_SELECTED = new Integer(4);
    private static final Integer STATE_ACTIVE = new Integer(5);

    /**
     * Constructs a cached capped bar from a skin sprite.
     *
     * @param path path to the skin sprite image
     * @param aWidth stored width
     * @param aBarHeight height of the top slice
     * @param aCapHeight height of the bottom slice
     * @param aCapWidth width of the left and right caps
     */
    public CachedBarItem(String path, int aWidth, int aBarHeight, int aCapHeight, int aCapWidth) {
        try {
            sourcePath = path;
            keyBase = path.hashCode();
            width = aWidth;
            capWidth = aCapWidth;
            barHeight = aBarHeight;
            capHeight = aCapHeight;
            return;
        } catch (Exception ex) {
        }
    }

    /**
     * Renders one state of the capped bar into a buffer and returns it as an image.
     *
     * @param buf the buffer to paint on
     * @param skin the source skin image
     * @param buttonWidth the total button width
     * @param reserved not used
     * @param state one of the STATE_* constants
     * @return the rendered frame image
     */
    private Image renderFrame(PixelBuffer buf, PixelBuffer skin, int buttonWidth, int reserved, Integer state) {
        // Normal and disabled copy the skin's top barHeight rows: both caps come from the skin's
        // outer edges, and each middle column repeats the skin's centre column.
        if (state == STATE_NORMAL || state == STATE_DISABLED) {
            buf.setClip(0, 0, capWidth, barHeight);
            buf.drawImage(skin, 0, 0);
            buf.setClip(buttonWidth - capWidth, 0, capWidth, barHeight);
            buf.drawImage(skin, buttonWidth - skin.width, 0);
            for (int i = capWidth; i < buttonWidth - capWidth; i++) {
                buf.setClip(i, 0, 1, barHeight);
                buf.drawImage(skin, i - skin.width / 2, 0);
            }
        } else if (state == STATE_FOCUS || state == STATE_SELECTED) {
            buf.setClip(0, 0, capWidth, barHeight);
            buf.drawImage(skin, 0, -barHeight);
            for (int i = capWidth; i < buttonWidth - capWidth; i++) {
                buf.setClip(i, 0, 1, barHeight);
                buf.drawImage(skin, -capWidth + i, -barHeight);
            }
            buf.setClip(buttonWidth - capWidth, 0, capWidth, barHeight);
            buf.drawImage(skin, buttonWidth - skin.width, -barHeight);
        } else if (state == STATE_PRESSED || state == STATE_ACTIVE) {
            // Pressed and active copy the bottom capHeight rows of the skin.
            buf.setClip(0, 0, capWidth, capHeight);
            buf.drawImage(skin, 0, -skin.height + capHeight);
            buf.setClip(buttonWidth - capWidth, 0, capWidth, capHeight);
            buf.drawImage(skin, buttonWidth - skin.width, -skin.height + capHeight);
            for (int i = capWidth; i < buttonWidth - capWidth; i++) {
                buf.setClip(i, 0, 1, capHeight);
                buf.drawImage(skin, i - skin.width / 2, -skin.height + capHeight);
            }
        }
        return Image.createRGBImage(buf.pixels, buf.width, buf.height, true);
    }

    /**
     * Paints the capped bar: looks up or renders the frame images for the given
     * width, then draws the top, the tiled middle and the bottom.
     */
    public final void paint(int x, int y, int aWidth, int aHeight, Graphics g) {
        // e.g. the same path painted at widths 100 and 101 uses two cache entries.
        int cacheId = keyBase + aWidth;
        if (lastKey != cacheId) {
            lastKey = cacheId;
            cacheKey = new Integer(lastKey);
        }
        if (cache.containsKey(cacheKey)) {
            frames = (Hashtable) cache.get(cacheKey);
        } else {
            frames = new Hashtable();
            cache.put(cacheKey, frames);
        }
        // An empty set means no instance has rendered this width yet. The skin image is dropped
        // afterwards and reloaded only if a set still has to be rendered.
        if (frames.size() == 0) {
            if (frames.get(STATE_NORMAL) == null) {
                try {
                    if (source == null) {
                        source = Image.createImage(sourcePath);
                    }
                    PixelBuffer skin = new PixelBuffer(source);
                    int w = aWidth;
                    PixelBuffer buf = new PixelBuffer(w, barHeight);
                    Image img = renderFrame(buf, skin, w, 0, STATE_NORMAL);
                    frames.put(STATE_NORMAL, img);
                    // The frames are one-row or cap-height strips: normal is barHeight tall, focus
                    // 1, pressed capHeight.
                    buf.resize(w, 1);
                    img = renderFrame(buf, skin, w, 0, STATE_FOCUS);
                    frames.put(STATE_FOCUS, img);
                    buf.resize(w, capHeight);
                    img = renderFrame(buf, skin, w, 0, STATE_PRESSED);
                    frames.put(STATE_PRESSED, img);
                    buf.resize(w, barHeight);
                    img = renderFrame(buf, skin, w, 0, STATE_DISABLED);
                    frames.put(STATE_DISABLED, img);
                    buf.resize(w, 1);
                    img = renderFrame(buf, skin, w, 0, STATE_SELECTED);
                    frames.put(STATE_SELECTED, img);
                    buf.resize(w, capHeight);
                    img = renderFrame(buf, skin, w, 0, STATE_ACTIVE);
                    frames.put(STATE_ACTIVE, img);
                } catch (Exception ex) {
                    // A set left partial is dropped, so the next paint renders it again.
                    frames.clear();
                }
            }
            source = null;
            // Nothing is drawn while the frames are missing.
            if (frames.size() == 0) {
                return;
            }
        }
        // Normal, focus and pressed frames act as top, repeated middle row and bottom. e.g.
        // aHeight 40, barHeight 8, capHeight 6: top at 0, rows 8..33 tiled, bottom at 34.
        g.drawImage((Image) frames.get(STATE_NORMAL), x, y, Graphics.LEFT | Graphics.TOP);
        Image fillImg = (Image) frames.get(STATE_FOCUS);
        for (int j = barHeight; j < aHeight - capHeight; j++) {
            g.drawImage(fillImg, x, y + j, Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage((Image) frames.get(STATE_PRESSED), x, y + aHeight - capHeight, Graphics.LEFT | Graphics.TOP);
    }

    public CachedBarItem() {
    }

    /**
     * Field order must match write() exactly.
     */
    public final void read(DataInputStream in) throws IOException {
        super.read(in);
        capHeight = in.readInt();
        barHeight = in.readInt();
        capWidth = in.readInt();
        source = (Image) Serializer.readObject(in);
        width = in.readInt();
        cacheKey = (Integer) Serializer.readObject(in);
        keyBase = in.readInt();
        lastKey = in.readInt();
        sourcePath = (String) Serializer.readObject(in);
        frames = (Hashtable) Serializer.readObject(in);
    }

    public final void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(capHeight);
        out.writeInt(barHeight);
        out.writeInt(capWidth);
        Serializer.writeObject(source, out);
        out.writeInt(width);
        Serializer.writeObject(cacheKey, out);
        out.writeInt(keyBase);
        out.writeInt(lastKey);
        Serializer.writeObject(sourcePath, out);
        Serializer.writeObject(frames, out);
    }
}
