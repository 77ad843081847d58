/*
 * Builds one random population of 40 architectures from the GA config and records the reference
 * architecture's fact string before any operator runs. Each test then applies decision operators
 * (per-decision mutation, crossover, tree repair, distance) and checks that results pass
 * checkConsistency. The mutation test changes the shared population in place, so the other tests
 * may see mutated members. The repair and distance tests work on copies instead.
 */
package scan.decisions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import scan.ArchTradespaceExplorer;
import scan.SCAN;
import scan.elements.Architecture;
import scan.search.NSGAII;
import scan.utils.BitString;
import scan.utils.NumArray;

/** The GA's operators on the decision tree: random, mutated, crossed-over and repaired architectures stay consistent. */
public class DecisionsTest {

	/**
	 * Shared by every test. The mutation test mutates its members in place, so the other tests
	 * rely only on consistency, not on particular values.
	 */
	private static List<Architecture> population;
	/**
	 * Compared at the end of tests to show that no operator writes into the shared reference
	 * architecture.
	 */
	private static String reference;

	@BeforeClass
	public static void randomPopulation() throws Exception {
		// The config must be parsed before the search options, the explorer and the reference
		// architecture are read.
		SCAN.parse_config_file("scan/TestCase_wgs_GA.INPUTS");
		SCAN.search_ops.initialize();
		ArchTradespaceExplorer.getInstance().initialize();
		reference = Architecture.getRefArchitecture().toFactString();
		// The size is set before the GA is built, so generatePopulation produces 40 architectures.
		SCAN.search_ops.setPopulationSize(40);
		population = new NSGAII(SCAN.search_ops).generatePopulation(); // exits on an inconsistent one
	}

	@Test
	public void everyDecisionsMutationKeepsTheArchitectureConsistent() throws Exception {
		// Pins the tree at 8 decisions, so adding or removing one fails here first.
		assertEquals(8, DecisionTree.getInstance().getDecisions().size());
		for (Architecture arch : population) {
			for (Decision d : DecisionTree.getInstance().getDecisions()) {
				// Copies the assignment so the comparison below has an independent snapshot even
				// if mutateValue edits the list in place.
				List<?> before = new ArrayList<>((List<?>) arch.getVariable("payload-assignment"));
				d.mutateValue(arch);
				assertTrue(d.getDecisionName() + " " + arch.toFactString(), arch.checkConsistency());
				// Only the root decision must change the payload assignment. The other decisions
				// may leave it as it was.
				if (d == DecisionTree.getInstance().getRoot())
					assertNotEquals(before, arch.getVariable("payload-assignment"));
			}
			arch.mutate();
			assertTrue(arch.toFactString(), arch.checkConsistency());
		}
		assertEquals(reference, Architecture.getRefArchitecture().toFactString());
	}

	@Test
	public void crossoverChildrenAreConsistentAndLeaveTheParentsAndReferenceAlone() throws Exception {
		// Pairs neighbours (0,1), (2,3) and so on. With an odd size, the last member is skipped.
		for (int i = 0; i + 1 < population.size(); i += 2) {
			Architecture father = population.get(i), mother = population.get(i + 1);
			String parents = father.toFactString() + mother.toFactString();
			for (Architecture child : father.crossover(mother))
				assertTrue(child.toFactString(), child.checkConsistency());
			// Crossover must not alter either parent; the concatenated fact strings detect any
			// change.
			assertEquals(parents, father.toFactString() + mother.toFactString());
		}
		assertEquals(reference, Architecture.getRefArchitecture().toFactString());
	}

	@Test
	public void repairFollowsAnEmptiedSlotThroughTheTree() throws Exception {
		// Keeps the last member whose slot 0 is non-zero, copied so the shared population is not
		// touched.
		Architecture arch = null;
		for (Architecture a : population) // one whose first slot carries payloads
			if (((Number) ((List) a.getVariable("payload-assignment")).get(0)).intValue() != 0)
				arch = new Architecture(a);
		NumArray assignment = new NumArray((List) arch.getVariable("payload-assignment"));
		assignment.set(0, 0);
		assignment.set(1, 3);
		arch.setVariable("payload-assignment", assignment);
		// The edit must break consistency first, so that the repair below is what restores it.
		assertFalse(arch.checkConsistency());
		DecisionTree.getInstance().getRoot().recursiveRepair(arch);
		assertTrue(arch.toFactString(), arch.checkConsistency());
		// The emptied slot's dependents are reset: contract modality "N/A" and allocation 0.
		assertEquals("N/A", ((List) arch.getVariable("contract-modalities")).get(0));
		assertEquals(0L, ((Number) ((List) arch.getVariable("payload-allocation")).get(0)).longValue());
		assertEquals(2, new NumArray((Number) ((List) arch.getVariable("payload-allocation")).get(1)).size());
	}

	@Test
	public void distanceSumsTheDifferingPayloadBitsOfEachSlot() throws Exception {
		// Both copies share everything but the assignment, so only payload bits can add distance.
		Architecture a = new Architecture(population.get(0)), b = new Architecture(population.get(0));
		a.setVariable("payload-assignment", new NumArray(List.of(1, 2)));
		b.setVariable("payload-assignment", new NumArray(List.of(2, 2)));
		// Slot 0 differs in two bits (01 against 10) and slot 1 in none (10 against 10), giving
		// 2.0.
		assertEquals(2.0, a.distance(b), 0); // same ground stations: no distance of theirs

		// three slots, two payloads: each slot's assignment against the option "11"
		a.setVariable("orbital-slots", new ArrayList<>(List.of("GEO-1-3", "MEO-1-4", "LEO-4-8")));
		// Against 11: 01 differs by 1, 10 differs by 1 and 11 differs by 0, so the distance is
		// 2.0.
		a.setVariable("payload-assignment", new NumArray(List.of(1, 2, 3)));
		DecisionOption option = new DecisionOption(new BitString(3, 2));
		DecisionTree.getInstance().getDecision("payload-assignment").distance(a, option);
		assertEquals(2.0, option.getDistance(), 0);
	}

	@Test
	public void crossoverKeepsAnAntennaPerStationAndASymmetricAllocationMatrix() throws Exception {
		Architecture father = new Architecture(population.get(0)), mother = new Architecture(population.get(0));
		// Complementary parents: a bit-by-bit mix could give "00", which the loop asserts never
		// happens.
		father.setVariable("antennas-user-ground-stations", new ArrayList<>(List.of("10")));
		mother.setVariable("antennas-user-ground-stations", new ArrayList<>(List.of("01")));
		Decision antennas = DecisionTree.getInstance().getDecision("antennas-user-ground-stations");
		// The matrix crossover is private, so it is reached through reflection.
		Method matrices = PayloadAllocationDecision.class.getDeclaredMethod("crossoverMatrixes", int.class, int[][].class, int[][].class, int.class);
		matrices.setAccessible(true);
		int[][] undefined = {{-1, -1}, {0, 1}}; // the pair of payloads is defined in neither parent
		// Crossover is random, so repeating it 40 times exercises many draws.
		for (int i = 0; i < 40; i++) {
			List<Architecture> children = List.of(new Architecture(father), new Architecture(father));
			antennas.crossover(father, mother, children);
			for (Architecture c : children)
				assertNotEquals("00", ((List) c.getVariable("antennas-user-ground-stations")).get(0));
			int[][] child = (int[][]) matrices.invoke(DecisionTree.getInstance().getDecision("payload-allocation"), 3, undefined, undefined, 2);
			// The child matrix must be symmetric in the undefined pair.
			assertEquals(child[0][1], child[1][0]);
		}
	}
}
