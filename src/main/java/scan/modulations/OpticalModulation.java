/*
 * Models an optical modulation whose bit error rate is a function of ns, with nb as a second
 * parameter, and converts in both directions between ns and BER. importFromMatlab fills the
 * inherited name, levels and coding fields and either takes a BER table as given or computes one
 * BER per ns value through ns2BER. BER2ns then picks a closed form or table interpolation by
 * modulation name.
 */
package scan.modulations;

public class OpticalModulation extends Modulation {
    private double nb;
    private double[] ns;
    
    public OpticalModulation() {
        super(null, null, null, 0, 0.0);
        this.nb = 0;
        this.ns = null;
    }
    
    public double getNb() {
        return nb;
    }

    public void setNb(double nb) {
        this.nb = nb;
    }

    public double[] getNs() {
        return ns;
    }

    public void setNs(double[] ns) {
        this.ns = ns;
    }
    
    public void importFromMatlab(String modName, double[] ns, int levels, double nb) {
        this.setModName(modName);
        this.setCodName("no");
        this.setNs(ns);
        this.setLevels(levels);
        this.setNb(nb);
        // computePPMBER reads ns, levels and nb through ns2BER, so these setters must run before
        // it.
        this.setBER(computePPMBER());
        this.setCodingEff(1.0);       
    }
    
    public void importFromMatlab(String modName, double[] ns, double[] BER, int levels, double nb) {
        this.setModName(modName);
        this.setCodName("no");
        this.setNs(ns);
        this.setLevels(levels);
        this.setNb(nb);
        this.setBER(BER);
        this.setCodingEff(1.0);
    }
            
    /**
     * With nb = 0 this is 0.5·exp(−ns). Otherwise, for j from 0 to 99, it adds the Poisson
     * probability of j counts at mean nb + ns times the probability that each of the other levels
     * − 1 Poisson(nb) counts is at most j; 1 − sum is then scaled by levels/(2·(levels − 1)), e.g.
     * 16/30 for 16 levels.
     */
    public double ns2BER(double target_ns) {
        
        double sum = 0.0;
        if(this.nb == 0)
           return 0.5 * Math.exp(-1.0 * target_ns);
        else {
            for(int j = 0; j < 100; j++) {
                sum += poissonPdf(j, nb + target_ns) * Math.pow(poissonCdf(j, nb), levels - 1);
            }
        }
        return (1.0 - sum) * (this.levels / (2 * (this.levels - 1.0)));        
    }
    
    /**
     * Names match ignoring case; any other name returns -100.0.
     */
    public double BER2ns(double target_BER) {
        if(this.modName.equalsIgnoreCase("16-PPM"))
            return BER2nsPPM(target_BER);
        else if(this.modName.equalsIgnoreCase("2-DPSK"))
            return BER2nsDPSK(target_BER);
        return -100.0;
    }
    
    /**
     * Expects ns ascending with BER descending at the same indices. Example: ns {10, 20}, BER
     * {1e-2, 1e-4}, target 1e-3 gives 20 − 10/(−0.0099)·(−0.0009) ≈ 19.09. A target above BER[0]
     * returns ns[0]; one below every entry returns the last ns.
     */
    private double BER2nsPPM(double target_BER) {
        if(target_BER > BER[0])
            return ns[0];
        
        // Linear interpolation between the two tabulated points around target_BER
        for(int i = 0, j = 1; i < ns.length - 1; i++, j++) {
            if(BER[j] < target_BER && target_BER <= BER[i]) {
                return ns[j] - (ns[j] - ns[i]) / (BER[j] - BER[i]) * (BER[j] - target_BER);
            }
        }
        return ns[ns.length - 1];
    }
    
    /**
     * Inverts the nb = 0 branch of ns2BER, e.g. a target of 1e-3 gives −ln(0.002) ≈ 6.21.
     */
    private double BER2nsDPSK(double target_BER) {
        return -1.0 * Math.log(2 * target_BER);
    }
    
    private double[] computePPMBER() {
        double[] ber = new double[this.ns.length];
        for(int i = 0; i < ns.length; i++) {
            ber[i] = this.ns2BER(ns[i]);
        }
        return ber;
    }
    
    private double poissonPdf(int k, double mean) {
        return Math.pow(mean, k) / factorial(k) * Math.exp(-1.0 * mean);
    }
    
    private double poissonCdf(int k, double mean) {
        double sum = 0.0;
        for(int i = 0; i <= k; i++) {
            sum += poissonPdf(i, mean);
        }
        return sum;
    }
    
    /**
     * Kept as a double so values up to 99!, needed by the 100-term sum, stay within range.
     */
    private double factorial(int k) {
        if(k == 0)
            return 1.0;
        double product = 1.0;
        for(int i = 2; i <= k; i++) {
            product *= i;
        }
        return product;
    }    
}
