import javax.microedition.lcdui.Image;

/**
 * An ARGB pixel buffer with a clip rectangle, used to compose images pixel by pixel.
 */
public final class PixelBuffer {
	public int[] pixels;
	public int width;
	public int height;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	/** Copies the pixels of the image. */
	public PixelBuffer(Image image) {
		this(image.getWidth(), image.getHeight());
		image.getRGB(pixels, 0, width, 0, 0, width, height);
	}

	/** A transparent buffer. */
	public PixelBuffer(int width, int height) {
		resize(width, height);
	}

	public void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	/** Copies src with its top-left corner at x, y, inside the clip. */
	public void drawImage(PixelBuffer src, int x, int y) {
		int left = Math.max(Math.max(clipX, 0), x);
		int top = Math.max(Math.max(clipY, 0), y);
		int right = Math.min(Math.min(clipX + clipWidth, width), x + src.width);
		int bottom = Math.min(Math.min(clipY + clipHeight, height), y + src.height);
		for (int row = top; row < bottom; row++) {
			System.arraycopy(src.pixels, (row - y) * src.width + (left - x), pixels, row * width + left,
					Math.max(0, right - left));
		}
	}

	/** Reallocates a transparent buffer of the new size; the clip becomes the whole buffer. */
	public void resize(int w, int h) {
		width = w;
		height = h;
		pixels = new int[w * h];
		setClip(0, 0, w, h);
	}
}
