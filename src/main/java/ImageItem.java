/*
 * Fills an optional background and draws an image loaded lazily from a theme path, placed inside
 * the given box according to Graphics anchor flags. paint loads the image on first use and marks
 * it loaded even if loading fails, so a failed load is not retried until update clears the flag.
 * read and write handle the fields in one fixed order, and that order must stay the same in both.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Drawable {

    private Image image;

    private int backgroundColor;

    private boolean imageLoaded;

    private boolean centered;

    private String imagePath;

    private int alignment;

    private int offsetX;

    private int offsetY;

    /**
     * param2 and param3 are not stored, and both offsets start at 0. centered is set only when
     * alignment equals exactly HCENTER|VCENTER.
     */
    public ImageItem(int backgroundColor, String imagePath, int alignment, int param2, int param3) {
        this.backgroundColor = backgroundColor;
        this.imagePath = imagePath;
        this.alignment = alignment;
        this.offsetX = 0;
        this.offsetY = 0;
        this.centered = alignment == (Graphics.HCENTER | Graphics.VCENTER);
        this.imageLoaded = false;
    }

    public final void paint(int x, int y, int width, int height, Graphics g) {
        if (!this.imageLoaded) {
            try {
                // An IOException leaves image null, so only the background is painted.
                this.image = Theme.getImage(this.imagePath, false);
            } catch (IOException ioe) {
            }
            this.imageLoaded = true;
        }
        // A background colour of -1 means no fill.
        if (this.backgroundColor != -1) {
            g.setColor(this.backgroundColor);
            g.fillRect(x, y, width, height);
        }
        int i = x + this.offsetX;
        int j = y + this.offsetY;
        if (image != null) {
            if (this.centered) {
                // In the centred case the anchor is the middle of the box: x 10, y 20, width 100
                // and height 40 with zero offsets draw at (60, 40).
                x = i + width / 2;
                y = j + height / 2;
                g.drawImage(this.image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                x = i;
                y = j;
                // Otherwise the anchor point is moved to match the flags. For example, RIGHT|TOP
                // with x 10 and width 100 anchors the image's right edge at x 110.
                if ((this.alignment & Graphics.HCENTER) == Graphics.HCENTER) {
                    x += width / 2;
                } else if ((this.alignment & Graphics.RIGHT) == Graphics.RIGHT) {
                    x += width;
                }
                if ((this.alignment & Graphics.VCENTER) == Graphics.VCENTER) {
                    y += height / 2;
                } else if ((this.alignment & Graphics.BOTTOM) == Graphics.BOTTOM) {
                    y += height;
                }
                g.drawImage(this.image, x, y, this.alignment);
            }
        }
    }

    public final void update() {
        // Only an item with a path is reset; without a path, the image and its loaded flag are
        // kept.
        if (this.imagePath != null) {
            this.imageLoaded = false;
            this.image = null;
        }
    }

    public ImageItem() {
    }

    /**
     * Fields are read in exactly the order write produces them, after the superclass data.
     */
    public final void read(DataInputStream in) throws IOException {
        super.read(in);
        this.alignment = in.readInt();
        this.backgroundColor = in.readInt();
        this.centered = in.readBoolean();
        this.image = (Image) Serializer.readObject(in);
        this.imagePath = (String) Serializer.readObject(in);
        this.imageLoaded = in.readBoolean();
        this.offsetX = in.readInt();
        this.offsetY = in.readInt();
    }

    public final void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(this.alignment);
        out.writeInt(this.backgroundColor);
        out.writeBoolean(this.centered);
        Serializer.writeObject(this.image, out);
        Serializer.writeObject(this.imagePath, out);
        out.writeBoolean(this.imageLoaded);
        out.writeInt(this.offsetX);
        out.writeInt(this.offsetY);
    }
}
