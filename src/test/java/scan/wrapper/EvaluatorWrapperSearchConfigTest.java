package scan.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import scan.elements.Architecture;
import scan.utils.NumArray;

/** The wrapper on a search config, whose reference architecture leaves the decisions open: every STK variant loads. */
public class EvaluatorWrapperSearchConfigTest {

	@Test
	public void aSearchConfigEvaluatesAnArchitectureOutsideTheTestCasesVariants() throws Exception {
		// Search config input: its reference leaves the decisions open, so STK variants the test
		// case's reference would not load are available here.
		EvaluatorWrapper wrapper = new EvaluatorWrapper("scan/TestCase_wgs_GA.INPUTS");
		Architecture arch = new Architecture();
		arch.setVariable("id", "isl-swapped");
		arch.setVariable("payload-assignment", new NumArray(Arrays.asList(2, 3)));
		arch.setVariable("payload-allocation", new ArrayList<>(Arrays.asList(1L, 12L)));
		arch.setVariable("contract-modalities", new ArrayList<>(Arrays.asList("procurement", "hosted-payloads")));
		arch.setVariable("network-type", new ArrayList<>(Arrays.asList("bent-pipe", "packet-switched")));
		// the Test case's reference has (0 1): only GEO-1-3-isl-no and MEO-1-4-isl-yes would be loaded
		arch.setVariable("isl-payloads", new ArrayList<>(Arrays.asList(1, 0)));
		arch.setVariable("fractionation-strategy", "mother-daughter");
		List<Double> result = wrapper.evaluate(arch);
		assertEquals(2, result.size());
		// Benefit may reach 1 here, while the reference architecture in EvaluatorWrapperTest must
		// stay below 1. Cost must be positive.
		assertTrue(result.toString(), result.get(0) > 0 && result.get(0) <= 1 && result.get(1) > 0);
	}
}
