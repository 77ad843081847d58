/*
 * Checks SCAN_StaticGraph against the fixture facts in scan/GraphTest: the cheapest path and its
 * printed explanation, the k cheapest paths with their weights and mean benefits, and a null
 * result when no path exists. Graphs are built in two ways: from fact lists fetched with
 * QueryBuilder in graph(), or by handing the engine and the template names to the constructor. The
 * printed explanations are captured from standard output and matched as text.
 */
package graphsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.jgrapht.GraphPath;
import org.junit.Test;

import jess.Fact;
import jess.Rete;
import scan.utils.QueryBuilder;

/** The graph of scan/GraphTest, built the way SCAN_Test builds it. */
public class SCAN_StaticGraphTest {

	/**
	 * Both batch files must load before reset, because reset is what asserts their deffacts; the
	 * queries run after it so they see those facts.
	 */
	private static SCAN_StaticGraph<Fact, SCAN_Edge> graph() throws Exception {
		Rete r = new Rete();
		r.batch("scan/GraphTest/templates.clp");
		r.batch("scan/GraphTest/facts.clp");
		r.reset();
		QueryBuilder qb = new QueryBuilder(r);
		return new SCAN_StaticGraph<Fact, SCAN_Edge>(qb.makeQuery("TEST-TSX::ARCHITECTURE"),
				qb.makeQuery("TEST-TSX::EDGE"), r.getGlobalContext());
	}

	/** What the job prints, with Unix line breaks. */
	private static String printed(Runnable job) {
		// The real stream is kept so the finally block can restore it even if the job throws;
		// otherwise later tests would print into this buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		// Line breaks are normalized so the expected strings, written with "\n", also match where
		// println writes "\r\n".
		return buf.toString().replace("\r\n", "\n");
	}

	@Test
	public void scanTestPrintsTheCheapestPathAndItsExplanation() {
		// Runs the demo's main itself, so this test depends on SCAN_Test printing its result to
		// System.out.
		String s = printed(() -> SCAN_Test.main(new String[0]));
		// a1 a2 a3 a5 a6 costs 6.0; the other paths cost 6.5, 7.0 and 7.5
		assertTrue(s, s.contains("Edge ids: [a1->a2, a2->a3, a3->a5, a5->a6]\n"));
		assertTrue(s, s.contains("Arch ids: [a1, a2, a3, a5, a6]\n"));
		assertTrue(s, s.contains("Starting Architecture\nArch Label: a1\n"));
		// a move that launches nothing ("" in added-const) and retires a constellation
		assertTrue(s, s.contains("Intermediate-2\nArch Label: a3\nEdge Cost: 0.5\nNew Constellation: None\n"
				+ "Removed Constellation(s): GEO-1-3\nEdge-ID: a2->a3\n"));
		assertTrue(s, s.contains("Final Architecture\nArch Label: a6\nEdge Cost: 1.0\nNew Constellation: HEO-2-2\n"
				+ "Removed Constellation(s): None\nEdge-ID: a5->a6\n"));
		// Neither failure message may appear anywhere in the run's output.
		assertFalse(s, s.contains("Could not"));
		assertFalse(s, s.contains("Failed"));
	}

