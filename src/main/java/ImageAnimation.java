/*
 * Draws a row of images centred on the current frame, with neighbours spaced width / frameCount
 * apart in both directions and frame indices wrapping around. The frame array and its count are
 * static, so setFrames on any instance changes what every instance paints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageAnimation extends SizedCustomItem {
	private static int frameCount = 0;
	private static Image[] frames;
	private int frameIndex = 0;
	public ImageAnimation(PropertyTable style) {
		super(style);
		this.itemHeight = style.getInteger(330);
		this.appearanceMode = 0;
	}

	public final void setFrames(Image[] frames, int frameCount) {
		ImageAnimation.frames = frames;
		ImageAnimation.frameCount = frameCount;
	}

	protected final void paintContent(Graphics g, int width, int height) {
		try {
			// With no frames set this divides by zero, and the catch leaves the item blank.
			// Example: width 120 and 4 frames give 30-pixel steps starting at x 60.
			int offsetX = width / frameCount;
			int x = width / 2;

			int i;
			// Frames from the current one rightwards, then leftwards, wrapping around
			for(i = this.frameIndex; i < frameCount + frameCount; ++i) {
				g.drawImage(frames[i % frameCount], x, height / 2, 3);
				x += offsetX;
			}

			x = width / 2;

			for(i = this.frameIndex; i > -frameCount; --i) {
				int frame = i;
				if (i < 0) {
					frame = i + frameCount;
				}

				g.drawImage(frames[frame % frameCount], x, height / 2, 3);
				x -= offsetX;
			}

		} catch (Exception ignored) {}
	}

	public final void setFrameIndex(int index) {
		this.frameIndex = index;
		this.refreshItem();
		this.repaint();
	}
}
