/*
 * Holds one modulation and coding scheme: its names, bit error rate table, number of levels and
 * coding efficiency, all set by the constructor and each replaceable through its own setter.
 */
package scan.modulations;

/** A modulation and coding scheme with its bit error rate table */
public class Modulation {
    protected String modName;
    protected String codName;
    protected double[] BER;
    protected int levels;
    protected double codingEff;

    public Modulation(String modName, String codName, double[] BER, int levels, double codingEff) {
        this.modName = modName;
        this.codName = codName;
        // The caller's array is kept as given, so the caller's later changes to it show here.
        this.BER = BER;
        this.levels = levels;
        this.codingEff = codingEff;
    }

    public void setModName(String modName) { this.modName = modName; }

    public void setCodName(String codName) { this.codName = codName; }

    public void setBER(double[] BER) { this.BER = BER; }

    public void setLevels(int levels) { this.levels = levels; }

    public void setCodingEff(double codingEff) { this.codingEff = codingEff; }
}
