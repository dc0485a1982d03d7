/*
 * Checks how TextSplitter.wrap breaks text when every character is measured as 10 px wide. Before
 * the tests run, DeviceFactory gets a reflective proxy device whose only real answer is a proxy
 * font manager, so any width the splitter asks for through Font comes from these fixed rules and
 * not from a real font. The expected lines can then be worked out by hand from the pixel widths
 * passed in.
 */
import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

/**
 * TextSplitter's wrapping rules, measured with a font where every character is 10 px wide.
 */
public class ControlsTextSplitterTest {

	@BeforeClass
	public static void fixedWidthFont() {
		// charsWidth takes its fourth argument as the character count, so n characters measure 10n
		// px, and stringWidth multiplies the length of its second argument by 10. Height and
		// baseline are both 12. Any other method returns null, so the tests must reach only these.
		final FontManager fonts = (FontManager) Proxy.newProxyInstance(FontManager.class.getClassLoader(),
				new Class[] {FontManager.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						String name = m.getName();
						if (name.equals("charWidth")) return Integer.valueOf(10);
						if (name.equals("charsWidth")) return Integer.valueOf(10 * ((Integer) args[3]).intValue());
						if (name.equals("stringWidth")) return Integer.valueOf(10 * ((String) args[1]).length());
						if (name.equals("getHeight") || name.equals("getBaselinePosition")) return Integer.valueOf(12);
						return null;
					}
				});
		// The device answers getFontManager with the proxy above and returns null for every other
		// method.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] {Device.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return m.getName().equals("getFontManager") ? fonts : null;
					}
				}));
	}

	@Test
	public void wrapsTextWithoutBlanksAfterTheLastCharacterThatFits() {
		// 35 px hold three 10 px characters; the fourth starts the next line.
		String[] lines = TextSplitter.wrap("abcdef", Font.getDefaultFont(), 35, 35);
		assertArrayEquals(new String[] {"abc", "def"}, lines);
	}

	@Test
	public void textEndingInCarriageReturnNewlineGetsAnEmptyLastLine() {
		// 100 px holds ten characters, so nothing wraps here: each CR LF pair ends one line, and
		// the pair at the end still opens a third line, which is empty.
		String[] lines = TextSplitter.wrap("ab\r\ncd\r\n", Font.getDefaultFont(), 100, 100);
		assertArrayEquals(new String[] {"ab", "cd", ""}, lines);
	}
}
