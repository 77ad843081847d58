/*
 * Evaluates the TestCase_wgs reference architecture once and checks its figures against sums
 * rebuilt from the result's own elements. These are benefit as delivered over required contact
 * volume, each satellite's converged wet mass, and the cost sum. It also checks the log written
 * while TALK is on, and how changing one decision moves benefit and cost. Every variant starts
 * from the reference with id "kb", so only the variable under test differs.
 */
package scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import scan.elements.Architecture;
import scan.elements.Element;
import scan.results.Result;
import scan.wrapper.EvaluatorWrapper;

/** The knowledge base's figures: benefit from the schedule, the mass loop, the lifecycle cost, and how the decisions move them. */
public class KnowledgeBaseTest {

	// the case's coefficients (scan/xls/TestCase_wgs.clp)
	private static final double COST_PER_KG = 0.08, HOSTED = 0.4, LAUNCH_PER_KG = 0.03;

	/**
	 * Created before the first evaluation and used by figuresFollowTheDecisions, whose evaluate
	 * results hold benefit at index 0 and cost at index 1.
	 */
	private static EvaluatorWrapper wrapper;
	private static Result reference;

	@BeforeClass
	public static void evaluateTheReference() throws Exception {
		wrapper = new EvaluatorWrapper();
		// Computed once; each test compares against it as the unchanged reference apart from its
		// id.
		reference = ArchitectureEvaluator.getInstance().evaluateArchitecture(variant("id", "kb"));
	}

	private static Architecture variant(String variable, Object value) throws Exception {
		// The id is set before the variable, so variant("id", "kb") gives the reference with only
		// its id set.
		Architecture arch = new Architecture(Architecture.getRefArchitecture());
		arch.setVariable("id", "kb");
		arch.setVariable(variable, value);
		return arch;
	}

	private static double num(Element e, String slot) {
		// Going through Number accepts slots that hold integers as well as decimals.
		return ((Number) e.getVariable(slot)).doubleValue();
	}

	@Test
	public void benefitIsTheShareOfTheRequiredVolumeThatTheScheduleDelivers() {
		double delivered = 0, required = 0;
		for (Element c : reference.getElements("SCHEDULER", "SCH-CONTACT"))
			delivered += num(c, "data-volume");
		for (Element c : reference.getElements("SCHEDULER", "REQ-CONTACT"))
			required += num(c, "nContacts") * num(c, "duration") * num(c, "contact-data-rate");
		// Delivered must fall strictly between zero and required, so the ratio checked next is
		// neither trivially 0 nor 1.
		assertTrue(delivered > 0 && delivered < required);
		assertEquals(delivered / required, reference.getBenefit(), 1e-12);
	}

	@Test
	public void massLoopConvergesAndCostAddsSatellitesLaunchAndGround() {
		List<Element> sats = reference.getElements("MANIFEST", "SATELLITE");
		assertEquals("GEO: one satellite; MEO: mother and daughter", 3, sats.size());
		double cost = 40 + 25 + 2; // White-Sands, Guam, one S-5m antenna at Wallops
		for (Element s : sats) {
			// The mass fraction f is 0.35 for the mother satellite and 0.25 for any other.
			double pf = num(s, "propellant-fraction"), f = "mother".equals(s.getVariable("role")) ? 0.35 : 0.25;
			// The fixed point of w = (1 + pf)(payload + f·w); e.g. payload 100, pf 0.5, f 0.25
			// gives 150 / (1 - 0.375) = 240, and (1.5)(100 + 60) = 240.
			double converged = num(s, "payload-mass") * (1 + pf) / (1 - f * (1 + pf));
			// The tolerance grows with the satellite count: 3.0 for three satellites.
			assertEquals("the fixed point, within the loop's tolerance", converged, num(s, "satellite-wet-mass"), sats.size() * 1.0);
			// Satellites flown as hosted payloads pay 0.4 of the dry-mass cost; the launch term is
			// not scaled.
			double hosted = "hosted-payloads".equals(s.getVariable("contract-modality")) ? HOSTED : 1;
			// Per satellite: copies times (dry mass × 0.08 × hosted factor + wet mass × 0.03).
			cost += num(s, "num-copies") * (num(s, "satellite-dry-mass") * COST_PER_KG * hosted + num(s, "satellite-wet-mass") * LAUNCH_PER_KG);
		}
		assertEquals(cost, reference.getCost(), 1e-9);
	}

