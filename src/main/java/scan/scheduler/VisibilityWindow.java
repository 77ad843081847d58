/*
 * Records one time window between two nodes, holding each node's attributes, a band, and
 * multiband, overlapping and MA flags. The window runs from tStart to tEnd, and every constructor
 * except the empty one stores its length in duration. Only the copy constructor carries band and
 * node2_pay.
 */
package scan.scheduler;

public class VisibilityWindow {

	int id;
	String node1;
	String node1_pos;
	String node1_cons;
	String node1_type;
	String node1_ant;
	String node2;
	String node2_pos;
	String node2_cons;
	String node2_type;
	String node2_ant;
	int node2_beam;
	String node2_pay;
	String band;
	double tStart;
	double tEnd;
	/**
	 * Set once at construction as tEnd - tStart; for example, 120.0 to 185.5 gives 65.5. Changing
	 * tStart or tEnd afterwards does not update it.
	 */
	double duration;	
	boolean isMultiband;
	boolean isOverlapping;
	boolean isMA;
	
	
	public VisibilityWindow(int id, String s1, String s1_pos, String s1_cons, String s1_type, String s1_ant, String s2, String s2_pos, String s2_cons, String s2_type, String s2_ant, int s2_beam, double tStart, double tEnd,  boolean isMultiband, boolean isOverlapping, boolean isMA){

		this.id = id;
		this.node1 = s1;
		this.node1_pos = s1_pos;
		this.node1_cons = s1_cons;
		this.node1_type = s1_type;
		this.node1_ant = s1_ant;
		this.node2 = s2;
		this.node2_pos = s2_pos;
		this.node2_cons = s2_cons;
		this.node2_type = s2_type;
		this.node2_ant = s2_ant;
		this.node2_beam = s2_beam;
		this.tStart = tStart;
		this.tEnd = tEnd;
		this.duration = tEnd - tStart;
		this.isMultiband = isMultiband;
		this.isOverlapping = isOverlapping;
		this.isMA = isMA;
	}

	/**
	 * Leaves every field at its default, so duration stays 0.0 unless it is set directly.
	 */
	public VisibilityWindow() {
		
	}
	
	/**
	 * Fills only node1, the two types, node2's cons, beam and antenna, and the times, so id stays
	 * 0 and every flag stays false.
	 */
	public VisibilityWindow(String s1, String s1_type, String s2_type, String s2_cons, int s2_beam , String s2_ant, double tStart, double tEnd) {
		this.node1 = s1;

		this.node1_type = s1_type;
		
		this.node2_type = s2_type;
		this.node2_cons = s2_cons;

		this.node2_beam = s2_beam;
		
		this.node2_ant = s2_ant;
		
		this.tStart = tStart;
		this.tEnd = tEnd;
		
		this.duration = tEnd - tStart;
	}

	public VisibilityWindow(int id, double start, double end, boolean multiband, boolean overlaps, String node2, boolean isMA) {
		this.id = id;
		this.tStart = start;
		this.tEnd = end;
		this.duration = end - start;
		this.isMultiband = multiband;
		this.isOverlapping = overlaps;
		this.node2 = node2;
		this.isMA = isMA;
	}
	
	/**
	 * Copies field by field and keeps the source's stored duration instead of recomputing it from
	 * the times.
	 */
	public VisibilityWindow(VisibilityWindow vw){
		this.id = vw.id;
		this.node1 = vw.node1;
		this.node1_pos = vw.node1_pos;
		this.node1_cons = vw.node1_cons;
		this.node1_type = vw.node1_type;
		this.node1_ant = vw.node1_ant;
		this.node2 = vw.node2;
		this.node2_pos = vw.node2_pos;
		this.node2_type = vw.node2_type;
		this.node2_cons = vw.node2_cons;
		this.node2_ant = vw.node2_ant;
		this.node2_beam = vw.node2_beam;
		this.node2_pay = vw.node2_pay;
		this.tStart = vw.tStart;
		this.tEnd = vw.tEnd;
		this.duration = vw.duration;
		this.band = vw.band;
		this.isMultiband = vw.isMultiband;
		this.isOverlapping = vw.isOverlapping;
		this.isMA = vw.isMA;
	}
}
