import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.log.Logger;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import stubserver.StubServer;

/**
 * Runs SocialPhoneBook as a user does, without a window: MicroEmulator's headless device (as
 * org.microemu.app.Headless sets it up, RMS in memory) with the JAD's Server-URL and
 * Image-Server-URL pointing at the web-service stand-in on a free loopback port, and the PIM
 * stand-in's address book stubs/contacts.txt. Keys go through the emulated Display's event queue.
 * Test classes run with {@code @RunWith(JobHarness.Fresh.class)}: every test method gets its own
 * class loader, so the emulator's and the program's static state start empty each time.
 */
public final class JobHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final long TIMEOUT = Long.getLong("jobs.timeout", 30000);

	public final StubServer server;
	/** URLs the program handed to platformRequest, in order. */
	public final List<String> platformRequests = new Vector<String>();
	public MIDlet midlet;
	private final Common emulator;
	private volatile Thread eventThread;

	private JobHarness() throws Exception {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("pim.contacts", "stubs/contacts.txt");
		server = StubServer.start("127.0.0.1", 0, new File("stubs/stubserver/seed.txt"));
		server.setQuiet(true);
		MIDletResourceLoader.classLoader = JobHarness.class.getClassLoader();
		if (System.getProperty("jobs.log") == null) Logger.removeAllAppenders();
		final DisplayComponent component = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		emulator = new Common(new EmulatorContext() {
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { platformRequests.add(url); return false; }
		});
	}

	/** A phone with an empty RMS, the program started: it shows the login form. */
	public static JobHarness start() throws Exception {
		JobHarness h = new JobHarness();
		String base = "http://127.0.0.1:" + h.server.port();
		File jad = File.createTempFile("phonebook", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: SocialPhoneBook, /phonebook.png, SocialPhoneBook\nMIDlet-Name: SocialPhoneBook\n"
				+ "MIDlet-Vendor: Sample Vendor\nMIDlet-Version: 1.0\nMicroEdition-Profile: MIDP-2.0\n"
				+ "MicroEdition-Configuration: CLDC-1.1\nServer-URL: " + base + "/asynchandler.ashx\n"
				+ "Image-Server-URL: " + base + "/ClientImageHandler.ashx\n");
		w.close();
		h.emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), "SocialPhoneBook")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		h.emulator.initMIDlet(true);
		h.midlet = MIDletBridge.getCurrentMIDlet();
		if (h.midlet == null) fail("the MIDlet did not start");
		return h;
	}

	/** Started, logged in through the login form as demo, the contacts loaded and synced. */
	public static JobHarness startLoggedIn() throws Exception {
		JobHarness h = start();
		h.login("demo", "demo");
		h.waitFor("the synced contact list", () -> h.screen() instanceof TabbedContactScreen
				&& ContactManager.getInstance().getContact("c1") != null && ContactManager.getInstance().getContact("c1").isUser());
		return h;
	}

	/** Started and logged in, with Anna Baker's contact open once the CONTACT answer has filled in her place. */
	public static JobHarness openAnna() throws Exception {
		JobHarness h = startLoggedIn();
		h.focus("Anna Baker");
		h.key(FIRE);
		h.waitFor("Anna's details from the server", () -> h.screen() instanceof ContactScreen && h.shows("Westminster"));
		return h;
	}

	/** Fills the login form's two fields and runs its OK command from the soft-key menu. */
	public void login(String user, String password) throws Exception {
		waitFor("the login form", () -> screen() instanceof FormScreen);
		fill(user, password);
		menu(LocalizedStrings.getString(51));
	}

	/** Sets the text fields of the form on top, in order, to these texts. */
	public void fill(String... texts) throws Exception {
		onEventThread(() -> {
			ControlBase form = ((FormScreen) screen()).content;
			int field = 0;
			for (int i = 0; i < form.size() && field < texts.length; i++)
				if (form.getItem(i) instanceof TextInput) ((TextInput) form.getItem(i)).setString(texts[field++]);
			return null;
		});
	}

	public Display display() {
		return Display.getDisplay(midlet);
	}

	/** The program's screen on top (ScreenHost shows its screens inside one full-screen canvas). */
	public Displayable screen() {
		return ScreenHost.getCurrent(display());
	}

	/** Presses and releases each key on the current screen, and waits until the events are handled. */
	public void key(int... codes) throws Exception {
		for (int code : codes) {
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
		}
		onEventThread(() -> null);
	}

	/**
	 * Runs the command with this label as a user does: with the left soft key when it is the only
	 * one, else from the soft-key menu; more labels walk submenus. Waits for the command to appear.
	 */
	public void menu(String... path) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		for (int p = 0; p < path.length; p++) {
			String label = path[p];
			for (Vector<String> labels = null; ; Thread.sleep(100)) {
				if (System.currentTimeMillis() > end) fail("no " + label + " in the menu " + labels + " of\n" + text());
				SoftKeyBar bar = (SoftKeyBar) get(screen(), "softKeys");
				Command left = (Command) get(bar, "leftCommand");
				if (!bar.busy && left != null && left.getLabel().equals(label)) {
					key(SOFT_LEFT);
					break;
				}
				if (!bar.busy && left == null) key(SOFT_LEFT); // a single left command would run instead
				labels = new Vector<String>();
				ImageBatch commands = (ImageBatch) get(bar, "menuCommands");
				for (int i = 0; bar.busy && commands != null && i < commands.count; i++)
					labels.add(((Command) commands.get(i)).getLabel());
				if (labels.contains(label)) {
					int at = ((ControlBase) get(bar, "menu")).focusIndex, want = labels.indexOf(label);
					for (int i = at; i < want; i++) key(DOWN);
					for (int i = at; i > want; i--) key(UP);
					// the sync thread rebuilds the menu with new commands at any time: fire only on the entry
					if (onEventThread(() -> fireOn(bar, commands, label))) break;
					continue;
				}
				// new commands on the screen rebuild an open submenu at the top level: walk it again
				if (p > 0 && labels.contains(path[0])) {
					p = -1;
					break;
				}
				if (bar.busy) key(SOFT_RIGHT);
			}
		}
	}

	/** On the event thread: presses FIRE when the open menu is still this one, with the label focused. */
	private boolean fireOn(SoftKeyBar bar, ImageBatch commands, String label) throws Exception {
		ControlBase open = (ControlBase) get(bar, "menu");
		if (!bar.busy || get(bar, "menuCommands") != commands || open.focusIndex < 0
				|| !((Command) commands.get(open.focusIndex)).getLabel().equals(label)) return false;
		((BaseCanvas) screen()).keyPressed(FIRE);
		((BaseCanvas) screen()).keyReleased(FIRE);
		return true;
	}

	/** The text the current screen draws, line by line, as painted on the emulated display. */
	public String text() throws Exception {
		return onEventThread(() -> drawn(g -> ((CanvasHandler) screen()).paint(g)));
	}

	/** Moves the focus down the current screen until the innermost focused item draws this text. */
	public void focus(String label) throws Exception {
		focus(label, false, item -> drawn(g -> item.paintItem(0, 0, 0, 176, g)).contains(label));
	}

	/** The text the innermost focused item draws. */
	public String focusedText() throws Exception {
		final StringBuilder text = new StringBuilder();
		focus("", false, item -> text.append(drawn(g -> item.paintItem(0, 0, 0, 176, g))) != null);
		return text.toString();
	}

	/** Moves the focus down until a focused item, or one focused inside it, passes the test. */
	public void focus(String what, java.util.function.Predicate<FormItem> test) throws Exception {
		focus(what, true, test);
	}

	private void focus(String what, boolean anyLevel, java.util.function.Predicate<FormItem> test) throws Exception {
		for (int i = 0; i < 30; i++) {
			if (onEventThread(() -> {
				FormItem item = ((BaseCanvas) screen()).content.getSelectedItem(), inner = item;
				for (; item != null; item = item instanceof ControlBase ? ((ControlBase) item).getSelectedItem() : null)
					if (anyLevel && test.test(item)) return true;
					else inner = item;
				// a group that has not focused one of its items yet is entered with DOWN
				return inner != null && !(inner instanceof ControlBase && ((ControlBase) inner).size() > 0) && test.test(inner);
			})) return;
			key(DOWN);
		}
		fail("no focusable " + what + " on the screen:\n" + text());
	}

	private static String drawn(java.util.function.Consumer<Graphics> painter) {
		final StringBuilder seen = new StringBuilder();
		J2SEMutableImage image = new J2SEMutableImage(176, 220);
		Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
		awt.setClip(0, 0, 176, 220);
		painter.accept(new J2SEDisplayGraphics(awt, image) {
			public void drawString(String s, int x, int y, int anchor) {
				seen.append(s).append('\n');
				super.drawString(s, x, y, anchor);
			}
			public void drawChar(char c, int x, int y, int anchor) {
				seen.append(c).append('\n');
				super.drawChar(c, x, y, anchor);
			}
			public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
				seen.append(s, offset, offset + len).append('\n');
				super.drawSubstring(s, offset, len, x, y, anchor);
			}
		});
		return seen.toString();
	}

	public boolean shows(String s) throws Exception {
		return text().contains(s);
	}

	/** Runs the call on the emulator's event thread, as the program's own key and paint events run. */
	public <T> T onEventThread(final Callable<T> call) throws Exception {
		if (Thread.currentThread() == eventThread || MIDletBridge.getMIDletContext(midlet) == null) return call.call();
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		display().callSerially(() -> {
			eventThread = Thread.currentThread();
			try {
				result[0] = call.call();
			} catch (Throwable t) {
				result[1] = t;
			}
			done.countDown();
		});
		for (long end = System.currentTimeMillis() + TIMEOUT; !done.await(100, TimeUnit.MILLISECONDS);) {
			if (MIDletBridge.getMIDletContext(midlet) == null) return null; // the MIDlet ended
			if (System.currentTimeMillis() > end) fail("the event thread is stuck");
		}
		if (result[1] instanceof Exception) throw (Exception) result[1];
		if (result[1] instanceof Error) throw (Error) result[1];
		@SuppressWarnings("unchecked") T t = (T) result[0];
		return t;
	}

	/** Polls the condition (on the event thread) until it holds, or fails after TIMEOUT. */
	public void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!Boolean.TRUE.equals(onEventThread(condition))) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; the screen shows:\n" + text());
			Thread.sleep(50);
		}
	}

	/** A field of an object, private or not, looked up along its class and superclasses. */
	public static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Sets a field that the object's class declares, private or not. */
	public static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The stand-in's record of a member (package-private in stubserver, so read by name). */
	public Object member(String login) throws Exception {
		return ((java.util.Map<?, ?>) get(get(server, "state"), "users")).get(login);
	}

	public void stop() {
		server.stop();
		if (MIDletBridge.getMIDletContext(midlet) != null) MIDletThread.contextDestroyed(MIDletBridge.getMIDletContext(midlet));
	}

	/**
	 * Runs each test method of the class in a fresh class loader that defines the program, the
	 * emulator and the stand-ins anew (the JDK and JUnit stay shared), and stops the threads the
	 * test left behind.
	 */
	public static final class Fresh extends BlockJUnit4ClassRunner {
		public Fresh(Class<?> c) throws InitializationError {
			super(c);
		}

		protected void runChild(FrameworkMethod method, RunNotifier notifier) {
			Description d = describeChild(method);
			if (isIgnored(method)) {
				notifier.fireTestIgnored(d);
				return;
			}
			Thread t = Thread.currentThread();
			ClassLoader old = t.getContextClassLoader();
			if (System.getProperty("jobs.log") == null) Logger.removeAllAppenders();
			Loader loader = new Loader(getClass().getClassLoader());
			try {
				t.setContextClassLoader(loader);
				BlockJUnit4ClassRunner r = new BlockJUnit4ClassRunner(Class.forName(getTestClass().getName(), true, loader));
				r.filter(Filter.matchMethodDescription(d));
				r.run(notifier);
			} catch (Exception e) {
				notifier.fireTestFailure(new Failure(d, e));
			} finally {
				t.setContextClassLoader(old);
				for (Thread left : Thread.getAllStackTraces().keySet())
					if (left != t && left.getContextClassLoader() == loader) left.interrupt();
			}
		}
	}

	/**
	 * Defines every class but the JDK's and JUnit's anew; the program's own classes are instrumented
	 * as MicroEmulator's MIDlet class loader does (resources, system properties and threads through
	 * the emulator).
	 */
	static final class Loader extends ClassLoader {
		private final String appRoot;
		private final InstrumentationConfig config = new InstrumentationConfig();

		Loader(ClassLoader parent) {
			super(parent);
			String u = parent.getResource("SocialPhoneBook.class").toString();
			appRoot = u.substring(0, u.length() - "SocialPhoneBook.class".length());
			config.setEnhanceThreadCreation(true);
		}

		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				URL url = getParent().getResource(name.replace('.', '/') + ".class");
				if (url == null || "jrt".equals(url.getProtocol()) || name.startsWith("org.junit.") || name.startsWith("junit.")
						|| name.startsWith("org.hamcrest.") || name.startsWith("org.apache.maven."))
					return super.loadClass(name, resolve);
				try (InputStream in = url.openStream()) {
					byte[] b;
					if (name.indexOf('.') < 0 && url.toString().startsWith(appRoot)) {
						b = ClassPreprocessor.instrument(in, config);
					} else {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
						b = out.toByteArray();
					}
					c = defineClass(name, b, 0, b.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
			if (resolve) resolveClass(c);
			return c;
		}
	}
}
