package scan.modulations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OpticalModulationTest {

	@Test
	public void ppmPhotonsPerSymbolComeBackFromTheBerOfATablePoint() {
		// 16-PPM of scan/sim/ModulationsDB: its BER table is computed from the photons per symbol
		OpticalModulation ppm = new OpticalModulation();
		ppm.importFromMatlab("16-PPM", new double[] { 0.5, 1, 2, 4, 8, 16, 32 }, 16, 0.2);
		for (double ns : ppm.getNs())
			assertEquals(ns, ppm.BER2ns(ppm.ns2BER(ns)), 1e-9);
	}

	@Test
	public void dpskPhotonsPerSymbolAreMinusTheLogOfTwiceTheBer() {
		OpticalModulation dpsk = new OpticalModulation();
		dpsk.importFromMatlab("2-DPSK", new double[] { 1, 2, 4, 8, 16, 32 }, 2, 0);
		// BER = exp(-ns) / 2, so ns = -ln(2·BER). BER 1e-3 gives about 6.21.
		assertEquals(-Math.log(2e-3), dpsk.BER2ns(1e-3), 1e-12);
		// and back: with no background photons the BER falls as half the exponential of minus the photons
		assertEquals(1e-3, dpsk.ns2BER(dpsk.BER2ns(1e-3)), 1e-12);
	}

	@Test
	public void ppmInterpolatesLinearlyInsideTheTableAndClampsOutside() {
		OpticalModulation ppm = new OpticalModulation();
		ppm.importFromMatlab("16-PPM", new double[] { 1, 2, 4 }, new double[] { 1e-1, 1e-2, 1e-3 }, 16, 0.2);
		// halfway between BER 1e-2 (ns 2) and 1e-3 (ns 4)
		assertEquals(3.0, ppm.BER2ns(5.5e-3), 1e-9);
		assertEquals(2.0, ppm.BER2ns(1e-2), 1e-9);
		// 5.5e-2 is halfway between 1e-1 and 1e-2, so ns is halfway between 1 and 2.
		assertEquals(1.5, ppm.BER2ns(5.5e-2), 1e-9);
		// above the first BER: the first ns; below the last: the last ns
		assertEquals(1.0, ppm.BER2ns(0.3), 0.0);
		assertEquals(4.0, ppm.BER2ns(1e-5), 0.0);
	}
}
