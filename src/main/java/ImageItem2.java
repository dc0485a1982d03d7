import javax.microedition.lcdui.Image;

/**
 * Adds no behaviour; every constructor argument goes straight to MessageBox.
 */
public final class ImageItem2 extends MessageBox {
    public ImageItem2() {}

    public ImageItem2(Image icon, String tag, String text, String id, PropertyTable theme) {
        super(icon, tag, text, id, theme);
    }
}
