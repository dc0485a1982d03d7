import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DateItem extends SizedCustomItem {

    private String[] detailLines;
    private String[] bodyLines;
    private String title;

    private static Image icon;
    private CalendarEvent entry;

    private String text;
    private Font detailFont;
    private int color;

    public DateItem() {
    }

    /**
     * Creates a DateItem for a specific CalendarEvent and a PropertyTable
     * describing its GUI representation.
     */
    public DateItem(CalendarEvent entry, PropertyTable pt) {
        super( pt );

        this.entry = entry;

        try {
            // The icon is static, loaded once and shared by all instances.
            if ( icon == null ) {
                icon = Image.createImage( "/icon_cal.png" );
            }
        } catch ( Exception e ) {
            // no icon - we keep going
        }

        // "title"
        text = "" + this.entry.timestamp;

        // The icon is drawn at the right edge, so its width is taken from the text width together
        // with the style's paddingLeft and paddingRight.
        int textWidth =
                maxWidth -
                style.paddingLeft -
                style.paddingRight -
                ( icon == null ? 0 : icon.getWidth() );

        // calculate used height
        int height = 0;

        color = style.getInteger( 328 );
        int faceStyle = FontAttributes.fontStyleFromName(
                style.getString( 323 ) );
        int faceSize = FontAttributes.fontSizeFromName(
                style.getString( 329 ) );

        detailFont = Font.getFont( style.font.getFace(), faceStyle, faceSize );

        // we show the timestamp in relative format
        title = TimeFormat.timeAgo( this.entry.timestamp );
        // Height is counted in lines first. The title is one line.
        ++height;

        if ( ! this.entry.repeating ) {
            // non-repeating entries show their date and, if set, the
            // reminder time
            String details = LocalizedStrings.getString( 130 ) + " " +
                    TimeFormat.formatDateTime( this.entry.timestamp );

            if ( this.entry.reminderTime != null ) {
                details += " " + LocalizedStrings.getString( 131 ) +
                        " " +
                        TimeFormat.formatDateTime( this.entry.reminderTime.longValue() );
            }

            detailLines = TimeFormat.wrapLinesWithEllipsis( details, textWidth, textWidth, detailFont, false );

            // Equals 1 plus the detail lines, so the title line is still counted.
            height = 1 + detailLines.length;
        }

        if ( this.entry.description != null ) {
            bodyLines = TimeFormat.wrapLinesWithEllipsis( this.entry.description, textWidth, textWidth, style.font, false );

            height += bodyLines.length;
        }

        // Every line is measured at the height of style.font, the same step paintContent
        // advances by. Example: title, 2 detail lines and 3 body lines give 6 lines.
        super.itemHeight = height * style.font.getHeight();

        // do not reserve less space than the icon needs
        super.itemHeight = ( icon != null && icon.getHeight() > super.itemHeight ? icon.getHeight() : super.itemHeight );
    }

    /**
     * Returns the entry's timestamp as text.
     */
    public final String toString() {
        return text;
    }

    public final void paintContent(Graphics g, int widthPx, int heightPx) {
        // draw icon, anchor point = top, left
        if ( icon != null ) {
            g.drawImage( icon, widthPx - icon.getWidth(), 0, Graphics.TOP | Graphics.LEFT );
        }

        // draw content
        g.setColor( style.getColor() );
        // The title uses the item font's face and size in bold.
        g.setFont( Font.getFont( style.font.getFace(), Font.STYLE_BOLD, style.font.getSize() ) );

        int yOff = 0;

        if ( title != null ) {
            g.drawString( title, 0, yOff, Graphics.TOP | Graphics.LEFT );
            yOff += style.font.getHeight();
        }

        g.setFont( style.font );

        if ( bodyLines != null ) {
            for ( int i = 0; i < bodyLines.length; ++i ) {
                g.drawString( bodyLines[i], 0,
                        yOff, Graphics.TOP | Graphics.LEFT );
                yOff += style.font.getHeight();
            }
        }

        // Detail lines are drawn last, below the body, in the colour read from property 328.
        g.setFont( detailFont );
        g.setColor( color );

        if ( detailLines != null ) {
            for ( int i = 0; i < detailLines.length; ++i ) {
                g.drawString( detailLines[i], 0, yOff, Graphics.TOP | Graphics.LEFT );
                yOff += style.font.getHeight();
            }
        }
    }

}
