/*
 * Full-screen canvas that draws up to four bundled images: a sky at the top-left corner, a title
 * centered near the top, a logo in the middle and an attribution at the bottom center. Pressing or
 * holding the pound key sets dismissed; nothing in this class closes the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen, dismissed by the user with the pound key
 */
public final class SplashCanvas extends Canvas {
	private Image skyImage, titleImage, logoImage, attribImage;

	/**
	 * Volatile, so a thread other than the one that delivers key events sees the write.
	 */
	public volatile boolean dismissed = false;

	public SplashCanvas() {
		super();
		setFullScreenMode(true);
		// One failing load also skips every image after it, leaving those null; paint draws only
		// the non-null ones.
		try {
			skyImage = Image.createImage("/sky.png");
			titleImage = Image.createImage("/logophonebook.png");
			logoImage = Image.createImage("/logo.png");
			attribImage = Image.createImage("/cloudmadeattrib-transp.png");
		} catch(Exception e) {
			// missing images are not painted
		}
	}

	public final void paint(Graphics g) {
		if (skyImage != null) g.drawImage(skyImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (titleImage != null) g.drawImage(titleImage, g.getClipWidth() / 2, 20, Graphics.TOP
		        | Graphics.HCENTER);
		if (logoImage != null) g.drawImage(logoImage, g.getClipWidth() / 2, g.getClipHeight() / 2,
		        Graphics.HCENTER | Graphics.VCENTER);
		if (attribImage != null) g.drawImage(attribImage, g.getClipWidth() >> 1, g.getClipHeight() - 2,
		        Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Holding the pound key dismisses too, not only a single press.
	 */
	protected final void keyRepeated(int key) {
		if (key == KEY_POUND) {
			dismissed = true;
		}
	}

	protected final void keyPressed(int key) {
		if (key == KEY_POUND) {
			dismissed = true;
		}
	}
}
