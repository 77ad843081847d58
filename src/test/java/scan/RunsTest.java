/*
 * Runs scan.SCAN with each shipped INPUTS config, and the EvaluatorWrapper's main, as separate JVM
 * processes. Each test checks the exit code, the console output and the CSV results written under
 * scan/results. The static output field carries the last process's text from run to the figures
 * helper and the assertions, so these tests share state and cannot run concurrently.
 */
package scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The program's starts, run as a user runs them: scan.SCAN with each config, and the evaluator wrapper. */
public class RunsTest {

	/**
	 * Overwritten by every call to run.
	 */
	private static String output;

	/** Runs the main class in a new JVM from the repository root; returns its exit code, the output in {@link #output} */
	private static int run(String mainClass, String... args) throws Exception {
		// The child uses the same Java binary and classpath as the test, and ProcessBuilder gives
		// it the test's working directory, so relative paths such as scan/... resolve the same
		// way.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		// Error output is merged into standard output, so exceptions and logs appear in output.
		// The stream is read to its end before waitFor, so the child never blocks on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		output = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	private static List<Double> figures(String label) {
		List<Double> values = new ArrayList<>();
		// Captures digits, dots and commas after "label = "; commas are then removed, so "1,234.5"
		// becomes 1234.5.
		Matcher m = Pattern.compile(label + " = ([0-9.,]+)").matcher(output);
		while (m.find())
			values.add(Double.parseDouble(m.group(1).replace(",", "")));
		return values;
	}

	private static List<String[]> csv(String caseFile) throws Exception {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("scan/results/" + caseFile + ".csv")))
			rows.add(line.split(";", -1));
		return rows;
	}

	private static List<String> column(List<String[]> rows, String name) {
		// A name missing from the header gives index -1, and reading the rows then throws.
		int i = Arrays.asList(rows.get(0)).indexOf(name);
		List<String> values = new ArrayList<>();
		for (String[] row : rows.subList(1, rows.size()))
			values.add(row[i]);
		return values;
	}

	@Test
	public void testMethodEvaluatesTheReferenceArchitecture() throws Exception {
		File mat = new File("scan/results/TestCase_wgs.clp/test.mat");
		// Deleted first so the later length check shows that this run wrote the file.
		mat.delete();
		assertEquals(output, 0, run("scan.SCAN", "scan/TestCase_wgs.INPUTS"));
		assertTrue(output, output.contains("ARCHITECTURE test") && output.endsWith("Simulation Ended!\n"));
		double benefit = figures("Benefit").get(0);
		assertTrue(output, benefit > 0 && benefit < 1 && figures("Lifecycle cost").get(0) > 0);
		assertTrue(mat.length() > 0);
		List<String[]> rows = csv("TestCase_wgs.clp");
		assertEquals(2, rows.size());
		// The benefit stored in the CSV must match the printed one within 5e-4.
		assertEquals(benefit, Double.parseDouble(column(rows, "benefit").get(0)), 5e-4);
		assertEquals(mat.getPath(), column(rows, "path").get(0));
	}

	@Test
	public void gaRunsAllItsIterations() throws Exception {
		assertEquals(output, 0, run("scan.SCAN", "scan/TestCase_wgs_GA.INPUTS"));
		// Population 3 is printed and population 4 never is, so the run stops after its third
		// population.
		assertTrue(output, output.contains("Evaluating population 3 ") && !output.contains("Evaluating population 4"));
		assertFalse(output, output.contains("Inconsistent") || output.contains("Exception") || output.contains("ERROR"));
		List<String[]> rows = csv("TestCase_wgs_search.clp");
		assertEquals("header and the last population with its offspring", 1 + 12, rows.size());
		// At least two distinct values, so the rows are not all one design's figures.
		assertTrue(new HashSet<>(column(rows, "benefit")).size() > 1);
		assertTrue(new HashSet<>(column(rows, "lifecycle-cost")).size() > 1);
	}

	@Test
	public void fullFactorialEvaluatesTheWholeEnumeration() throws Exception {
		assertEquals(output, 0, run("scan.SCAN", "scan/TestCase_wgs_FullFactorial.INPUTS"));
		Matcher m = Pattern.compile("The full factorial tradespace contains (\\d+) architectures").matcher(output);
		assertTrue(output, m.find());
		int n = Integer.parseInt(m.group(1));
		assertEquals("the payload assignments of two slots with two payloads, but the empty one", 15, n);
		// n occurrences of the phrase split the output into n + 1 pieces.
		assertEquals(n, output.split("has been evaluated").length - 1);
		assertEquals(n, csv("TestCase_wgs_search.clp").size() - 1);
	}

	@Test
	public void scanWithoutConfigPrintsItsUsage() throws Exception {
		// With no arguments the process exits with code 1 and prints its usage first.
		assertEquals(1, run("scan.SCAN"));
		assertTrue(output, output.startsWith("usage: SCAN"));
	}

	@Test
	public void evaluatorWrapperPrintsARandomValueOfEveryDecision() throws Exception {
		assertEquals(output, 0, run("scan.wrapper.EvaluatorWrapper"));
		for (String decision : new String[] { "PAYLOAD ASSIGNING", "PAYLOAD ALLOCATION", "NETWORK TYPE", "CONTRACT MODALITY",
				"FRACT STRATEGY", "ISL PAYLOAD", "GROUND STATIONS" })
			assertTrue(decision, Pattern.compile(decision + ": \\S").matcher(output).find());
		assertTrue(output, output.contains("ARCHITECTURE sm1: (payload-assignment"));
	}
}
