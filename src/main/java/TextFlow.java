/*
 * Lays out a message as flowing text and images beside a 25-pixel avatar on the right, then paints
 * from a precomputed list. The constructor captures style values and runs layoutContent once.
 * addItem and newLine place each string, icon, font or color into a flat layout array, with a
 * LayoutSlot position before each entry, and fill in line tops when a line closes. paintContent
 * replays that array, switching font and color as it goes and drawing strings and icons at the
 * last slot seen. Images come from ImageCache and are held in renderCache through CacheEntry, so
 * evicted ones are requested again on a later paint.
 */
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Image and text flowing field
 */
public final class TextFlow extends SizedCustomItem implements ImageLoadListener {
    /**
     * Maps each Icon, and each image passed to onLoaded, to its CacheEntry; paintContent looks
     * entries up by Icon.
     */
    private final Hashtable renderCache = new Hashtable();
    private Object[] items;
    /**
     * Flat sequence built once by layoutContent, in which each item follows the LayoutSlot that
     * positions it.
     */
    private Object[] layout;
    private Icon avatarBox;
    private long datetime;
    private Vector layoutItems = new Vector();           // records of type Object
    private Vector lineSlots = new Vector();         // records of type LayoutSlot
    private Stack styleStack = new Stack();          // records of type Integer
    /**
     * lineX is where the next item starts on the current line; lineLimit is the widest a line may
     * be.
     */
    private int lineX, lineLimit;                       // line drawing indicators
    private static Integer defaultStyle, timeStyle, fontFace,
            fontSize, footer;
    private String label;

    public String toString() {
        return label;
    }

    public TextFlow() {
    }

    public TextFlow(Object[] txt, long datetime, Icon frame, PropertyTable p) {
        super(p);
        // Base font values are static and come from the first instance's style. footer and
        // timeStyle below are reassigned by every construction, but each layout captures them when
        // built.
        if (defaultStyle == null) {
            defaultStyle = new Integer(p.font.getStyle());
            fontFace = new Integer(p.font.getFace());
            fontSize = new Integer(p.font.getSize());
            Integer deftextcolor = new Integer(p.getColor());
        }
        footer = p.getInteger(328);
        timeStyle = new Integer(FontAttributes
                .fontStyleFromName(p.getString(323)));
        Integer bylinesize = new Integer(FontAttributes
                .fontSizeFromName(p.getString(329)));
        avatarBox = frame;
        // Forced to 25x25 before layout, because layoutContent subtracts this width from the line
        // limit and paintContent draws the avatar at w minus it.
        avatarBox.width = avatarBox.height = 25;
        this.datetime = datetime;

        items = txt;
        // toString returns this: the timestamp as decimal text.
        label = datetime + "";
        // compute layout
        layoutContent();
    }

    /**
     * Appends a LayoutSlot and then o to the layout. Strings take their font width and icons their
     * width plus spacing; fonts and colors take no width. If o doesn't fit, newLine runs first so
     * o opens the next line; an icon that fits is shifted right by spacing instead. Example: with
     * lineLimit 120 and lineX 100, a string 50 wide gives 150 > 120, so newLine sets lineX to 0,
     * the slot gets x 0 and lineX becomes 50. The slot's y holds the item's height until newLine
     * replaces it with the line's top.
     */
    private void addItem(Object o) {
        LayoutSlot p = new LayoutSlot(this);
        int l = 0;
        if (o instanceof String) {
            Font f = Font.getFont(fontFace.intValue(), ((Integer) styleStack.peek()).intValue(),
                    fontSize.intValue());
            char[] c = ((String) o).toCharArray();
            l = f.charsWidth(c, 0, c.length);
            if (l + lineX > lineLimit) newLine();
            p.y = f.getHeight();
        } else if (o instanceof Icon) {
            l = ((Icon) o).width + style.spacing;
            if (l + lineX > lineLimit) newLine();
            else p.x += style.spacing;
            p.y = ((Icon) o).height;
        }
        p.x += lineX;
        lineX += l;
        lineSlots.addElement(p);
        // The slot must come before the item, because paintContent applies the last slot seen to
        // the next string or icon.
        layoutItems.addElement(p);
        layoutItems.addElement(o);
    }

    /**
     * Move the processing position onto a new line.
     */
    private void newLine() {
        // A line is as tall as its tallest item. From itemHeight 0 with lineSpacing 2, heights
        // 14 and 37 give top 0 and itemHeight 39.
        lineX = 0;
        int l = 0;    // max line height
        for (int i = 0; i < lineSlots.size(); i++) {
            l = l > ((LayoutSlot) lineSlots.elementAt(i)).y
                    ? l : ((LayoutSlot) lineSlots.elementAt(i)).y;
        }
        // Each slot's height is overwritten with the line's top, so heights are gone after this
        // step.
        for (int i = 0; i < lineSlots.size(); i++) {
            ((LayoutSlot) lineSlots.elementAt(i)).y = itemHeight;
        }
        itemHeight += l + style.padY;
        lineSlots.removeAllElements();
    }

