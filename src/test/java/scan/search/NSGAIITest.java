/*
 * Builds architectures that carry only an id, a benefit and a lifecycle cost. It checks the front
 * numbering from nonDominatedSorting and the crowding distances on one front.
 */
package scan.search;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import scan.elements.Architecture;
import scan.elements.Variable;

/** NSGA-II's ranking of architectures on (benefit, lifecycle cost). */
public class NSGAIITest {

	/**
	 * Only the three variables that ranking reads are set.
	 */
	private static Architecture arch(String id, double benefit, double cost) throws Exception {
		HashMap<String, Variable> vars = new HashMap<>();
		vars.put("id", new Variable("id", id));
		vars.put("benefit", new Variable("benefit", benefit));
		vars.put("lifecycle-cost", new Variable("lifecycle-cost", cost));
		return new Architecture(vars);
	}

	private static List<String> ids(List<Architecture> archs) {
		List<String> ids = new ArrayList<>();
		for (Architecture a : archs)
			ids.add((String) a.getVariable("id"));
		return ids;
	}

	@Test
	public void nonDominatedSortingRanksTheFrontsAndCrowdingFavoursTheExtremes() throws Exception {
		NSGAII ga = new NSGAII(new NSGAIIOptions());
		// a dominates d (0.9 > 0.4, 100 < 120) and d dominates e. The twin equals a, so neither of
		// those two dominates the other.
		Architecture a = arch("a", 0.9, 100), b = arch("b", 0.5, 50), c = arch("c", 0.7, 70), d = arch("d", 0.4, 120),
				e = arch("e", 0.3, 200), twin = arch("twin", 0.9, 100);
		HashMap<Integer, ArrayList<Architecture>> fronts = ga.nonDominatedSorting(Arrays.asList(a, b, c, d, e, twin));
		assertEquals(List.of("a", "b", "c", "twin"), ids(fronts.get(1)));
		assertEquals(List.of("d"), ids(fronts.get(2)));
		assertEquals(List.of("e"), ids(fronts.get(3)));
		// Front 4 exists in the map but is empty.
		assertEquals(0, fronts.get(4).size());

		ArrayList<Architecture> front = new ArrayList<>(Arrays.asList(a, b, c));
		// Each distance starts from zero before the computation.
		for (Architecture x : front)
			x.setCrowdingDistance(0);
		ga.computeCrowdingDistance(front);
		// a and b are the extremes of the front and both get 1000.
		assertEquals(1000, a.getCrowdingDistance(), 0);
		assertEquals(1000, b.getCrowdingDistance(), 0);
		// The neighbours of c are a and b: 0.4 + 50/8000 = 0.40625.
		assertEquals("benefit span plus cost span over 8000", (0.9 - 0.5) + (100 - 50) / 8000.0, c.getCrowdingDistance(), 1e-12);
	}
}
