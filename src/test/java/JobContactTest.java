import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 10, jobs 6, 7 and 9: open a contact, call it, open its web link. */
@RunWith(JobHarness.Fresh.class)
public class JobContactTest {
	private JobHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	/** Job 6: FIRE on a row opens the contact with the details the CONTACT answer filled in. */
	@Test
	public void openContactShowsServerDetails() throws Exception {
		h = JobHarness.openAnna();
		assertTrue(h.shows("Working from home"));
		h.key(JobHarness.RIGHT);
		assertTrue(h.shows("At Westminster"));
		h.key(JobHarness.RIGHT);
		h.waitFor("the lifestream", () -> h.shows("is available"));
	}

	/** Job 6: while a contact is open, a sync that only moves her shows her new place on the details tab. */
	@Test
	public void openContactFollowsAMove() throws Exception {
		h = JobHarness.openAnna();
		JobHarness.set(JobHarness.get(h.member("anna"), "location"), "text", "Shoreditch");
		// A sync's presence request alone: its contact requests re-read the birthday at the clock's
		// time of day, which changes the details on every answer.
		RequestController.getInstance().requestPresence(ContactManager.getInstance());
		h.waitFor("the new place", () -> h.shows("Shoreditch"));
	}

	/** Job 6: a member who shares no place is shown with where she works ("Works at"). */
	@Test
	public void contactWithoutPlaceShowsWorkplace() throws Exception {
		h = JobHarness.start();
		JobHarness.set(h.member("anna"), "sharing", 0);
		h.login("demo", "demo");
		h.waitFor("the synced list", () -> h.screen() instanceof TabbedContactScreen && h.shows("Anna Baker"));
		h.focus("Anna Baker");
		h.key(JobHarness.FIRE);
		h.waitFor("Anna's workplace", () -> h.screen() instanceof ContactScreen && h.shows("Works at"));
	}

	/** Job 7: Call on a contact with one number dials it and records the call in History. */
	@Test
	public void callDialsAndRecordsHistory() throws Exception {
		h = JobHarness.startLoggedIn();
		h.focus("Clara Diaz");
		h.menu("Call");
		h.waitFor("the dial request", () -> !h.platformRequests.isEmpty());
		assertEquals("tel:+447700900303", h.platformRequests.get(0));
		h.key(JobHarness.LEFT);
		assertTrue(h.shows("Clara Diaz"));
	}

	/** Job 7: a contact with two numbers gets the number picker first. */
	@Test
	public void callWithTwoNumbersOffersPicker() throws Exception {
		h = JobHarness.startLoggedIn();
		h.focus("Ben Carter");
		h.menu("Call");
		h.waitFor("the number picker", () -> h.shows("Select number"));
		h.focus("+447700900202");
		h.key(JobHarness.FIRE);
		h.waitFor("the dial request", () -> !h.platformRequests.isEmpty());
		assertEquals("tel:+447700900202", h.platformRequests.get(0));
	}

	/** Job 9: selecting the web link row hands its URL to the phone's browser. */
	@Test
	public void webLinkOpensThroughPlatformRequest() throws Exception {
		h = JobHarness.openAnna();
		h.focus("the link row", item -> item instanceof ContactItem);
		h.key(JobHarness.FIRE);
		h.waitFor("the browser request", () -> !h.platformRequests.isEmpty());
		assertEquals("http://example.org/anna", h.platformRequests.get(0));
	}
}
