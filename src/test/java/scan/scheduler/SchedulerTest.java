/*
 * Each engine test constructs Params, then a Resource, resets it and asserts payload and
 * required-contact facts. It then fills the scheduler's windows by hand and calls schedule. The
 * scheduled contacts are read back as SCHEDULER::SCH-CONTACT facts. The trimming test needs no
 * engine and works on allWindows only.
 */
package scan.scheduler;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jess.Fact;
import scan.Params;
import scan.Resource;

/** The contact scheduler: which windows a required contact may use, and how it chains them into trains. */
public class SchedulerTest {

	/**
	 * Only the id, user, antenna and times vary. Every window sees the same GEO-1-3 relay payload
	 * p1.
	 */
	private static VisibilityWindow window(int id, String user, String antenna, double tStart, double tEnd) {
		return new VisibilityWindow(id, user, null, null, "user", null, null, "GEO-1-3-p1", "GEO-1-3", "relay", antenna, 1,
				tStart, tEnd, false, false, false);
	}

	@Test
	public void contactsTakeOnlyViableWindowsChainedIntoTrains() throws Exception {
		// Params must exist before the Resource is built, and reset clears working memory before
		// the facts below are asserted.
		new Params("scan", "TestCase_wgs.clp", "wgs");
		Resource res = new Resource(-1);
		res.reset();
		res.getRete().assertString("(MANIFEST::PAYLOAD (id p1) (satellite sat1) (antenna ant1) (constel-name GEO-1-3) (band Ka)"
				+ " (data-rate 300) (MA-scheme SA) (num-beams 1))");
		// Science on Ka: two contacts of 600 s at rate 100, at least 1000 s apart.
		res.getRete().assertString("(SCHEDULER::REQ-CONTACT (user U) (service science) (band Ka) (nominal-data-rate 100)"
				+ " (contact-data-rate 100) (duration 600) (min-time-between-contacts 1000) (priority 2) (nContacts 2))");
		// Telemetry on X: no payload has band X, so none of its contacts is scheduled.
		res.getRete().assertString("(SCHEDULER::REQ-CONTACT (user U) (service telemetry) (band X) (nominal-data-rate 1)"
				+ " (contact-data-rate 1) (duration 100) (min-time-between-contacts 100) (priority 1) (nContacts 5))");
		Scheduler s = new Scheduler(res);
		// Windows 1 and 2 overlap from 300 to 400 on ant1, so together they cover 0 to 1000.
		s.allWindows.add(window(1, "U", "ant1", 0, 400));
		s.allWindows.add(window(2, "U", "ant1", 300, 1000));
		s.allWindows.add(window(3, "U", "ant2", 1500, 5000)); // no payload on this antenna
		s.allWindows.add(window(4, "V", "ant1", 1500, 5000)); // another user
		s.allWindows.add(window(5, "U", "ant1", 3000, 3700));
		s.schedule();

		List<String> scheduled = new ArrayList<>();
		for (Fact f : res.getQueryBuilder().makeQuery("SCHEDULER::SCH-CONTACT")) {
			assertEquals("U", f.getSlotValue("node1").stringValue(null));
			assertEquals("sat1", f.getSlotValue("node2").stringValue(null));
			assertEquals("p1", f.getSlotValue("node2-pay").stringValue(null));
			double t0 = f.getSlotValue("tStart").floatValue(null), t1 = f.getSlotValue("tEnd").floatValue(null);
			// The data volume is the contact rate times the duration; for example, 0 to 400 gives
			// 40000.
			assertEquals(100 * (t1 - t0), f.getSlotValue("data-volume").floatValue(null), 1e-9);
			scheduled.add(f.getSlotValue("id").stringValue(null) + " " + f.getSlotValue("band").stringValue(null) + " " + t0 + "-" + t1);
		}
		// the first contact runs from the first window into the next one; the second waits for the minimum
		// time between contacts, then for the next viable window; the X band has no payload: nothing
		assertEquals(List.of("0 Ka 0.0-400.0", "0 Ka 400.0-600.0", "1 Ka 3000.0-3600.0"), scheduled);
	}

	@Test
	public void groundStationTrafficCountsOnlyTheScheduledContacts() throws Exception {
		new Params("scan", "TestCase_wgs.clp", "wgs");
		Resource res = new Resource(-1);
		res.reset();
		// Satellite G has a payload and a traffic cap of 820, so its traffic is tracked.
		res.getRete().assertString("(MANIFEST::PAYLOAD (id pG) (satellite G) (antenna antG) (band Ka) (data-rate 10) (MA-scheme SA) (num-beams 1))");
		res.getRete().assertString("(SCHEDULER::GS-TRAFFIC (id G) (max-traffic 820))");
		res.getRete().assertString("(SCHEDULER::REQ-CONTACT (user U) (service science) (band Ka) (nominal-data-rate 1)"
				+ " (contact-data-rate 1) (duration 100) (min-time-between-contacts 0) (priority 1) (nContacts 2))");
		Scheduler s = new Scheduler(res);
		s.allWindows.add(window(1, "U", "antG", 0, 50)); // too short, and nothing follows it: the attempt is dropped
		s.allWindows.add(window(2, "U", "antG", 200, 1000));
		s.schedule();

		List<String> scheduled = new ArrayList<>();
		for (Fact f : res.getQueryBuilder().makeQuery("SCHEDULER::SCH-CONTACT"))
			scheduled.add(f.getSlotValue("id").stringValue(null) + " " + f.getSlotValue("tStart").floatValue(null) + "-" + f.getSlotValue("tEnd").floatValue(null));
		// The minimum time between contacts is 0, so the two 100 s contacts run back to back
		// inside window 2.
		assertEquals(List.of("0 200.0-300.0", "1 300.0-400.0"), scheduled);
		List<Double> traffic = new ArrayList<>();
		// Only GS-TRAFFIC facts whose traffic is not nil are collected.
		for (Fact f : res.getQueryBuilder().makeQuery("SCHEDULER::GS-TRAFFIC (traffic ?t&~nil)"))
			traffic.add(f.getSlotValue("traffic").floatValue(null));
		// Two contacts × 100 s × rate 1 = 200, under the cap of 820. The dropped attempt on window
		// 1 adds nothing.
		assertEquals(List.of(200.0), traffic);
	}

	@Test
	public void trimmingKeepsTheFreePartOfAnotherUsersWindowOnce() {
		// No resource is needed, because trimming only rewrites allWindows.
		Scheduler s = new Scheduler(null);
		s.allWindows.add(window(1, "V", "ant1", 0, 450));
		// U's windows cut 0 to 100 and 400 to 500 out of V's 0 to 450, leaving one window from 100
		// to 400.
		s.trimVisibilityWindows(List.of(window(2, "U", "ant1", 0, 100), window(3, "U", "ant1", 400, 500)));
		assertEquals(1, s.allWindows.size());
		assertEquals(100.0, s.allWindows.get(0).tStart, 0);
		assertEquals(400.0, s.allWindows.get(0).tEnd, 0);
	}
}