	@Test
	public void explanationWithConstellationDataGoesOnPastAHopThatLaunchesNothing() throws Exception {
		Rete r = new Rete();
		r.batch("scan/GraphTest/templates.clp");
		r.batch("scan/GraphTest/facts.clp");
		// A CONSTELLATION template and its facts are added in the same module so the explanation
		// has details to print for each launched constellation; they are evaluated before reset so
		// their deffacts are asserted with the rest.
		r.eval("(deftemplate TEST-TSX::CONSTELLATION (slot id) (slot num-sats-per-plane) (slot num-planes) (slot orbit)"
				+ "  (multislot payload) (slot isl-payload) (slot lifetime))"
				+ "(deffacts TEST-TSX::constellations"
				+ " (TEST-TSX::CONSTELLATION (id MEO-1-4) (num-sats-per-plane 4) (num-planes 1) (orbit MEO)"
				+ "  (payload KaSA SMA) (isl-payload yes) (lifetime 10))"
				+ " (TEST-TSX::CONSTELLATION (id LEO-4-8) (num-sats-per-plane 8) (num-planes 4) (orbit LEO)"
				+ "  (payload SMA) (isl-payload no) (lifetime 5))"
				+ " (TEST-TSX::CONSTELLATION (id HEO-2-2) (num-sats-per-plane 2) (num-planes 2) (orbit HEO)"
				+ "  (payload KaSA) (isl-payload no) (lifetime 12)))");
		r.reset();
		// This constructor takes the engine and three template names instead of ready-made fact
		// lists.
		SCAN_StaticGraph<Fact, SCAN_Edge> g = new SCAN_StaticGraph<Fact, SCAN_Edge>(r, "TEST-TSX::ARCHITECTURE",
				"TEST-TSX::EDGE", "TEST-TSX::CONSTELLATION");
		LinkedList<String> path = g.findPath("a1", "a6");
		// With true, each new constellation is expected to be followed by its non-recurring cost,
		// satellites per plane, number of planes and orbit.
		String s = printed(() -> g.explainPath(path, true));
		assertTrue(s, s.contains("Intermediate-1\nArch Label: a2\nEdge Cost: 2.0\nNew Constellation: MEO-1-4\n"
				+ " - Non-recurring cost:  2.0\n - Sats/plane: 4.0\n - Num planes: 1.0\n - Orbit: MEO\n"));
		// a2->a3 launches nothing: no details, and the explanation goes on
		assertTrue(s, s.contains("New Constellation: None\nRemoved Constellation(s): GEO-1-3\nEdge-ID: a2->a3\n"));
		assertTrue(s, s.contains("Intermediate-3\nArch Label: a5\nEdge Cost: 2.5\nNew Constellation: LEO-4-8\n"
				+ " - Non-recurring cost:  2.5\n - Sats/plane: 8.0\n - Num planes: 4.0\n - Orbit: LEO\n"));
		assertTrue(s, s.contains("Final Architecture\nArch Label: a6\nEdge Cost: 1.0\nNew Constellation: HEO-2-2\n"
				+ " - Non-recurring cost:  1.0\n - Sats/plane: 2.0\n - Num planes: 2.0\n - Orbit: HEO\n"));
		// The output must end right after the last edge id and one blank line, so nothing is
		// printed after a6.
		assertTrue(s, s.endsWith("Edge-ID: a5->a6\n\n"));
		assertFalse(s, s.contains("Could not"));
	}

	@Test
	public void kShortestPathsComeCheapestFirstWithTheirWeightsAndAverageBenefit() throws Exception {
		SCAN_StaticGraph<Fact, SCAN_Edge> g = graph();
		// Asks for the three cheapest paths from a1 to a6; the 7.5 path is the fourth and is left
		// out.
		List<GraphPath<Fact, SCAN_Edge>> paths = g.findKPaths("a1", "a6", 3);
		assertEquals(Arrays.asList(
				Arrays.asList("a1->a2", "a2->a3", "a3->a5", "a5->a6"),
				Arrays.asList("a1->a2", "a2->a4", "a4->a5", "a5->a6"),
				Arrays.asList("a1->a3", "a3->a5", "a5->a6")), new ArrayList<>(g.getKPathsLabels(paths)));
		// The weights come in ascending order and line up with the label lists above.
		assertArrayEquals(new double[] { 6.0, 6.5, 7.0 }, g.getKPathsWeight(paths), 1e-12);
		// mean benefit of the architectures on each path, both ends included
		assertArrayEquals(new double[] {
				(0.40 + 0.70 + 0.45 + 0.65 + 0.90) / 5,
				(0.40 + 0.70 + 0.85 + 0.65 + 0.90) / 5,
				(0.40 + 0.45 + 0.65 + 0.90) / 4 }, g.getKPathsAverageBenefit(paths), 1e-12);
	}

	@Test
	public void noPathAgainstTheEdgesGivesNull() throws Exception {
		// Every edge id runs from a1 toward a6, so a search in the reverse direction finds nothing
		// and gives null, not an empty list.
		assertNull(graph().findPath("a6", "a1"));
	}
}
