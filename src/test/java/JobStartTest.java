import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: start-up. */
@RunWith(JobHarness.Fresh.class)
public class JobStartTest {
	private JobHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void firstUseShowsTheLoginForm() throws Exception {
		h = JobHarness.start();
		h.login("demo", "demo");
		for (int i = 0; i < 6; i++) {
		Thread.sleep(1000);
		System.out.println(h.screen() + " " + h.text().replace("\n", "|"));
		TabbedContactScreen s = (TabbedContactScreen) h.screen();
		for (Object o : s.tabItems[0]) { TextItem t = (TextItem) o; System.out.println(JobHarness.get(t, "name") + " online=" + JobHarness.get(t, "online")+ " status=" + JobHarness.get(t, "status") + " q=" + JobHarness.get(t, "quotedText") + " " + ContactManager.getInstance().getContact((String) JobHarness.get(t, "name")));}
		}
	}
}
