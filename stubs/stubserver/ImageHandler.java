/*
 * Stand-in for the phone book's web service (test fixture, not product code): answers the binary
 * image requests of POST /ClientImageHandler.ashx. The body is a run of records (big-endian):
 * by id "u8 kind(0|1|3|4), i64 id, i16 width, i16 height", map tile "u8 2, i32 x, i32 y, i8 zoom".
 * The answer has one record per request: "u8 kind, i64 id, i32 length, PNG" or
 * "u8 2, i32 x, i32 y, i8 zoom, i32 length, PNG". Pictures are drawn here (or read from the file
 * the seed names for an avatar), so every id gets a decodable PNG.
 */
package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class ImageHandler {

	private final StubState state;
	private final Map<String, byte[]> cache = new HashMap<String, byte[]>();

	ImageHandler(StubState state) {
		this.state = state;
	}

	/** Returns the answer body, or null if the request body is malformed; log[0] gets a summary. */
	byte[] handle(InputStream body, String[] log) throws IOException {
		DataInputStream in = new DataInputStream(body);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		int ids = 0, tiles = 0;
		while (true) {
			int kind = in.read();
			if (kind < 0) break;
			try {
				if (kind == 2) {
					int x = in.readInt(), y = in.readInt();
					byte zoom = in.readByte();
					byte[] png = tile(x, y, zoom);
					out.writeByte(2);
					out.writeInt(x);
					out.writeInt(y);
					out.writeByte(zoom);
					out.writeInt(png.length);
					out.write(png);
					tiles++;
				} else if (kind == 0 || kind == 1 || kind == 3 || kind == 4) {
					long id = in.readLong();
					int w = in.readShort(), h = in.readShort();
					byte[] png = image(kind, id, w, h);
					out.writeByte(kind);
					out.writeLong(id);
					out.writeInt(png.length);
					out.write(png);
					ids++;
				} else {
					log[0] = "unknown record kind " + kind;
					return null;
				}
			} catch (EOFException e) {
				log[0] = "short record";
				return null;
			}
		}
		log[0] = "images " + ids + ", tiles " + tiles;
		return buf.toByteArray();
	}

	private synchronized byte[] image(int kind, long id, int w, int h) throws IOException {
		String key = kind + ":" + id + ":" + w + "x" + h;
		byte[] png = cache.get(key);
		if (png != null) return png;
		StubState.User owner = state.avatarOwner(id);
		BufferedImage img;
		if (owner != null) {
			int size = w > 0 ? w : 64, sizeH = h > 0 ? h : size;
			img = owner.avatarFile != null ? scaled(new File(owner.avatarFile), size, sizeH) : null;
			if (img == null) img = avatar(owner.login.hashCode(), size, sizeH);
		} else if (id == StubState.ICON_AVAILABILITY || id == StubState.ICON_STATUS || id == StubState.ICON_LOCATION) {
			img = icon(id, w > 0 ? w : 16, h > 0 ? h : 16);
		} else {
			img = placeholder(w > 0 ? w : 32, h > 0 ? h : 32);
		}
		png = encode(img);
		cache.put(key, png);
		return png;
	}

	private synchronized byte[] tile(int x, int y, byte zoom) throws IOException {
		String key = "tile:" + x + ":" + y + ":" + zoom;
		byte[] png = cache.get(key);
		if (png == null) {
			png = encode(tileImage(x, y, zoom));
			cache.put(key, png);
		}
		return png;
	}

	// ---------------------------------------------------------------- drawing (shapes only, no fonts)

	private static BufferedImage canvas(int w, int h, Color bg) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	/** A head-and-shoulders figure on a background colour taken from the user. */
	private static BufferedImage avatar(int seed, int w, int h) {
		Color bg = Color.getHSBColor(((seed & 0x7fffffff) % 360) / 360f, 0.45f, 0.85f);
		BufferedImage img = canvas(w, h, bg);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(250, 250, 250));
		g.fillOval(w * 3 / 10, h / 6, w * 4 / 10, h * 4 / 10);
		g.fillOval(w / 8, h * 3 / 5, w * 3 / 4, h * 4 / 5);
		g.dispose();
		return img;
	}

	private static BufferedImage icon(long id, int w, int h) {
		Color c = id == StubState.ICON_AVAILABILITY ? new Color(40, 170, 60)
				: id == StubState.ICON_STATUS ? new Color(40, 110, 200) : new Color(210, 60, 50);
		BufferedImage img = canvas(w, h, Color.WHITE);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(c);
		if (id == StubState.ICON_STATUS) {
			g.fillRoundRect(1, 2, w - 2, h * 2 / 3, w / 3, h / 3);
		} else if (id == StubState.ICON_LOCATION) {
			g.fillOval(w / 4, 1, w / 2, h / 2);
			g.fillPolygon(new int[] { w / 4 + 1, w * 3 / 4 - 1, w / 2 }, new int[] { h / 3, h / 3, h - 1 }, 3);
		} else {
			g.fillOval(1, 1, w - 2, h - 2);
		}
		g.dispose();
		return img;
	}

	private static BufferedImage placeholder(int w, int h) {
		BufferedImage img = canvas(w, h, new Color(200, 200, 200));
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(150, 150, 150));
		g.drawRect(0, 0, w - 1, h - 1);
		g.drawLine(0, 0, w - 1, h - 1);
		g.drawLine(w - 1, 0, 0, h - 1);
		g.dispose();
		return img;
	}

	/** A plain 64x64 map tile: land colour, a grid, and a road whose course depends on the tile. */
	private static BufferedImage tileImage(int x, int y, int zoom) {
		int n = x * 31 + y * 17 + zoom * 7;
		BufferedImage img = canvas(64, 64, new Color(236, 232, 220 + (n & 15)));
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(215, 210, 200));
		for (int i = 0; i < 64; i += 16) {
			g.drawLine(i, 0, i, 63);
			g.drawLine(0, i, 63, i);
		}
		if ((n & 3) == 0) {
			g.setColor(new Color(170, 210, 160));
			g.fillRect(8 + (n & 7), 36, 20, 18);
		}
		g.setColor(new Color(255, 255, 255));
		g.setStroke(new BasicStroke(4));
		if ((x & 1) == 0) g.drawLine(0, 20 + (n & 15), 63, 28 + (n & 15));
		if ((y & 1) == 0) g.drawLine(24 + (n & 7), 0, 30 + (n & 7), 63);
		g.dispose();
		return img;
	}

	private static BufferedImage scaled(File f, int w, int h) {
		try {
			BufferedImage src = ImageIO.read(f);
			if (src == null) return null;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			return img;
		} catch (IOException e) {
			System.err.println("stub server: cannot read avatar " + f + ": " + e.getMessage());
			return null;
		}
	}

	static byte[] encode(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