	@Test
	public void talkLogsEachMassIterationsTableOfSatellitesAndLeavesTheFiguresAlone() throws Exception {
		Path path = Paths.get(Params.logger_path + "SPACECRAFT-DESIGN.log");
		// The file's size before the talking run marks where its part of the log begins.
		int quietEnd = (int) Files.size(path); // what the evaluations with TALK false wrote
		Params.TALK = true;
		Result talked;
		try {
			talked = ArchitectureEvaluator.getInstance().evaluateArchitecture(variant("id", "kb"));
		} finally {
			// TALK is reset in finally so a failing evaluation cannot leave it on for other tests.
			Params.TALK = false;
		}
		// Zero tolerance: logging must not change the figures at all.
		assertEquals(reference.getBenefit(), talked.getBenefit(), 0);
		assertEquals(reference.getCost(), talked.getCost(), 0);
		String log = new String(Files.readAllBytes(path));
		String quiet = log.substring(0, quietEnd), talk = log.substring(quietEnd);
		// The first iteration's section runs from "Iteration 1 " to "Iteration 2 ", so at least
		// two iterations must be logged.
		String first = talk.substring(talk.indexOf("Iteration 1 "), talk.indexOf("Iteration 2 "));
		assertTrue(quiet, quiet.contains("Iteration 1 "));
		// Table rows start with kb-cons, so their absence means quiet runs wrote only the headers.
		assertFalse("with TALK false, the headers only", quiet.contains("kb-cons"));
		assertTrue(first, first.contains("satellite") && first.contains("wet-mass"));
		List<Element> sats = reference.getElements("MANIFEST", "SATELLITE");
		// Splitting before each row gives one piece more than there are rows; three satellites
		// give four pieces.
		assertEquals(first, sats.size(), first.split("\n(?=kb-cons)").length - 1);
		for (Element sat : sats)
			assertTrue(first, first.contains("\n" + sat.getVariable("id") + " "));
	}

	@Test
	public void figuresFollowTheDecisions() throws Exception {
		double b = reference.getBenefit(), c = reference.getCost();
		// Dropping Guam lowers benefit and cuts cost by exactly 25, Guam's term in the cost sum.
		List<Double> noGuam = wrapper.evaluate(variant("ground-stations", new java.util.ArrayList<>(List.of("White-Sands"))));
		assertTrue(noGuam.toString(), noGuam.get(0) < b);
		assertEquals(c - 25, noGuam.get(1), 1e-9);

		List<Double> noIsl = wrapper.evaluate(variant("isl-payloads", new java.util.ArrayList<>(List.of(0, 0))));
		assertTrue("MEO's relays reach fewer ground stations without links", noIsl.get(0) < b);

		// The contract modality changes cost only; benefit must stay the same.
		List<Double> hosted = wrapper.evaluate(variant("contract-modalities", new java.util.ArrayList<>(List.of("hosted-payloads", "hosted-payloads"))));
		assertEquals(b, hosted.get(0), 1e-12);
		assertTrue(hosted.get(1) < c);

		// payload-allocation is set together with payload-assignment so that the two lists agree
		// for the emptied GEO slot.
		Architecture emptyGeo = variant("payload-assignment", new java.util.ArrayList<>(List.of(0, 3)));
		emptyGeo.setVariable("payload-allocation", new java.util.ArrayList<>(List.of(0, 12)));
		List<Double> meoOnly = wrapper.evaluate(emptyGeo);
		assertTrue(meoOnly.toString(), meoOnly.get(0) < b && meoOnly.get(1) < c);

		List<Double> noDirectLink = wrapper.evaluate(variant("antennas-user-ground-stations", new java.util.ArrayList<>(List.of("00"))));
		assertTrue(noDirectLink.get(0) < b);
		// Cost falls by exactly 2, the Wallops antenna's term in the cost sum.
		assertEquals(c - 2, noDirectLink.get(1), 1e-9);
	}
}
