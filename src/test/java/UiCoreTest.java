import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** The UI core: the screens' base canvas, the alert, the panel screen, the theme and the drawables. */
@RunWith(JobHarness.Fresh.class)
public class UiCoreTest {
	private JobHarness h;
	private J2SEMutableImage image = new J2SEMutableImage(176, 220);

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	private Graphics graphics() {
		Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
		awt.setClip(0, 0, 176, 220);
		return new J2SEDisplayGraphics(awt, image);
	}

	private int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Each drawable paints with the arcs, outline count, range and mode it is given. */
	@Test
	public void drawablesPaintWithTheirArguments() throws Exception {
		h = JobHarness.start();
		Graphics g = graphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 176, 220);
		new FilledRoundRect(0x000000, 20, 20).paint(0, 0, 40, 40, g);
		assertEquals("a rounded corner stays blank", 0xFFFFFF, pixel(0, 0));
		// three outlines, square: the third lies 2 px inside the edge
		new RoundRect(0xFFFFFF, 0, 0, 0x000000, 3).paint(50, 0, 40, 40, g);
		assertEquals(0x000000, pixel(52, 20));
		// a gradient over pixel rows 0-3; the rows below keep its last colour
		new GradientBar(0x000000, 0x0000FF, 0, 0, 4, false).paint(100, 0, 4, 10, g);
		assertEquals(pixel(100, 4), pixel(100, 9));
		// a skin that does not load draws nothing
		new CachedBarItem("/no_such_skin.png", 0xFFFFFF, 8, 2, 8).paint(0, 50, 40, 20, g);
	}

	/** A canvas without content, an unstyled item and a right panel beside a top one all paint. */
	@Test
	public void screensPaint() throws Exception {
		h = JobHarness.start();
		h.onEventThread(() -> {
			new BaseCanvas("No content", null, false) {
				protected String getCaption() {
					return "form";
				}
			}.paint(graphics());
			FormScreen form = new FormScreen("Form");
			form.addItem(new Spacer(), null);
			form.paint(graphics());
			// the top panel takes the left of the content area, the right panel its right
			PanelScreen panels = new PanelScreen(null, null);
			panels.addItem(new IconItem("content", null, Theme.defaultStyle), null);
			panels.setPanel(4, new IconItem("top", null, Theme.defaultStyle));
			panels.setPanel(8, new IconItem("right", null, Theme.defaultStyle));
			panels.paint(graphics());
			assertTrue(((FormItem) JobHarness.get(panels, "rightPanel")).x >= panels.contentX + panels.contentWidth);
			return null;
		});
	}

	/** An alert gets OK back, a held key repeats under the canvas lock, and a new form takes the focus. */
	@Test
	public void keysAndCommands() throws Exception {
		h = JobHarness.start();
		h.onEventThread(() -> {
			AlertScreen alert = new AlertScreen("Alert", "Message", null, Theme.infoStyle);
			Command extra = new Command("Extra", Command.SCREEN, 1);
			alert.addCommand(extra);
			alert.removeCommand(extra);
			assertTrue(((SoftKeyBar) JobHarness.get(alert, "softKeys")).commands.contains(AlertScreen.okCommand));

			final boolean[] locked = new boolean[1];
			final FormScreen form = new FormScreen("Form") {
				protected boolean handleKeyRepeat(int key, int action) {
					try {
						locked[0] = Thread.holdsLock(JobHarness.get(this, "lock"));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					return false;
				}
			};
			form.keyRepeated(JobHarness.DOWN);
			assertTrue(locked[0]);

			// DOWN past the only content item moves the focus into the bottom panel
			PanelScreen panels = new PanelScreen(null, null);
			IconItem first = new IconItem("first", null, Theme.defaultStyle);
			panels.addItem(first, null);
			panels.setPanel(32, new IconItem("bottom", null, Theme.defaultStyle));
			panels.paint(graphics());
			panels.handleKey(JobHarness.DOWN, Canvas.DOWN);
			assertNotSame(first, panels.getFocusedItem());
			panels.refreshLayout();
			IconItem again = new IconItem("again", null, Theme.defaultStyle);
			panels.addItem(again, null);
			assertSame(again, panels.getFocusedItem());
			return null;
		});
	}
}
