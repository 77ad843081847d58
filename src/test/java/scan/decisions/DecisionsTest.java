package scan.decisions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import scan.ArchTradespaceExplorer;
import scan.SCAN;
import scan.elements.Architecture;
import scan.search.NSGAII;
import scan.utils.NumArray;

/** The GA's operators on the decision tree: random, mutated, crossed-over and repaired architectures stay consistent. */
public class DecisionsTest {

	private static List<Architecture> population;
	private static String reference;

	@BeforeClass
	public static void randomPopulation() throws Exception {
		SCAN.parse_config_file("scan/TestCase_wgs_GA.INPUTS");
		SCAN.search_ops.initialize();
		ArchTradespaceExplorer.getInstance().initialize();
		reference = Architecture.getRefArchitecture().toFactString();
		SCAN.search_ops.setPopulationSize(40);
		population = new NSGAII(SCAN.search_ops).generatePopulation(); // exits on an inconsistent one
	}

	@Test
	public void everyDecisionsMutationKeepsTheArchitectureConsistent() throws Exception {
		assertEquals(8, DecisionTree.getInstance().getDecisions().size());
		for (Architecture arch : population) {
			for (Decision d : DecisionTree.getInstance().getDecisions()) {
				List<?> before = new ArrayList<>((List<?>) arch.getVariable("payload-assignment"));
				d.mutateValue(arch);
				assertTrue(d.getDecisionName() + " " + arch.toFactString(), arch.checkConsistency());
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
		for (int i = 0; i + 1 < population.size(); i += 2) {
			Architecture father = population.get(i), mother = population.get(i + 1);
			String parents = father.toFactString() + mother.toFactString();
			for (Architecture child : father.crossover(mother))
				assertTrue(child.toFactString(), child.checkConsistency());
			assertEquals(parents, father.toFactString() + mother.toFactString());
		}
		assertEquals(reference, Architecture.getRefArchitecture().toFactString());
	}

	@Test
	public void repairFollowsAnEmptiedSlotThroughTheTree() throws Exception {
		Architecture arch = null;
		for (Architecture a : population) // one whose first slot carries payloads
			if (((Number) ((List) a.getVariable("payload-assignment")).get(0)).intValue() != 0)
				arch = new Architecture(a);
		NumArray assignment = new NumArray((List) arch.getVariable("payload-assignment"));
		assignment.set(0, 0);
		assignment.set(1, 3);
		arch.setVariable("payload-assignment", assignment);
		assertFalse(arch.checkConsistency());
		DecisionTree.getInstance().getRoot().recursiveRepair(arch);
		assertTrue(arch.toFactString(), arch.checkConsistency());
		assertEquals("N/A", ((List) arch.getVariable("contract-modalities")).get(0));
		assertEquals(0L, ((Number) ((List) arch.getVariable("payload-allocation")).get(0)).longValue());
		assertEquals(2, new NumArray((Number) ((List) arch.getVariable("payload-allocation")).get(1)).size());
	}
}
