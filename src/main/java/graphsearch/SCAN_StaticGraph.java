/*
 * Builds a directed weighted graph from architecture facts and edge facts, then answers
 * shortest-path and K-shortest-path queries over it. The architecture facts are the vertices.
 * Either constructor fills the two fact lists and indexes the facts by their id slot into two
 * maps. Only after that does it add the vertices and weighted edges, because edge endpoints are
 * resolved through the architecture map. Path results come back as edge label strings. The helper
 * methods map those strings back to facts through the maps, so they can list architectures,
 * average their benefit slots or print a step-by-step summary.
 */
package graphsearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jess.Context;
import jess.Fact;
import jess.JessException;
import jess.Rete;

import org.jgrapht.GraphPath;
import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.alg.KShortestPaths;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;

import scan.utils.QueryBuilder;

//Class to hold architecture + edges for algorithms that don't need to expand the graph
public class SCAN_StaticGraph<V, E> extends
		SimpleDirectedWeightedGraph<Fact, SCAN_Edge> {

	private static final long serialVersionUID = 3282415887287864931L;

	private ArrayList<Fact> archList, edgeList;
	private HashMap<String, Fact> archMap, edgeMap;
	private Context c;
	private Rete r;
	/**
	 * qb, r and constelFactName are set only by the Rete constructor. The list constructor leaves
	 * them null, so printing constellation data in explainPath needs the Rete constructor.
	 */
	@SuppressWarnings("rawtypes")
	private QueryBuilder qb;
	private String constelFactName;

	/**
	 * Uses caller-supplied fact lists and reads slot values through the given context.
	 */
	public SCAN_StaticGraph(ArrayList<Fact> archs, ArrayList<Fact> edges,
			Context ctx) {
		// Build Graph Object
		super(SCAN_Edge.class);
		// Assemble data from arguments
		archList = archs;
		edgeList = edges;
		c = ctx;
		r = null;
		qb = null;
		constelFactName = null;
		// Build the graph
		buildHashMaps();
		buildGraph();
	}
	
	/**
	 * Pulls architecture and edge facts from the engine with the two query strings. It keeps
	 * constelFact as the template name that explainPath later uses to look up constellation facts.
	 */
	public SCAN_StaticGraph(Rete r, String archFind, String edgeFind, String constelFact) {
		super(SCAN_Edge.class);
		this.r = r;
		qb = new QueryBuilder(r);
		c = r.getGlobalContext();
		archList = qb.makeQuery(archFind);
		edgeList = qb.makeQuery(edgeFind);
		constelFactName = constelFact;
		buildHashMaps();
		buildGraph();
	}

	/**
	 * Both maps are keyed by the string value of each fact's id slot. If two facts share an id,
	 * the later one replaces the earlier one in the map.
	 */
	public void buildHashMaps() {
		// Populate HashMaps
		archMap = new HashMap<String, Fact>(archList.size());
		edgeMap = new HashMap<String, Fact>(edgeList.size());
		// One exception, such as a fact lacking an id slot, stops filling both maps at that point.
		// Entries already put stay in the maps.
		try {
			for (int i = 0; i < archList.size(); i++) {
				archMap.put(archList.get(i).getSlotValue("id").stringValue(c),
						archList.get(i));
			}
			for (int j = 0; j < edgeList.size(); j++) {
				edgeMap.put(edgeList.get(j).getSlotValue("id").stringValue(c),
						edgeList.get(j));
			}
		} catch (Exception e) {
			System.out.println("Could not populate hash maps.");
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Must run after buildHashMaps, because each edge's arch-from and arch-to labels are resolved
	 * through archMap.
	 */
	public void buildGraph() {
		// Populate Graph
		// Collect Vertices
		Fact archfact;
		for (int i = 0; i < archList.size(); i++) {
			archfact = archList.get(i);
			this.addVertex(archfact);
		}
		// Collect Edges
		Fact edgefact, aFrom, aTo;
		SCAN_Edge edgeobj;
		for (int i = 0; i < edgeList.size(); i++) {
			edgefact = edgeList.get(i);
			// A failure on one edge is printed and the loop moves on. That edge is left out and
			// the remaining edges are still added.
			try {
				aFrom = archMap.get(edgefact.getSlotValue("arch-from")
						.stringValue(c));
				aTo = archMap.get(edgefact.getSlotValue("arch-to")
						.stringValue(c));
				edgeobj = this.addEdge(aFrom, aTo);
				// The numeric weight slot becomes the edge weight that both path searches
				// minimise.
				this.setEdgeWeight(edgeobj, edgefact.getSlotValue("weight")
						.numericValue(c));
			} catch (Exception exc) {
				System.out.println("Failed while trying to populate edges.");
				System.out.println(exc.getMessage());
			}
		}
	}

	/**
	 * Looks up both endpoints by id label and runs Dijkstra over the edge weights. It returns null
	 * when no path exists; otherwise it returns one edge label per edge, in path order.
	 */
	public LinkedList<String> findPath(String labelStart, String labelTarget) {
		Fact startArch = archMap.get(labelStart);
		Fact targetArch = archMap.get(labelTarget);
		DijkstraShortestPath<Fact, SCAN_Edge> mysearch = new DijkstraShortestPath<Fact, SCAN_Edge>(
				this, startArch, targetArch);
		List<SCAN_Edge> edgePath = mysearch.getPathEdgeList();
		if (edgePath == null) {
			System.out.println("Could not find a path from " + labelStart
					+ " to " + labelTarget + ".");
			return null;
		}
		System.out.println("There are " + edgePath.size()
				+ " edges on path from " + labelStart + " to " + labelTarget
				+ ".");
		LinkedList<String> pathStrings = new LinkedList<String>();
		Iterator<SCAN_Edge> iter = edgePath.iterator();
		SCAN_Edge nextEdge;
		while (iter.hasNext()) {
			nextEdge = iter.next();
			pathStrings.add(nextEdge.toString());
		}
		return pathStrings;
	}
	
	/**
	 * Returns up to K lowest-weight paths from start to target, as computed by KShortestPaths.
	 */
	public List<GraphPath<Fact, SCAN_Edge>> findKPaths(
			String labelStart, String labelTarget, int K) {
		Fact startArch = archMap.get(labelStart);
		Fact targetArch = archMap.get(labelTarget);
		KShortestPaths<Fact, SCAN_Edge> mysearch = new KShortestPaths<Fact, SCAN_Edge>(
				this, startArch, K);
		return mysearch.getPaths(targetArch);
	}
	
	/**
	 * Each entry is the total weight of the path at the same index in kPaths.
	 */
	public double[] getKPathsWeight(List<GraphPath<Fact, SCAN_Edge>> kPaths) {
		double[] pathWeights = new double[kPaths.size()];
		for (int i = 0; i < kPaths.size(); i++) {
			pathWeights[i] = kPaths.get(i).getWeight();
		}
		return pathWeights;
	}
	
	public LinkedList<LinkedList<String>> getKPathsLabels(
			List<GraphPath<Fact, SCAN_Edge>> kPaths) {
		LinkedList<LinkedList<String>> myPaths = new LinkedList<LinkedList<String>>();
		Iterator<GraphPath<Fact, SCAN_Edge>> pathIter = kPaths.iterator();
		while (pathIter.hasNext()) {
			GraphPath<Fact, SCAN_Edge> currentPath = pathIter.next();
			List<SCAN_Edge> currentEdges = currentPath.getEdgeList();
			LinkedList<String> pathStrings = new LinkedList<String>();
			// A path with no edge list gets a null entry rather than being dropped, so indices
			// stay aligned with kPaths. averagePathBenefit turns that null into 0.0.
			if (currentEdges != null) {
				Iterator<SCAN_Edge> edgeIter = currentEdges.iterator();
				SCAN_Edge nextEdge;
				while (edgeIter.hasNext()) {
					nextEdge = edgeIter.next();
					pathStrings.add(nextEdge.toString());
				}
			} else {
				pathStrings = null;
			}
			myPaths.add(pathStrings);
		}
		return myPaths;
	}
	
	public double[] getKPathsAverageBenefit(
			List<GraphPath<Fact, SCAN_Edge>> kPaths) {
		// Helper method	
		double[] avgBenefits = new double[kPaths.size()];
		LinkedList<LinkedList<String>> pathLabels = getKPathsLabels(kPaths);
		for (int i = 0; i < pathLabels.size(); i++) {
			avgBenefits[i] = averagePathBenefit(pathLabels.get(i));
		}
		return avgBenefits;
	}
	

	/**
	 * Turns an n-edge path into n+1 architecture labels: the arch-from of each edge, then the
	 * arch-to of the last edge. For edge facts going from a1 to a3 and from a3 to a6, the result
	 * is a1, a3, a6.
	 */
	public LinkedList<String> edgeStringsToArchStrings(
			LinkedList<String> pathEdgeStrings) {
		// This is a helper method
		LinkedList<String> pathArchStrings = new LinkedList<String>();
		LinkedList<Fact> pathEdgeFacts = edgeStringsToEdgeFacts(pathEdgeStrings);
		Iterator<Fact> iter = pathEdgeFacts.iterator();
		Fact e = null;
		String s;
		while (iter.hasNext()) {
			e = iter.next();
			try {
				s = e.getSlotValue("arch-from").stringValue(c);
				pathArchStrings.add(s);
			} catch (Exception exc) {
				System.out
						.println("Failed in retrieving arch labels from edge facts.");
				System.out.println(exc.getMessage());
			}
		}
		// After the loop, e still holds the last edge fact, and its arch-to closes the path.
		try {
			s = e.getSlotValue("arch-to").stringValue(c);
			pathArchStrings.add(s);
		} catch (JessException jex) {
			System.out.println(jex.getMessage());
		}
		return pathArchStrings;
	}

	/**
	 * Each architecture label from edgeStringsToArchStrings is resolved to its fact through
	 * archMap, keeping path order.
	 */
	public LinkedList<Fact> edgeStringsToArchFacts(
			LinkedList<String> pathEdgeStrings) {
		LinkedList<Fact> pathArchFacts = new LinkedList<Fact>();
		LinkedList<String> pathArchStrings = edgeStringsToArchStrings(pathEdgeStrings);
		String archID;
		Iterator<String> iter = pathArchStrings.iterator();
		while (iter.hasNext()) {
			archID = iter.next();
			pathArchFacts.add(archMap.get(archID));
		}
		return pathArchFacts;
	}

	/**
	 * Each label is looked up in edgeMap, which is keyed by the edge fact id. HashMap.get gives
	 * null for a label not in the map, and that null is kept in the list.
	 */
	public LinkedList<Fact> edgeStringsToEdgeFacts(
			LinkedList<String> pathEdgeStrings) {
		LinkedList<Fact> pathEdgeFacts = new LinkedList<Fact>();
		Iterator<String> iter = pathEdgeStrings.iterator();
		String edgeID;
		while (iter.hasNext()) {
			edgeID = iter.next();
			pathEdgeFacts.add(edgeMap.get(edgeID));
		}
		return pathEdgeFacts;

	}

	public void explainPath(LinkedList<String> pathEdgeStrings, boolean constellationData) {
		LinkedList<Fact> pathEdgeFacts = edgeStringsToEdgeFacts(pathEdgeStrings);
		System.out.println("Summary of Tradespace Exploration Path\n");
		try {
			System.out.println("Starting Architecture");
			System.out.println("Arch Label: "
					+ pathEdgeFacts.getFirst().getSlotValue("arch-from")
							.stringValue(c) + "\n");
			Fact ef;
			// k - i reaches 0 only on the last edge. With three edges, the headings are
			// Intermediate-1, Intermediate-2, then Final Architecture.
			int k = pathEdgeFacts.size();
			int i = 1;
			Iterator<Fact> iter = pathEdgeFacts.iterator();
			while (iter.hasNext()) {
				ef = iter.next();
				if ((k - i) == 0) {
					System.out.println("Final Architecture");
				} else {
					System.out.println("Intermediate-" + i);
				}
				System.out.println("Arch Label: "
						+ ef.getSlotValue("arch-to").stringValue(c));
				System.out.println("Edge Cost: "
						+ ef.getSlotValue("weight").numericValue(c));
				String constelAdded;
				// Only the first element of added-const is shown. An empty string there means no
				// constellation was added, and it is printed as None.
				constelAdded = ef.getSlotValue("added-const").listValue(c).get(0).stringValue(c);
				if (constelAdded.isEmpty()) {
					constelAdded = "None";
				}
				System.out.println("New Constellation: " + constelAdded);
				if (constellationData) {
					if (!(constelAdded.equals("None"))) {
						// Finds the constellation fact by querying constelFactName with an id test
						// on the added label, and takes the first match.
						Fact cf =  qb.makeQuery(constelFactName + " (id " + constelAdded + ")").get(0);
						System.out.println(" - Non-recurring cost:  " + ef.getSlotValue("weight").numericValue(c));
						System.out.println(" - Sats/plane: " + cf.getSlotValue("num-sats-per-plane").numericValue(c));
						System.out.println(" - Num planes: " + cf.getSlotValue("num-planes").numericValue(c));
						System.out.println(" - Orbit: " + cf.getSlotValue("orbit").stringValue(c));
						System.out.println(" - Payload: " + cf.getSlotValue("payload").listValue(c).toString());
						System.out.println(" - ISL Payload: " + cf.getSlotValue("isl-payload").stringValue(c));
						System.out.println(" - Lifetime: " + cf.getSlotValue("lifetime").numericValue(c));
					}
				}
				String constelsDeleted;
				// The whole deleted-const list is printed as its text form.
				constelsDeleted = ef.getSlotValue("deleted-const").listValue(c).toString();
				if (constelsDeleted.isEmpty()) {
					constelsDeleted = "None";
				}
				System.out.println("Removed Constellation(s): " + constelsDeleted);
				System.out.println("Edge-ID: " + ef.getSlotValue("id").stringValue(c) + "\n");
				i++;
			}
		} catch (Exception exc) {
			System.out.println("Could not print detailed path.");
			System.out.println(exc.getMessage());
		}
	}

	/**
	 * Sums the benefit slot over the path's architectures and divides by their count. A null label
	 * list gives 0.0. Benefits of 4, 6 and 8 over three architectures give 6.0.
	 */
	public double averagePathBenefit(LinkedList<String> edgeLabels) {
		if (edgeLabels == null) {
			return 0.0;
		} else {
			double sumBenefit = 0.0;
			LinkedList<Fact> archFacts = edgeStringsToArchFacts(edgeLabels);
			Iterator<Fact> iter = archFacts.iterator();
			Fact af;
			while (iter.hasNext()) {
				af = iter.next();
				try {
					sumBenefit += af.getSlotValue("benefit").numericValue(c);
				} catch (JessException exc) {
					System.out
							.println("Failed to calculate the average path benefit.");
				}
			}
			return sumBenefit / archFacts.size();
		}
	}
}
