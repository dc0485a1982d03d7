/*
 * Base for a custom list row showing one contact, built from a ContactRecord and a style table.
 * The constructor loads shared static images and fonts on first use, then calls the subclass's
 * applyData. At paint time subclasses call drawAvatar and drawPicture, which request images from
 * ImageCache with this row as listener and hold them through CacheEntry references in the shared
 * LRU queue. When an image finishes or fails, onLoaded and onError repaint so the next paint can
 * draw it. Height switches to expandedHeight while the row is active.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row for one contact: its name, avatar and availability icons. TextItem, MessageItem and
 * WrappedTextItem build the text lines.
 */
public abstract class ContactRow extends SizedCustomItem implements ImageLoadListener {
    protected String uid;
    protected long avatarId;
    protected boolean online;
    protected byte status;
    /**
     * Nullable; while it is null, drawPicture requests nothing.
     */
    protected Long pictureId;

    /**
     * Shared by all rows and created by the first constructor call that finds iconOffline null.
     */
    protected static Image iconOffline, iconAvailable, iconBusy, iconSmall;

    /**
     * Each get() on these entries moves them to the newest end of the shared 40-entry queue. An
     * entry evicted there has its value nulled, which the draw methods treat as a reason to
     * request the image again.
     */
    private CacheEntry avatarRef;
    protected CacheEntry pictureRef;
    /**
     * Ids of the last request, compared on each paint to detect a changed avatarId or pictureId.
     */
    private long lastAvatarId, lastPictureId;
    private static Image avatar, avatarGray;

    protected int expandedHeight;
    protected int maxLines;
    /**
     * Taken from the first row's style and kept for all later rows, whatever their own style.
     */
    protected static Font boldFont, baseFont;

    public ContactRow() {
    }

    public ContactRow(ContactRecord record, PropertyTable properties) {
        super(null);
        applyStyle(properties);
        this.uid = record.uid;

        // Failures are swallowed, so any image not yet created stays null. Because only
        // iconOffline is tested, loading is retried on a later construction only while iconOffline
        // itself is still null.
        if (iconOffline == null) {
            try {
                avatar = Image.createImage("/avatar.png");
                avatarGray = Image.createImage("/avatargray.png");
                iconOffline = Image.createImage("/icon_offline.png");
                iconAvailable = Image.createImage("/icon_available.png");
                iconBusy = Image.createImage("/icon_busy.png");
                iconSmall = Image.createImage("/zyb_small.png");
            } catch (Exception e) {
            }
        }

        if (baseFont == null) {
            baseFont = style.font;
            boldFont = Font.getFont(style.font.getFace(), Font.STYLE_BOLD, style.font.getSize());
        }

        // applyData runs before maxLines is set, so on a new row it sees maxLines as 0.
        applyData(record);
        maxLines = 3;
    }

    public void onLoaded(LoadableImage image) {
        repaint();
    }

    public void onError(LoadableImage image, byte errorCode) {
        repaint();
    }

    protected abstract boolean applyData(ContactRecord record);

    /**
     * Joins phoneWork and organization with a comma and no space, skipping missing parts. "555"
     * and "Sales" give "555,Sales"; only organization gives "Sales"; both null give an empty
     * string.
     */
    protected static String buildTitle(ContactRecord record) {
        StringBuffer title = new StringBuffer();
        if (record.phoneWork != null) title.append(record.phoneWork);
        if (record.organization != null) {
            if (title.length() > 0) title.append(",");

            title.append(record.organization);
        }

        return title.toString();
    }

    /**
     * active is inherited. An active row reports expandedHeight, which stays 0 unless a subclass
     * sets it.
     */
    protected final int getItemHeight() {
        return active ? expandedHeight : itemHeight;
    }

    public abstract String getSubtitle();

    protected final void drawAvatar(Graphics g, int x, int y) {
        try {
            // A new request happens when avatarId changed, the entry is missing or evicted, or its
            // state is 4. With avatarId 0 the bundled placeholder is drawn at (x, 0), gray when
            // offline, on each paint while avatarRef is null.
            if (avatarId != lastAvatarId
                    || avatarRef == null || avatarRef.get() == null || ((LoadableImage) avatarRef.get()).getState() == 4) {
                // The new entry joins the LRU queue at once, which can evict another row's image.
                if (avatarId != 0) {
                    avatarRef = new CacheEntry(ImageCache.getInstance()
                            .requestImages(this, new Icon[]{new Icon(avatarId, 25, 25, (byte) 10)})[0]);
                } else if (online) {
                    avatarRef = null;
                    g.drawImage(avatar, x, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    avatarRef = null;
                    g.drawImage(avatarGray, x, 0, Graphics.TOP | Graphics.LEFT);
                }
                lastAvatarId = avatarId;
            }
            // Each get() here again refreshes LRU order and can itself evict older entries.
            if (avatarRef != null && avatarRef.get() != null) ((LoadableImage) avatarRef.get()).paint(g, x, 0);
        } catch (Exception e) {
        }
    }

    protected final void drawPicture(Graphics g, int x, int y) {
        try {
            // A null pictureId skips requesting but still draws any earlier picture at (x, y).
            if (pictureId != null) {
                // Re-requests when the entry is missing or evicted, the id changed, or the image
                // state is 4; otherwise the cached image is reused.
                if (pictureRef == null || pictureRef.get() == null
                        || pictureId.longValue() != lastPictureId || ((LoadableImage) pictureRef.get()).getState() == 4) {
                    if (pictureId != null) {
                        pictureRef = new CacheEntry(ImageCache.getInstance()
                                .requestImages(this, new Icon[]{new Icon(pictureId.longValue(), 25, 25, (byte) 40)})[0]);
                    }
                    lastPictureId = pictureId.longValue();
                }
            }
            if (pictureRef != null && pictureRef.get() != null) ((LoadableImage) pictureRef.get()).paint(g, x, y);
        } catch (Exception e) {
        }
    }

    public abstract void paintContent(Graphics g, int w, int h);

    public final String getUid() {
        return uid;
    }
}
