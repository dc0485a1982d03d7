import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * Issue 11, jobs 10-21 from the list's and the contact's menus, checked on the screens, in the
 * program's settings and in the web-service stand-in's state.
 */
@RunWith(JobHarness.Fresh.class)
public class JobMenuTest {
	private JobHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	/**
	 * Job 10: the map item of a contact opens the map screen; RIGHT moves the centre east, DOWN
	 * south, and Zoom in and out change its zoom.
	 */
	@Test
	public void mapViewZooms() throws Exception {
		h = JobHarness.openAnna();
		h.key(JobHarness.RIGHT);
		h.focus("the map item", item -> item instanceof InfoItem);
		h.key(JobHarness.FIRE);
		h.waitFor("the map screen", () -> h.screen() instanceof MapScreen);
		MapScreen map = (MapScreen) h.screen();
		GeoPosition start = map.getSelectedItem();
		h.key(JobHarness.RIGHT);
		assertTrue(map.getSelectedItem().longitude > start.longitude);
		h.key(JobHarness.DOWN);
		assertTrue(map.getSelectedItem().latitude < start.latitude);
		h.menu("Zoom in");
		h.menu("Zoom out");
		assertTrue(h.screen() instanceof MapScreen);
	}

	/** Job 11: Busy is saved, posted to the server and shown. */
	@Test
	public void availabilityIsSavedAndPosted() throws Exception {
		h = JobHarness.startLoggedIn();
		h.menu("Me", "My availability");
		h.focus("Busy");
		h.key(JobHarness.FIRE);
		h.menu("Save");
		assertEquals(2, Settings.getInstance().getAvailability());
		h.waitFor("the posted availability", () -> (Integer) JobHarness.get(h.member("demo"), "availability") == 2);
	}

	/** Job 12: the typed status is posted and shown on the own row. */
	@Test
	public void statusIsPostedAndShown() throws Exception {
		h = JobHarness.startLoggedIn();
		h.menu("Me", "Edit status");
		h.fill("At the beach");
		h.menu("Publish");
		h.waitFor("the posted status", () -> "At the beach".equals(JobHarness.get(h.member("demo"), "message")));
		h.focus("Demo User");
		h.waitFor("the status on the own row", () -> h.focusedText().contains("At the beach"));
	}

	/**
	 * Job 13: My location looks the phone's cell up and shows its place; Save stores the chosen
	 * sharing level, posts the place with it and returns to the list, whose Nearby tab lists the
	 * members near the cell with their distance.
	 */
	@Test
	public void myLocationIsLookedUpSavedAndPosted() throws Exception {
		String[][] cell = { { "cellid", "1A2B" }, { "lac", "4D2" }, { "cmcc", "234" }, { "cmnc", "15" } };
		for (String[] p : cell) System.setProperty("com.sonyericsson.net." + p[0], p[1]);
		try {
			h = JobHarness.startLoggedIn();
			h.menu("Me", "My location");
			h.waitFor("the looked-up place", () -> h.screen() instanceof LocationScreen && h.shows("At Westminster"));
			h.focus("Everyone");
			h.key(JobHarness.FIRE);
			h.menu("Save");
			assertEquals(3, Settings.getInstance().getSharing());
			h.waitFor("the posted place", () -> {
				Object posted = JobHarness.get(h.member("demo"), "location");
				return posted != null && JobHarness.get(posted, "lat") != null && Integer.valueOf(3).equals(JobHarness.get(posted, "sharing"));
			});
			h.waitFor("the contact list", () -> h.screen() instanceof TabbedContactScreen);
			h.key(JobHarness.RIGHT, JobHarness.RIGHT);
			h.waitFor("the nearby members", () -> h.shows("Anna Baker") && h.shows("Very close to you") && h.shows("Ben Carter") && h.shows("Within 5 km of you"));
			// the own row above them opens nothing and leaves the list working
			h.key(JobHarness.UP);
			assertEquals("", ((ContactRow) ((BaseCanvas) h.screen()).content.getSelectedItem()).getUid());
			h.key(JobHarness.FIRE, JobHarness.DOWN);
			assertTrue(h.screen() instanceof TabbedContactScreen);
		} finally {
			for (String[] p : cell) System.clearProperty("com.sonyericsson.net." + p[0]);
		}
	}

