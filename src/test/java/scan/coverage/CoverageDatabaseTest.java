/*
 * Loads the coverage networks for TestCase_wgs and compares CoverageDatabase's coverage, latency
 * and redundancy intervals with the same networks written out by hand in space, overlap and
 * ground. The coverage result holds three per-slot lists followed by a ground value. The
 * redundancy result holds one per-slot list followed by a ground value. Ranges given with equal
 * ends evaluate a single point.
 */
package scan.coverage;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import jess.JessException;
import jess.ValueVector;
import scan.Params;

/** Intervals from the networks shipped in scan/sim/coverageNN, against their weights written out here. */
public class CoverageDatabaseTest {

	// space_NN.txt: inputs (slot encoding, semi-major axis, inclination, eccentricity) -> 2 tanh -> 4
	static double[] space(double enc, double sa, double inc, double ecc) {
		// Each hidden unit is tanh of a weighted sum of the inputs plus a bias, and each output is
		// a plain weighted sum; this is the rule NeuralNetwork.calculate applies.
		double h1 = Math.tanh(-0.5 * enc + 0.0004 * sa - 0.01 * inc - 1.5);
		double h2 = Math.tanh(-0.3 * enc + 0.0002 * sa + 0.005 * inc - 2.0 * ecc - 1.0);
		// Output 0 is checked against coverage list 0, output 1 against coverage list 2 and the
		// redundancy list, and output 3 against latency.
		return new double[] { 0.3 * h1 + 0.2 * h2 + 0.5, 0.5 * h1 + 0.4 * h2 + 1.5,
				10 * h1 - 5 * h2 + 20, -4 * h1 - 3 * h2 + 10 };
	}

	// space_over_ground_NN.txt: the same inputs -> 2 tanh -> 2, summed by the database
	static double overlap(double enc, double sa, double inc, double ecc) {
		double h1 = Math.tanh(-0.2 * enc + 0.0003 * sa + 0.01 * inc - 2.0);
		double h2 = Math.tanh(0.1 * enc - 0.0001 * sa + 0.02 * inc + ecc);
		return (0.05 * h1 + 0.02 * h2 + 0.1) + (0.03 * h1 + 0.01 * h2 + 0.05);
	}

	// Ground NN/WhiteSands-NEN_Wallops.txt: (semi-major axis, inclination, eccentricity) -> 2 tanh -> 4
	static double[] ground(double sa, double inc, double ecc) {
		double h1 = Math.tanh(-0.0005 * sa + 0.01 * inc + ecc + 3.0);
		double h2 = Math.tanh(0.0003 * sa - 0.02 * inc + 5 * ecc - 1.5);
		// Output 0 is the ground coverage value, output 1 the ground redundancy value, output 3
		// the ground latency.
		return new double[] { 0.1 * h1 + 0.05 * h2 + 0.2, 0.1 * h1 + 0.1 * h2 + 0.3, h1 + h2 + 3, 10 * h1 + 5 * h2 + 45 };
	}

	static final String[] POINT = { "7000", "7000" }, INC = { "45", "45" }, ECC = { "0.01", "0.01" };

	@BeforeClass
	public static void load() throws Exception {
		// Params for the case is set up before the database instance is first obtained.
		new Params("scan", "TestCase_wgs.clp", "wgs");
		CoverageDatabase.getInstance();
		// White-Sands-NEN (4096) + Wallops (1024): ground_5120 in nn_paths.txt
		CoverageDatabase.loadNNGroundStations(new String[] { "White-Sands-NEN", "Wallops" });
	}

	static double at(ValueVector v, int list, int i) throws JessException {
		// Each element used here is itself a list of numbers; get(i) picks one slot's value.
		return v.get(list).listValue(null).get(i).numericValue(null);
	}

	@Test
	public void coverageAtOnePointPerSlotAndFromTheGround() throws Exception {
		ValueVector v = CoverageDatabase.getCoverageInterval(new String[] { "MEO-1-4", "GEO-1-3", "XEO-9-9" },
				POINT, INC, ECC, new ValueVector());
		// each slot keeps its own encoding (GEO-1-3 1, MEO-1-4 2) in any order; XEO-9-9 is not in the database and gets nothing
		for (int slot = 0; slot < 2; slot++) {
			// Slot 0 is MEO-1-4 (encoding 2) and slot 1 is GEO-1-3 (encoding 1), so enc = 2 - slot
			// for both.
			double enc = 2 - slot;
			assertEquals(space(enc, 7000, 45, 0.01)[0], at(v, 0, slot), 1e-9);
			assertEquals(overlap(enc, 7000, 45, 0.01), at(v, 1, slot), 1e-9);
			assertEquals(space(enc, 7000, 45, 0.01)[1], at(v, 2, slot), 1e-9);
		}
		for (int list = 0; list < 3; list++)
			assertEquals(0.0, at(v, list, 2), 0.0);
		assertEquals(ground(7000, 45, 0.01)[0], v.get(3).numericValue(null), 1e-9);
	}

	@Test
	public void coverageIsTheMeanOverTenStepsOfEachRangeFromItsLowerLimit() throws Exception {
		ValueVector v = CoverageDatabase.getCoverageInterval(new String[] { "GEO-1-3" },
				new String[] { "6878", "7378" }, new String[] { "28.5", "98" }, new String[] { "0", "0.02" },
				new ValueVector());
		double sum = 0;
		// Ten steps per range from its lower limit, each a tenth of the span: 500/10 = 50, 69.5/10
		// = 6.95, 0.02/10 = 0.002. The upper limits are never sampled, and the 1000 samples are
		// averaged.
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < 10; j++)
				for (int k = 0; k < 10; k++)
					sum += ground(6878 + 50 * i, 28.5 + 6.95 * j, 0.002 * k)[0];
		assertEquals(sum / 1000, v.get(3).numericValue(null), 1e-9);
	}

	@Test
	public void latencyIsTheLowerOfGroundAndSpaceAndRedundancyAddsTheGround() throws Exception {
		double[] s = space(1, 7000, 45, 0.01), g = ground(7000, 45, 0.01);
		String[] geo = { "GEO-1-3" };
		// Latency is the smaller of the space network's output 3 and the ground network's output
		// 3.
		assertEquals(Math.min(s[3], g[3]),
				CoverageDatabase.getLatencyInterval(geo, POINT, INC, ECC, new ValueVector()).numericValue(null), 1e-9);
		ValueVector red = CoverageDatabase.getRedundancyInterval(geo, POINT, INC, ECC, new ValueVector());
		assertEquals(s[1], at(red, 0, 0), 1e-9);
		// The ground part of redundancy is a single number after the per-slot list.
		assertEquals(g[1], red.get(1).numericValue(null), 1e-9);
	}
}
