/*
 * Gives graph edges between Jess facts a readable label: the id slots of the two endpoint facts
 * joined by an arrow, such as a1->a3. If a lookup fails, it prints a message and yields null.
 */
package graphsearch;

import jess.Fact;

import org.jgrapht.graph.DefaultWeightedEdge;

//A class to override the toString method for CLIPS edges
public class SCAN_Edge extends DefaultWeightedEdge {

	private static final long serialVersionUID = -359784801120135723L;

	public String toString() {
		try {
			return ((Fact) this.getSource()).getSlotValue("id").toString()
					+ "->" + ((Fact) this.getTarget()).getSlotValue("id").toString();
		} catch (Exception e) {
			System.out.println("Could not find id of fact when trying to turn edge into string.");
			System.out.println(e.getMessage());
			return null;
		}
	}

}