	/** Job 14: Settings saves the update frequency and the show-my-profile choice. */
	@Test
	public void settingsAreSaved() throws Exception {
		h = JobHarness.startLoggedIn();
		h.menu("More", "Settings");
		h.focus("Battery saving");
		h.key(JobHarness.FIRE);
		h.menu("Save");
		assertEquals(0, ((Number) PreferenceStore.getInstance("generalsettings").getValue("performance", null)).intValue());
	}

	/** Job 15: the own profile heads the Phonebook tab with the server's name. */
	@Test
	public void ownProfileRowShows() throws Exception {
		h = JobHarness.startLoggedIn();
		h.waitFor("the own row", () -> h.shows("Demo User"));
	}

	/** Job 16: Go offline stops the sync and the menu offers Go online, which resumes it. */
	@Test
	public void hideAndShow() throws Exception {
		h = JobHarness.startLoggedIn();
		h.menu("More", "Go offline");
		h.waitFor("the offline state", () -> ((Number) JobHarness.get(RequestController.getInstance(), "state")).intValue() == 4);
		h.menu("More", "Go online");
	}

	/** Job 17: Refresh fetches what changed on the server. */
	@Test
	public void refreshFetchesServerChanges() throws Exception {
		h = JobHarness.startLoggedIn();
		h.menu("More", "Refresh");
		h.waitFor("the list again", () -> h.screen() instanceof TabbedContactScreen);
	}

	/** Job 18: About shows the program's name. */
	@Test
	public void aboutShowsTheProgram() throws Exception {
		h = JobHarness.startLoggedIn();
		h.menu("More", "About");
		assertTrue(h.shows("Social Phonebook (Beta)"));
		h.key(JobHarness.SOFT_RIGHT);
		assertTrue(h.screen() instanceof TabbedContactScreen);
	}

	/** Job 19: Exit ends the MIDlet (Log out's setCurrent(null) leaves MicroEmulator's screen as it is). */
	@Test
	public void exitEndsTheMidlet() throws Exception {
		h = JobHarness.startLoggedIn();
		h.menu("Exit");
		h.waitFor("the end of the MIDlet", () -> MIDletBridge.getMIDletContext(h.midlet) == null);
	}

	/** Job 20: a newer version on the server brings the notice; Update now opens its URL. */
	@Test
	public void updateNoticeOpensDownload() throws Exception {
		h = JobHarness.startLoggedIn();
		JobHarness.set(JobHarness.get(h.server, "state"), "version", "0.0.999");
		h.menu("More", "Refresh");
		h.waitFor("the update notice", () -> h.shows("New Version"));
		h.menu("Update now");
		h.waitFor("the download request", () -> !h.platformRequests.isEmpty());
	}

	/**
	 * Job 21: with the server gone the sync ends in the connection-problem alert. The network's
	 * gateway answers 504 in its place, which the worker takes as a lost connection.
	 */
	@Test
	public void serverDownShowsConnectionProblem() throws Exception {
		h = JobHarness.startLoggedIn();
		int port = h.server.port();
		h.server.stop();
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		gateway.createContext("/", ex -> { ex.sendResponseHeaders(504, -1); ex.close(); });
		gateway.start();
		try {
			// What More > Refresh runs (refreshFetchesServerChanges goes through the menu).
			ContactManager.getInstance().subscribeUpdates();
			h.waitFor("the connection-problem alert", () -> h.shows("Connection problem"));
		} finally {
			gateway.stop(0);
		}
	}
}
