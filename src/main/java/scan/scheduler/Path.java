package scan.scheduler;

/**
 * The Path class is a representation of a 'path' fact. It is used to process the paths
 * after the PATHS knowledge base is executed, and filter out inactive paths depending on the STK
 * scenario execution scheme.
 */
public class Path {

    public String node1;
    public String node1_cons;
    public String node2;
    public String node2_cons;
    public boolean isl;
    public double tStart;
    public double tEnd;

    public Path() {
    }


    /**
     * This constructor leaves node2_cons null.
     */
    public Path(String node1, String node1_cons, String node2, boolean isl, double tStart, double tEnd) {
        this.node1 = node1;
        this.node1_cons = node1_cons;
        this.node2 = node2;
        this.isl = isl;
        this.tStart = tStart;
        this.tEnd = tEnd;
    }

    /**
     * Copies every field, including node2_cons, which the six-argument constructor does not set.
     */
    public Path(Path p) {
        this.node1 = p.node1;
        this.node1_cons = p.node1_cons;
        this.node2 = p.node2;
        this.node2_cons = p.node2_cons;
        this.isl = p.isl;
        this.tStart = p.tStart;
        this.tEnd = p.tEnd;
    }


}
