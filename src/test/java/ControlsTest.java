import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The controls on their own, on MicroEmulator's headless default device (fonts and images; no
 * MIDlet runs, so no image loads from a resource path).
 */
public class ControlsTest {
	private static final PropertyTable PLAIN = new PropertyTable(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null,
			null, null, null);

	@BeforeClass
	public static void headlessDevice() throws Exception {
		System.setProperty("java.awt.headless", "true");
		final DisplayComponent component = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return null; }
			public boolean platformRequest(String url) { return false; }
		};
		DeviceFactory.setDevice(DeviceImpl.create(context, ControlsTest.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}

	private static PropertyTable style(int key, Object value) {
		return new PropertyTable(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, new short[] {(short) key},
				new Object[] {value});
	}

	/** A field laid out with the caret moved left by the given number of characters. */
	private static TextInput field(String text, int constraints, int left) {
		TextInput field = new TextInput(null, text, 100, constraints, PLAIN);
		field.measure(176, 176);
		for (int i = 0; i < left; i++) field.handleKey(0, Canvas.LEFT);
		return field;
	}

	/** Held backspace: at the third repeat one word before the caret goes, and the caret moves to where it began. */
	@Test
	public void heldBackspaceDeletesOneWordAtTheThirdRepeat() throws Exception {
		TextInput field = field("foo bar baz", 0, 4);
		field.active = true;
		for (int i = 0; i < 3; i++) field.handleKeyRepeat(-8, 0);
		field.update();
		assertEquals("foo baz", field.getString());
		assertEquals(3, JobHarness.get(field, "caretPos"));
		// later frames before the next repeat delete nothing more
		field.update();
		field.update();
		assertEquals("foo baz", field.getString());
	}

	/** Address mode: multi-tap passes over what the address refuses, so delete takes the pending character only. */
	@Test
	public void addressModeMultiTapKeepsOnlyCharactersItTakes() {
		TextInput field = field("ab", 1, 2);
		field.handleKey(Canvas.KEY_NUM1, 0); // '.' may not start an address: '-' is offered
		assertEquals("-ab", field.getString());
		field.handleKey(-8, 0);
		field.handleKey(Canvas.KEY_POUND, 0); // no blank in an address
		field.handleKey(-8, 0);
		assertEquals("ab", field.getString());
	}

	@Test
	public void spinnerKeepsItsWidthWhenTheBlankImageFailsToLoad() throws Exception {
		SpinnerItem spinner = new SpinnerItem();
		spinner.loadStyle(style(275, "/spinner_blank.png"));
		assertEquals(10, JobHarness.get(spinner, "imageWidth"));
	}

	@Test
	public void selectListRowTakesItsIcon() throws Exception {
		SelectList list = new SelectList("symbols", 3, PLAIN);
		list.append("&", Image.createImage(8, 8), PLAIN);
		ChoiceGroup rows = (ChoiceGroup) JobHarness.get(list, "listCore");
		assertNotNull(JobHarness.get(rows.getItem(0), "iconImage"));
	}

	/** Style keys 11 and 12 ("none": no indicator image) hold for check boxes as for radio boxes. */
	@Test
	public void checkBoxTakesItsIndicatorImagesFromTheStyle() throws Exception {
		SelectableItem box = new SelectableItem("x", null, 2,
				new PropertyTable(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, new short[] {11, 12},
						new Object[] {"none", "none"}));
		box.measure(176, 176);
		assertNull(JobHarness.get(box, "currentImage"));
	}

	@Test
	public void tabBarArrowKeysSelectTheNextTab() throws Exception {
		TabBar bar = new TabBar(new String[] {"a", "b", "c"}, new Image[3], Theme.tabBarStyle);
		bar.handleKey(0, Canvas.RIGHT);
		assertEquals(1, JobHarness.get(bar, "selectedIndex"));
	}
}
