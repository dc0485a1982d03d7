import javax.microedition.lcdui.Graphics;

/**
 * Static holder of a form item that is painted while visible
 */
public final class Overlay {
	/**
	 * Shared by every canvas; setHandler decides which canvas it belongs to.
	 */
	public static FormItem root = new IconItem(null, null,
	        Theme.defaultStyle);
	private static boolean visible = true;

	private Overlay() {
	}

	public static boolean isVisible() {
		return visible;
	}

	public static void setHandler(BaseCanvas handler) {
		root.owner = handler;
	}

	/**
	 * root is painted from the origin across the full given width.
	 */
	public static void paint(Graphics g, int width) {
		if (!visible)
			return;
		root.paintItem(0, 0, 0, width, g);
	}
}
