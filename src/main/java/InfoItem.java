import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An item showing a title, a body text and a scroll pane below them.
 */
public class InfoItem extends SizedCustomItem implements ImageLoadListener {
    /**
     * A select command.
     */
    public static Command selectCommand = new Command(LocalizedStrings.getString(20), Command.ITEM, 1);

    /**
     * The scroll pane drawn below the text.
     */
    public ScrollPane scroller = new ScrollPane();

    /**
     * A String array of lines of text in title.
     */
    private String[] titleLines;

    /**
     * A String array of lines of text in body.
     */
    private String[] bodyLines;

    /**
     * This int value holds the total height of text.
     */
    private int textHeight;

    /**
     * This int value holds the colour of body text.
     */
    private int bodyColor;

    /**
     * A Font object for body text.
     */
    private Font bodyFont;

    /**
     * A title of the info item.
     */
    private String title;

    /**
     * The name of info item.
     */
    private String name;

    /**
     * The item shown in the scroll pane, or null.
     */
    public GeoPosition linkedItem;

    /**
     * Zoom level passed to the scroll pane together with the linked item.
     */
    public byte zoom;

    /**
     * Creates a InfoItem using a title String and body-text String plus a PropertyTable
     * describing the layout of the custom item.
     * 
     * @param title the text to show
     * @param body the description
     * @param name the name of the item
     * @param item the linked item
     * @param zoom the zoom level passed to the scroll pane
     * @param ps the layout
     */
    public InfoItem(String title, String body, String name, GeoPosition item, byte zoom, PropertyTable ps) {
        // Properties are applied and the body font is set before setText, because setText reads
        // them and maxWidth.
        super( null );

        applyStyle( ps );

        // if the style defines a body color, use this; else use the title
        // color instead
        if ( ps.getInteger( 322 ) != null ) {
            bodyColor = ps.getInteger( 322 ).intValue();
        } else {
            bodyColor = style.getColor();
        }

        // let's see whether there's possibly a separate body font style
        // besides the one described in the PropertyTable
        int style = (ps.getString( 326 ) != null
                ? FontAttributes.fontStyleFromName( ps.getString( 326 ) )
                : this.style.font.getStyle());

        // Same face and size as the title font. Only the style may differ.
        bodyFont = Font.getFont( this.style.font.getFace(), style, this.style.font.getSize() );

        setText( title, body );

        this.name = name;

        // The height is fixed at 150 regardless of the text.
        super.itemHeight = 150;

        this.linkedItem = item;

        this.zoom = zoom;

        // The scroll pane gets a target and item only when a linked item is given.
        if ( this.linkedItem != null ) {
            scroller.setTarget( this.linkedItem, this.zoom );

            scroller.addItem( this.linkedItem );
        }

        super.appearanceMode = 3;
    }

    /**
     * Set text content.
     *
     * @param title The title of info item
     * @param body The body text of info item
     */
    public final void setText(String title, String body) {

        if ( title != null ) {
            this.title = title;

            int width = maxWidth - style.paddingLeft - style.paddingRight;

            titleLines = TimeFormat.wrapLinesWithEllipsis(
                    title,
                    width,
                    width,
                    style.font,
                    false);

            // Each block is its line count times the font height plus 2. Example: font height 16,
            // 2 title lines and 3 body lines give 34 + 50 = 84.
            textHeight = (style.font.getHeight() * titleLines.length) + 2;
        } else {
            // Without a title the height restarts at 0. A body then adds only its own block.
            titleLines = null;
            textHeight = 0;
        }

        if ( body != null ) {
            int width = maxWidth - style.paddingLeft - style.paddingRight;
            bodyLines = TimeFormat.wrapLinesWithEllipsis(
                    body,
                    width,
                    width,
                    bodyFont,
                    false
                    );

            textHeight = textHeight + (style.font.getHeight() * bodyLines.length) + 2;
        } else {
            bodyLines = null;
        }
    }

    /**
     * Called after an image has been loaded; requests a repaint.
     *
     * @param pi the loaded image
     */
    public void onLoaded(LoadableImage pi) {
        // A loaded image only needs a repaint of this item.
        repaint();
    }

    /**
     * Called in case of error during image-loading.
     *
     * @param pi the image that failed to load
     * @param errorCode Code of error
     */
    public void onError(LoadableImage pi, byte errorCode) {
    }

    /**
     * Paints the text and the scroll pane below it.
     *
     * @param g Graphics object for painted area
     * @param w Width of the painted area
     * @param h Height of the painted area
     */
    public final void paintContent(Graphics g, int w, int h) {

        int y = 0;

        // Any exception while painting is swallowed, so whatever was not drawn yet stays undrawn.
        try {
            /**
             * write title
             *
             */
            if ( titleLines != null ) {
                g.setColor( style.getColor() );
                g.setFont( style.font );

                for ( int i = 0; i < titleLines.length; ++i ) {
                    g.drawString( titleLines[i], style.paddingLeft,
                            y, Graphics.TOP | Graphics.LEFT );

                    y += style.font.getHeight();
                }
            }

            /**
             * write description
             *
             */
            if ( bodyLines != null ) {
                g.setColor( bodyColor );
                g.setFont( bodyFont );

                for ( int i = 0; i < bodyLines.length; ++i ) {
                    g.drawString( bodyLines[i], style.paddingLeft,
                            y, Graphics.TOP | Graphics.LEFT );

                    y += style.font.getHeight();
                }
            }

            /** change clipping to not include text area */
            g.setClip( g.getClipX(), g.getClipY() + textHeight, g.getClipWidth(), g.getClipHeight() - textHeight );

            // The pane gets the remaining height and starts at textHeight.
            scroller.paintItem( g, this, w, h - textHeight, textHeight );
        } catch ( Exception e ) {
        }
    }

    /**
     * Returns the title of the item.
     */
    public final String getTitle() {
        return this.title;
    }

    /**
     * Returns the name of info item.
     */
    public final String getName() {
        return this.name;
    }
}
