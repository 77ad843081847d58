/*
 * Evaluates a copy of the reference architecture twice through the wrapper and checks benefit and
 * cost. It then captures what testEvaluate prints to standard output and matches the RESULTS line.
 */
package scan.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

import scan.elements.Architecture;

/** The evaluator wrapper: SCAN's evaluation as a function of an architecture. */
public class EvaluatorWrapperTest {

	@Test
	public void evaluateGivesBenefitAndCostOfAnyArchitecture() throws Exception {
		EvaluatorWrapper wrapper = new EvaluatorWrapper();
		Architecture arch = new Architecture(Architecture.getRefArchitecture());
		arch.setVariable("id", "wrapped");
		List<Double> first = wrapper.evaluate(arch);
		assertEquals(2, first.size());
		assertTrue(first.toString(), first.get(0) > 0 && first.get(0) < 1 && first.get(1) > 0);
		// The second run must return exactly the first list, so no state carries over between
		// evaluations.
		assertEquals("a second evaluation starts afresh", first, wrapper.evaluate(arch));

		// Standard output is swapped for a buffer and restored in finally, so a failure does not
		// leave it redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			wrapper.testEvaluate();
		} finally {
			System.setOut(out);
		}
		// Matches the printed pair of benefit and cost. Only the first number may carry a minus
		// sign.
		assertTrue(printed.toString(), Pattern.compile("--> RESULTS: \\[[0-9.E-]+, [0-9.E]+\\]").matcher(printed.toString()).find());
	}
}
