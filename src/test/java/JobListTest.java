import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * Issue 10, jobs 1-5 and 8: start-up, login, contact loading and sync, the list tabs, type-to-filter
 * and favourites, run on the headless phone against the web-service stand-in.
 */
@RunWith(JobHarness.Fresh.class)
public class JobListTest {
	private JobHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	/** Job 1: the first start shows the login form; pause and resume bring the same screen back. */
	@Test
	public void startShowsLoginFormAndResumes() throws Exception {
		h = JobHarness.start();
		assertTrue(h.screen() instanceof FormScreen);
		assertTrue(h.shows("Enter your user name"));
		Displayable form = h.screen();
		MIDletBridge.getMIDletAccess(h.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(h.midlet).startApp();
		assertSame(form, h.screen());
	}

	/** Job 2: the login form's OK stores the credentials and shows the synced list. */
	@Test
	public void loginSavesCredentials() throws Exception {
		h = JobHarness.startLoggedIn();
		assertEquals("demo", Settings.getInstance().getUserName());
		assertEquals("demo", Settings.getInstance().getPassword());
	}

	/** Job 2, error path: a wrong password brings the login-failed alert, then the form again. */
	@Test
	public void wrongPasswordShowsLoginFailed() throws Exception {
		h = JobHarness.start();
		h.login("demo", "wrong");
		h.waitFor("the login-failed alert", () -> h.screen() instanceof AlertScreen && h.shows("Login failed"));
		assertTrue(h.shows("not accepted."));
		assertSame(Theme.errorStyle, JobHarness.get(h.screen(), "style"));
		h.key(JobHarness.SOFT_LEFT);
		h.waitFor("the login form", () -> h.screen() instanceof FormScreen && !h.shows("Login failed"));
	}

	/** Job 3: the address book's contacts are listed, cached in RMS and get the server's presence. */
	@Test
	public void contactsLoadFromAddressBookAndServer() throws Exception {
		h = JobHarness.startLoggedIn();
		String text = h.text();
		for (String name : new String[] { "Anna Baker", "Ben Carter", "Clara Diaz", "David Evans" })
			assertTrue(name, text.contains(name));
		ContactRecord anna = ContactManager.getInstance().getContact("c1");
		assertTrue(anna.isUser());
		assertEquals(1, anna.getAvailability());
		assertFalse(ContactManager.getInstance().getContact("c3").isUser());
		assertNotNull(DataStoreTest.contactCache().get("c1"));
	}

	/**
	 * Job 3: the contacts an earlier run cached in RMS are listed on the next start, before the
	 * background address book import, which here fails (the address book is a directory).
	 */
	@Test
	public void cachedContactsAreListedBeforeTheImport() throws Exception {
		h = JobHarness.start();
		h.onEventThread(() -> {
			ContactRecord cached = new ContactRecord();
			cached.uid = "c9";
			cached.firstName = "Zoe";
			cached.lastName = "Cached";
			cached.archived = true;
			RecordStoreCache cache = DataStoreTest.contactCache();
			cache.put(cached);
			cache.flush();
			PreferenceStore.getInstance("generalsettings").putValue("firsttimeuse", Boolean.FALSE);
			return null;
		});
		System.setProperty("pim.contacts", "stubs");
		try {
			h.login("demo", "demo");
			h.waitFor("the cached contact", () -> h.screen() instanceof TabbedContactScreen && h.shows("Zoe Cached"));
		} finally {
			System.setProperty("pim.contacts", "stubs/contacts.txt");
		}
	}

	/** Job 3: a call in History to a contact since gone from the address book leaves the list loading. */
	@Test
	public void historyOfAGoneContactKeepsTheListLoading() throws Exception {
		h = JobHarness.start();
		h.onEventThread(() -> Settings.getInstance().addEntry("c9", System.currentTimeMillis(), (byte) 0));
		h.login("demo", "demo");
		h.waitFor("the own row", () -> h.screen() instanceof TabbedContactScreen && h.shows("Demo User"));
	}

	/** Job 4: RIGHT and LEFT switch tabs with their empty texts; the tab is remembered. */
	@Test
	public void tabsSwitchAndAreRemembered() throws Exception {
		h = JobHarness.startLoggedIn();
		h.key(JobHarness.RIGHT);
		assertTrue(h.shows("No favourites yet"));
		assertEquals(1, Settings.getInstance().getSelectedIndex());
		h.key(JobHarness.LEFT, JobHarness.LEFT);
		assertTrue(h.shows("No calls yet"));
		assertEquals(4, ((TabbedContactScreen) h.screen()).getCurrentTab());
		assertEquals(4, Settings.getInstance().getSelectedIndex());
	}

	/** Job 5: a digit opens the search field and keeps only the rows starting with its letter. */
	@Test
	public void typingFiltersTheList() throws Exception {
		h = JobHarness.startLoggedIn();
		h.key('3');
		h.waitFor("the filtered list", () -> !h.shows("Anna Baker"));
		assertTrue(h.shows("David Evans"));
	}

	/** Job 8: Add to favourites puts the row in the Favourites tab and stores it; Remove takes it out. */
	@Test
	public void favouritesAddAndRemove() throws Exception {
		h = JobHarness.startLoggedIn();
		h.focus("Clara Diaz");
		h.menu("Add to favourites");
		assertTrue(ContactManager.getInstance().getContact("c3").isFavorite());
		assertTrue(((ContactRecord) DataStoreTest.contactCache().get("c3")).isFavorite());
		h.key(JobHarness.RIGHT);
		assertTrue(h.shows("Clara Diaz"));
		h.menu("Remove from favourites");
		assertTrue(h.shows("No favourites yet"));
		assertFalse(ContactManager.getInstance().getContact("c3").isFavorite());
	}
}
