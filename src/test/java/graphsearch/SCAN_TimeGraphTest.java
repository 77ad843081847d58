/*
 * Checks SCAN_TimeGraph on a small inline module whose nodes are architectures at time steps. The
 * cheapest path is found as a list of edge ids, which the graph then maps back to node ids and to
 * each node's parent architecture.
 */
package graphsearch;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

import jess.Fact;
import jess.Rete;

public class SCAN_TimeGraphTest {

	/** Nodes are architectures at a time step (parent = the architecture, steps-remaining per constellation). */
	private static final String FACTS = "(defmodule TIME)"
			+ "(deftemplate TIME::ARCHITECTURE (slot id) (multislot constellations))"
			+ "(deftemplate TIME::NODE (slot id) (slot parent) (multislot steps-remaining))"
			+ "(deftemplate TIME::EDGE (slot id) (slot node-from) (slot node-to) (slot weight)"
			+ "  (multislot added-const) (multislot deleted-const))"
			+ "(deftemplate TIME::CONSTELLATION (slot id) (slot orbit))"
			+ "(deffacts TIME::steps"
			+ " (TIME::ARCHITECTURE (id a1) (constellations GEO-1-3))"
			+ " (TIME::ARCHITECTURE (id a2) (constellations GEO-1-3 MEO-1-4))"
			+ " (TIME::NODE (id t0-a1) (parent a1) (steps-remaining 3))"
			+ " (TIME::NODE (id t1-a1) (parent a1) (steps-remaining 2))"
			+ " (TIME::NODE (id t1-a2) (parent a2) (steps-remaining 2 3))"
			+ " (TIME::NODE (id t2-a2) (parent a2) (steps-remaining 1 2))"
			+ " (TIME::EDGE (id t0-a1->t1-a1) (node-from t0-a1) (node-to t1-a1) (weight 0.5) (added-const \"\"))"
			+ " (TIME::EDGE (id t0-a1->t1-a2) (node-from t0-a1) (node-to t1-a2) (weight 2.0) (added-const MEO-1-4))"
			+ " (TIME::EDGE (id t1-a1->t2-a2) (node-from t1-a1) (node-to t2-a2) (weight 3.0) (added-const MEO-1-4))"
			+ " (TIME::EDGE (id t1-a2->t2-a2) (node-from t1-a2) (node-to t2-a2) (weight 0.5) (added-const \"\")))";

	@Test
	public void pathOverConstellationNodesAndItsArchitectures() throws Exception {
		Rete r = new Rete();
		// One eval defines the module, templates and deffacts; reset then asserts the facts that
		// the graph constructor reads.
		r.eval(FACTS);
		r.reset();
		SCAN_TimeGraph<Fact, SCAN_Edge> g = new SCAN_TimeGraph<Fact, SCAN_Edge>(r, "TIME::NODE", "TIME::EDGE",
				"TIME::ARCHITECTURE", "TIME::CONSTELLATION", 5.0);
		// launching MEO-1-4 at once (2.0 + 0.5) beats waiting a step (0.5 + 3.0)
		LinkedList<String> path = g.findPath("t0-a1", "t2-a2");
		// The path holds edge ids in travel order, starting from t0-a1.
		assertEquals(Arrays.asList("t0-a1->t1-a2", "t1-a2->t2-a2"), path);
		// The node list has one entry more than the edge list: the start node, then the target of
		// each edge.
		assertEquals(Arrays.asList("t0-a1", "t1-a2", "t2-a2"), g.edgeStringsToNodeStrings(path));
		// a2 appears twice because t1-a2 and t2-a2 share parent a2; the mapping does not drop
		// repeats.
		assertEquals(Arrays.asList("a1", "a2", "a2"), g.edgeStringsToArchStrings(path));
	}
}