    /**
     * Perform text and image flow layout.
     */
    private void layoutContent() {
        // Reserves the right-hand column for the avatar that paintContent draws there.
        lineLimit = maxWidth - style.paddingLeft - style.paddingRight - avatarBox.width;
        layoutItems.removeAllElements();

        // default style..
        styleStack.push(defaultStyle);
        // Starts with the default font so painting has a font set before the first string.
        addItem(Font.getFont(fontFace.intValue(), defaultStyle.intValue(),
                fontSize.intValue()));

        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof String) {
                Font f = Font.getFont(fontFace, ((Integer) styleStack.peek()).intValue(),
                        fontSize);
                // Space left on the current line, at least 1; the wrapper receives this and the
                // full line width.
                int w = (lineLimit - lineX > 0) ? lineLimit - lineX : 1;
                String[] s = TextSplitter.wrap((String) items[i], f, w, lineLimit);
                for (int j = 0; j < s.length; j++)
                    addItem(s[j]);
            } else if (items[i] instanceof Icon) {
                ((Icon) items[i]).width = ((Icon) items[i]).height = 37;
                // Inline icons were just resized to 37x37, which changes the caller's Icon
                // objects, before being placed.
                addItem(items[i]);
            } else if (items[i] instanceof TextFormat) {
                // Each push or pop adds the resulting font to the layout so painting switches font
                // at that point. Types 2, 4 and 6 all pop whatever is on top without checking
                // which style was pushed. A pop that empties the stack makes the following peek
                // throw EmptyStackException.
                switch (((TextFormat) items[i]).type) {
                    case 0: // line break
                        newLine();
                        break;
                    case 1: // push plain style
                        styleStack.push(new Integer(Font.STYLE_PLAIN));
                        addItem(Font.getFont(fontFace.intValue(), ((Integer) styleStack.peek())
                                .intValue(), fontSize.intValue()));
                        break;
                    case 2: // pop style
                        styleStack.pop();
                        addItem(Font.getFont(fontFace.intValue(), ((Integer) styleStack.peek())
                                .intValue(), fontSize.intValue()));
                        break;
                    case 3: // push bold style
                        styleStack.push(new Integer(Font.STYLE_BOLD));
                        addItem(Font.getFont(fontFace.intValue(), ((Integer) styleStack.peek())
                                .intValue(), fontSize.intValue()));
                        break;
                    case 4: // pop style
                        styleStack.pop();
                        addItem(Font.getFont(fontFace.intValue(), ((Integer) styleStack.peek())
                                .intValue(), fontSize.intValue()));
                        break;
                    case 5: // push italic style
                        styleStack.push(new Integer(Font.STYLE_ITALIC));
                        addItem(Font.getFont(fontFace.intValue(), ((Integer) styleStack.peek())
                                .intValue(), fontSize.intValue()));
                        break;
                    case 6: // pop style
                        styleStack.pop();
                        addItem(Font.getFont(fontFace.intValue(), ((Integer) styleStack.peek())
                                .intValue(), fontSize.intValue()));
                        break;
                }
            }
        }

        // Closes the message's last line, then adds the byline: the footer color, a small font in
        // timeStyle (size 8 is Font.SIZE_SMALL) and the relative time. A final newLine gives those
        // slots their y.
        newLine();
        addItem(footer);
        addItem(Font.getFont(fontFace.intValue(), timeStyle.intValue(), 8));
        addItem(TimeFormat.timeAgo(datetime));
        newLine();

        Object[] a = new Object[layoutItems.size()];
        layoutItems.copyInto(a);
        layout = a;
        // The working collections are dropped once the layout is built, so layoutContent can't run
        // again on this instance.
        layoutItems = lineSlots = styleStack = null;
    }

    /**
     * Called by ImageCache when an image finishes; repaint lets paintContent draw it.
     */
    public void onLoaded(LoadableImage image) {
        renderCache.put(image, new CacheEntry(image));
        repaint();
    }

    public void onError(LoadableImage image, byte errorCode) {
    }

    /**
     * Requests one image and stores its entry under the Icon, where paintContent looks for it; the
     * new entry joins the shared 40-entry LRU queue.
     */
    private void loadBox(Icon icon) {
        LoadableImage image = ImageCache.getInstance().requestImages(this,
                new Icon[]{icon})[0];
        renderCache.put(icon, new CacheEntry(image));
    }

    /**
     * Draws the avatar at the top right first, requesting it if it is missing, evicted or in state
     * 4; that paint shows nothing for it until onLoaded repaints. Any exception silently ends the
     * paint.
     */
    public void paintContent(Graphics g, int w, int h) {
        try {
            LayoutSlot s = null;
            g.setColor(style.getColor());
            CacheEntry r = (CacheEntry) renderCache.get(avatarBox);
            if (r == null || r.get() == null || ((LoadableImage) r.get()).getState() == 4)
                loadBox(avatarBox);
            else ((LoadableImage) r.get()).paint(g, w - avatarBox.width, 0);

            for (int i = 0; i < layout.length; i++) {
                // The first layout entry is always a LayoutSlot, so s is set before any string or
                // icon uses it; Integer entries are colors.
                if (layout[i] instanceof LayoutSlot) s = (LayoutSlot) layout[i];
                else if (layout[i] instanceof Font) g.setFont((Font) layout[i]);
                else if (layout[i] instanceof Integer) g.setColor(((Integer) layout[i])
                        .intValue());
                else if (layout[i] instanceof String) g.drawString((String) layout[i],
                        s.x, s.y, Graphics.TOP | Graphics.LEFT);
                else if (layout[i] instanceof Icon) {
                    r = (CacheEntry) renderCache.get(layout[i]);
                    if (r == null || r.get() == null || ((LoadableImage) r.get())
                            .getState() == 4)
                        loadBox((Icon) layout[i]);
                    else ((LoadableImage) r.get()).paint(g, s.x, s.y);
                }
            }
        } catch (Exception e) {
        }
    }

} // TextFlow
