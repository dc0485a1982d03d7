/*
 * Shows a contact as up to three text lines (the wrapped full name, a bracketed or labelled detail
 * line and a quoted presence message), with an avatar and status icons at the right edge.
 * applyData copies the record's fields and rebuilds the lines under the object's lock. It then
 * sets the collapsed and expanded heights and updates displayText, returning whether that changed.
 * paintContent takes the same lock, so painting waits while the lines are rebuilt; an inactive
 * item draws only the name.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends ContactRow {

    protected String quotedText;
    protected String displayText;
    private String subtitle;
    private String title;
    /**
     * Number of text lines built for the current record, counted up by applyData and
     * buildTextLines.
     */
    protected byte lineCount;

    public TextItem() {
    }

    public TextItem(final ContactRecord contactRecord, final PropertyTable properties) {
        super(contactRecord, properties);
    }

    public boolean applyData(final ContactRecord contactRecord) {
        String t[];
        this.uid = contactRecord.uid;
        this.avatarId = contactRecord.recordId;
        this.online = contactRecord.isUser();
        this.status = contactRecord.getAvailability();
        this.pictureId = contactRecord.presenceMessageIconId;

        boolean textChanged;

        synchronized (this) {
            // Text width inside the padding; each line is then narrowed further for icons and
            // spacing.
            final int rowWidth = this.maxWidth - this.style.paddingLeft - this.style.paddingRight;
            // The count restarts here, so buildTextLines only adds to it.
            this.lineCount = 0;

            if (contactRecord.getFullName() != null) {
                // Only the first wrapped line of the full name is kept.
                t = TimeFormat.wrapLines(contactRecord.getFullName(), rowWidth - 25 - this.iconOffline.getWidth() - (this.style.spacing << 1), this.boldFont);
                this.title = t[0];
                ++this.lineCount;
            }

            buildTextLines(contactRecord);

            this.pictureRef = null;


            // The collapsed height is 25 or one line of the base font, whichever is larger.
            this.itemHeight = ((25 > this.baseFont.getHeight()) ? 25 : this.baseFont.getHeight());

            // Expanded text height is capped at 52: three lines of an 18-pixel font give 54, which
            // is stored as 52.
            int textHeight = this.baseFont.getHeight() * this.lineCount;

            if (textHeight >= 52) {
                textHeight = 52;
            }

            this.expandedHeight = textHeight + this.style.paddingTop;

            this.refreshItem();
            // Runs after the refresh, and its result is what applyData returns.
            textChanged = this.updateDisplayText(contactRecord);
        }
        return textChanged;
    }

    /**
     * Returns false if the uid is null or empty, or if the uppercased title matches the current
     * text ignoring case. Otherwise it stores the uppercased title, or "" when there is no title.
     * displayText is never null afterwards.
     */
    protected boolean updateDisplayText(final ContactRecord contactRecord) {
        String title = "";
        if (this.displayText == null) {
            this.displayText = "";
        }

        if (this.uid == null || this.uid.equals("")) {
            return false;
        }
        if (this.title != null) {
            title = this.title.toUpperCase();
        }

        if (title.equalsIgnoreCase(this.displayText)) {
            return false;
        }
        this.displayText = title;
        return true;
    }

    /**
     * Without a description on the primary reference, the detail line comes from buildTitle,
     * wrapped to leave room for the two brackets. With a description, it is the localized label
     * and a space followed by the first wrapped line of the description. Each line that is set
     * adds one to lineCount.
     */
    protected void buildTextLines(final ContactRecord contactRecord) {
        final int rowWidth = this.maxWidth - this.style.paddingLeft - this.style.paddingRight;

        if (contactRecord.primaryRef == null || contactRecord.primaryRef.description == null) {
            if (buildTitle(contactRecord).length() > 0) {
                this.subtitle = null;
                final String[] array = {"()"};

                final String[] array2;
                String subtitle;

                if ((array2 = TimeFormat.wrapLines(buildTitle(contactRecord), rowWidth - 25 - (this.style.spacing << 1) - this.baseFont.charsWidth(array[0].toCharArray(), 0, array[0].length()), this.baseFont))[0] != null &&
                        array2[0].length() > 0) {
                    subtitle = array2[0];
                    this.subtitle = "(" + subtitle + ")";
                    ++this.lineCount;
                }
            } else {
                this.subtitle = null;
            }

        } else {
            final String string = LocalizedStrings.getString(23) + " ";
            String[] t;

            final int charsWidth = this.baseFont.charsWidth(string.toCharArray(), 0, string.length());

            if ((t = TimeFormat.wrapLines(contactRecord.primaryRef.description, rowWidth - 25 - this.style.spacing - charsWidth, this.baseFont))[0] == null ||
                    t[0].length() <= 0) {
                this.subtitle = null;
            } else {
                this.subtitle = string + t[0];
                ++this.lineCount;
            }
        }

        // The presence message keeps only its first wrapped line, with room left for the two quote
        // marks.
        if (contactRecord.presenceMessage != null) {
            final int charsWidth = this.baseFont.charsWidth("\"\"".toCharArray(), 0, 2);
            this.quotedText = "\"" + TimeFormat.wrapLines(contactRecord.presenceMessage, rowWidth - 25 - 25 - charsWidth -
                    (this.style.spacing << 1), this.baseFont)[0] + "\"";
            ++this.lineCount;
        } else {
            this.quotedText = null;
        }
    }

    /**
     * Returns the title line built from the full name.
     */
    public final String getSubtitle() {
        return this.title;
    }

    /**
     * Returns the uppercased title stored by updateDisplayText.
     */
    public String toString() {
        return this.displayText;
    }

    /**
     * When a picture id is set, the picture is drawn at x 0 and the text moves 27 to the right;
     * anchor 20 is TOP|LEFT.
     */
    public void drawQuotedText(final Graphics graphics, int x, final int y) {
        if (this.quotedText != null) {
            if (this.pictureId != null) {
                this.drawPicture(graphics, 0, y);
                x += 27;
            }

            graphics.drawString(this.quotedText, x, y, 20);
        }
    }

    /**
     * An inactive item is compact and paints only its title, in black.
     */
    protected boolean isCompact() {
        if (!this.active) {
            return true;
        }
        return false;
    }

    /**
     * The status icon is drawn only when the contact is online or has no uid, and a status other
     * than 0, 1 or 2 keeps the offline icon. Anchor 24 is TOP|RIGHT, so the icons hang left of
     * their x.
     */
    public void paintContent(final Graphics graphics, final int w, final int h) {
        synchronized (this) {
            // Any exception thrown while painting ends the call without being rethrown.
            try {
                this.drawAvatar(graphics, w - 25, 0);

                if (this.online || this.uid == null || this.uid.equals("")) {
                    Image image = this.iconOffline;

                    switch (this.status) {
                        case 0:
                            image = this.iconOffline;
                            break;
                        case 1:
                            image = this.iconAvailable;
                            break;
                        case 2:
                            image = this.iconBusy;
                            break;
                    }

                    graphics.drawImage(image, w - 25 - this.style.spacing, 0, 24);
                    graphics.drawImage(this.iconSmall, w, 25 - this.iconSmall.getHeight(), 24);
                }

                // The title uses a bold copy of the style font; later lines switch back to the
                // style font, and each step down uses that font's height.
                graphics.setFont(Font.getFont(this.style.font.getFace(), Font.STYLE_BOLD, this.style.font.getSize()));
                if (this.isCompact()) {
                    graphics.setColor(0);

                    if (this.title != null) {
                        graphics.drawString(this.title, 0, 0, 20);
                    }
                } else {
                    int drawLevel = 0;
                    graphics.setColor(this.getStyle().getColor());

                    if (this.title != null) {
                        graphics.drawString(this.title, 0, 0, 20);
                        drawLevel += this.style.font.getHeight();
                    }

                    graphics.setFont(this.getStyle().font);

                    if (this.subtitle != null) {
                        graphics.drawString(this.subtitle, 0, drawLevel, 20);
                        drawLevel += this.style.font.getHeight();
                    }

                    this.drawQuotedText(graphics, 0, drawLevel);
                }
            } catch (final Exception ex) {
            }
        }
    }
}
