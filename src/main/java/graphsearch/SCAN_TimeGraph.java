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
import jess.ValueVector;

import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;

import scan.utils.QueryBuilder;

/**
 * 
 * This is a subclass of the jgrapht SimpleDirectedWeightedGraph, but with Jess Fact objects and SCAN_Edge objects as the underlying node and edge types, respectively.
 */
public class SCAN_TimeGraph<V, E> extends SimpleDirectedWeightedGraph<Fact, SCAN_Edge>
{
	private static final long serialVersionUID = 414918881997144147L;
	
	/** List of constellations/domain of graph's vertices */
	private ArrayList<Fact> nodeList;
	
	/** List of edges in graph */
	private ArrayList<Fact> edgeList;
	
	/** List of architectures in graph */
	private ArrayList<Fact> archList;
	
	/** HashMap for the vertices of the graph, keyed off ID */
	private HashMap<String, Fact> nodeMap;
	
	/** HashMap for the edges of the graph, keyed off ID */
	private HashMap<String, Fact> edgeMap;
	
	/** HashMap for the contiguous architectures of the graph */
	private HashMap<String, Fact> archMap;
	
	/** Jess context to facilitate lookup of Slot Values by name */
	private Context context;
	
	/** Jess Rete engine used to run queries */
	private Rete rete;
	
	/** This object helps bridge the Rete, Querying, and Context lookup functionality to call queries */
	private QueryBuilder qb;
	
	/** Query prefix used to look up constellation facts when printing */
	private String constelFactName;
	
	/** Recording the time step here, so we know the unit of time in pretty-printing */
	private double timeStep;
	
	/**
	 * Constructs a SimpleDirectedWeightedGraph for searching an implicit tradespace as a graph.
	 * 
	 * @param myConstels a list of Jess Fact objects on the Nodes
	 * @param myEdges a List of Jess Fact objects on the Edges of the graph
	 * @param myContiguousArcs a List of Jess Fact objects of contiguous architectures recorded in the graph--required for 'explainPath' function
	 * @param jesscon need a Jess Context in order to lookup the attributes of the Jess Facts
	 * @param T the time step
	 */
	public SCAN_TimeGraph(ArrayList<Fact> myConstels, ArrayList<Fact> myEdges, ArrayList<Fact> myContiguousArcs, Context jesscon, double T)
	{
		super(SCAN_Edge.class);
		
		this.nodeList = myConstels;
		this.edgeList = myEdges;
		this.archList = myContiguousArcs;
		this.context = jesscon;
		this.rete = null;
		this.qb = null;
		this.constelFactName = null;
		this.timeStep = T;
		
		// Maps must be built before the graph, because buildGraph resolves each edge's endpoints
		// through nodeMap.
		buildHashMaps();
		buildGraph();
	}
	
	/**
	 * This is a second constructor for the SCAN_TimeGraph class.  It uses the find string arguments to first query the
	 * Rete and sort the results into the argument lists.
	 * 
	 * @param rt
	 * @param nodeFString
	 * @param edgeFString
	 * @param archFString
	 * @param constelPath
	 * @param T
	 */
	@SuppressWarnings("unchecked")
	public SCAN_TimeGraph(Rete rt, String nodeFString, String edgeFString, String archFString, String constelPath, double T)
	{
		super(SCAN_Edge.class);
		
		this.rete = rt;
		this.qb = new QueryBuilder(this.rete);
		this.context = this.rete.getGlobalContext();
		this.nodeList = this.qb.makeQuery(nodeFString);
		this.edgeList = this.qb.makeQuery(edgeFString);
		this.archList = this.qb.makeQuery(archFString);
		
		this.constelFactName = constelPath;
		this.timeStep = T;
		
		// Same order as the first constructor: buildGraph looks up edge endpoints in nodeMap.
		buildHashMaps();
		buildGraph();
	}
	
	/**
	 * Indexes the node, edge and arch facts by their "id" slot. Ids should be unique within each
	 * list, because a later fact with the same id replaces the earlier one in its map.
	 */
	public void buildHashMaps()
	{
		this.nodeMap = new HashMap<String, Fact>(nodeList.size()); //initialize the HashMap with keys of String type, values of Fact type
		this.edgeMap = new HashMap<String, Fact>(edgeList.size());
		this.archMap = new HashMap<String, Fact>(archList.size());
		int i;
		
		// One try covers all three loops, so a failure on any fact stops filling the remaining
		// entries and the maps after it.
		try
		{
			for(i = 0; i < this.nodeList.size(); i++)
			{
				this.nodeMap.put(this.nodeList.get(i).getSlotValue("id").stringValue(this.context), this.nodeList.get(i));
			}
			
			for(i = 0; i < this.edgeList.size(); i++)
			{
				this.edgeMap.put(this.edgeList.get(i).getSlotValue("id").stringValue(this.context), this.edgeList.get(i));
			}
			
			for(i = 0; i < this.archList.size(); i++)
			{
				this.archMap.put(this.archList.get(i).getSlotValue("id").stringValue(this.context), this.archList.get(i));
			}
		}
		catch(Exception e)
		{
			System.out.println("Could not populate hash maps.");
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Build the weighted, directed graph object
	 */
	public void buildGraph()
	{		
		// Every node fact becomes a vertex, even if its id is duplicated in nodeMap.
		for(int i = 0; i < this.nodeList.size(); i++) //for each vertex, do...
		{
			Fact nodefact = this.nodeList.get(i);
			this.addVertex(nodefact);
		}
		
		for(int i = 0; i < this.edgeList.size(); i++)
		{
			Fact edgefact = this.edgeList.get(i);
			// Each edge has its own try, so a bad edge fact skips only that edge and the rest are
			// still added.
			try
			{
				Fact nFrom = this.nodeMap.get(edgefact.getSlotValue("node-from").stringValue(this.context));
				Fact nTo = this.nodeMap.get(edgefact.getSlotValue("node-to").stringValue(this.context));
				SCAN_Edge edgeobj = this.addEdge(nFrom, nTo);
				
				// Dijkstra in findPath minimizes the sum of these "weight" slot values along the
				// path.
				this.setEdgeWeight(edgeobj, edgefact.getSlotValue("weight").numericValue(this.context));
			}
			catch(Exception exc)
			{
				System.out.println("Failed while trying to populate edges.");
				System.out.println(exc.getMessage());
			}
		}
	}
	
	/**
	 * Returns the edge ids of the lowest-weight path in travel order, or null when no path exists.
	 */
	public LinkedList<String> findPath(String startID, String goalID)
	{
		Fact sourceNode = this.nodeMap.get(startID);
		Fact targetNode = this.nodeMap.get(goalID);
		
		DijkstraShortestPath<Fact, SCAN_Edge> mysearch = new DijkstraShortestPath<Fact, SCAN_Edge>(this,
				sourceNode, targetNode);
		
		List<SCAN_Edge> edgePath = mysearch.getPathEdgeList();
		if(edgePath == null)
		{
			System.out.println("Could not find a path from " + startID + " to " + goalID + ".");
			return null;
		}
		//else
		System.out.println("There are " + edgePath.size() + " edges on path from " + startID + " to " + goalID 
				+ ".");
		//return the path
		LinkedList<String> pathStrings = new LinkedList<String>();
		Iterator<SCAN_Edge> iter = edgePath.iterator();
		while(iter.hasNext() == true)
		{
			SCAN_Edge nextEdge = iter.next();
			// The other path methods use these strings as keys into edgeMap, so they must equal
			// the edge facts' "id" values.
			pathStrings.add(nextEdge.toString()); // .toString() renders the ID of each edge
		}
		
		return pathStrings;
	}
	
	public LinkedList<Fact> edgeStringsToEdgeFacts(LinkedList<String> pathEdgeStrings)
	{
		LinkedList<Fact> pathEdgeFacts = new LinkedList<Fact>();
		
		Iterator<String> iter = pathEdgeStrings.iterator();
		while(iter.hasNext() == true)
		{
			String edgeID = iter.next();
			pathEdgeFacts.add(this.edgeMap.get(edgeID));
		}
		
		return pathEdgeFacts;
	}
	
	/**
	 * Turns n edges into n+1 node ids: each edge's "node-from", then the last edge's "node-to".
	 * For example, edges A->B and B->C give A, B, C. An empty list gives an empty result.
	 */
	public LinkedList<String> edgeStringsToNodeStrings(LinkedList<String> pathEdgeStrings)
	{
		LinkedList<String> pathNodeStrings = new LinkedList<String>();
		LinkedList<Fact> pathEdgeFacts = edgeStringsToEdgeFacts(pathEdgeStrings);
		
		Iterator<Fact> iter = pathEdgeFacts.iterator();
		Fact edgeFact = null; //hold any edge fact temporarily from iter
		while(iter.hasNext())
		{
			edgeFact = iter.next();
			try
			{
				String fromFactID = edgeFact.getSlotValue("node-from").stringValue(this.context);
				pathNodeStrings.add(fromFactID);
			}
			catch(Exception e)
			{
				System.out.println("Failed in retrieving node labels from edge facts.");
				System.out.println(e.getMessage());
			}
		}
		//at this point, the variable edgeFact is pointing to the final element of pathEdgeFacts
		if(edgeFact != null)
		{
			try
			{
				String toFinalID = edgeFact.getSlotValue("node-to").stringValue(this.context);
				pathNodeStrings.add(toFinalID);
			}
			catch(JessException e){
				System.out.println(e.getMessage());
			}
		}
		
		return pathNodeStrings;
	}
	
	public LinkedList<Fact> edgeStringsToNodeFacts(LinkedList<String> pathEdgeStrings)
	{
		LinkedList<Fact> pathNodeFacts = new LinkedList<Fact>();
		LinkedList<String> pathNodeStrings = edgeStringsToNodeStrings(pathEdgeStrings);
		
		Iterator<String> iter = pathNodeStrings.iterator();
		while(iter.hasNext() == true)
		{
			String nodeID = iter.next();
			pathNodeFacts.add(this.nodeMap.get(nodeID));
		}
		
		return pathNodeFacts;
	}
	
	/**
	 * Gives one arch per path node, taken from the node's "parent" slot, so it stays index-aligned
	 * with the node list. An id not in archMap adds null at that position.
	 */
	public LinkedList<Fact> edgeStringsToArchFacts(LinkedList<String> pathEdgeStrings)
	{
		LinkedList<Fact> pathArchFacts = new LinkedList<Fact>();
		LinkedList<Fact> pathNodeFacts = edgeStringsToNodeFacts(pathEdgeStrings);
		
		Iterator<Fact> iter = pathNodeFacts.iterator();
		while(iter.hasNext() == true)
		{
			Fact nodefact = iter.next();
			try
			{
				String archID = nodefact.getSlotValue("parent").stringValue(this.context);
				pathArchFacts.add(this.archMap.get(archID));
			}
			catch(JessException e)
			{
				System.out.println(e.getMessage());
				System.out.println("Failed while trying to enumerate arch facts on path.");
			}
		}
		return pathArchFacts;
	}
	
	public LinkedList<String> edgeStringsToArchStrings(LinkedList<String> pathEdgeStrings)
	{
		LinkedList<String> pathArchStrings = new LinkedList<String>();
		LinkedList<Fact> pathArchFacts = edgeStringsToArchFacts(pathEdgeStrings);
		
		Iterator<Fact> iter = pathArchFacts.iterator();
		Fact archFact = null;
		while(iter.hasNext())
		{
			archFact = iter.next();
			try
			{
				String factID = archFact.getSlotValue("id").stringValue(this.context);
				pathArchStrings.add(factID);
			}
			catch(Exception e)
			{
				System.out.println("Failed in retrieving arch labels from arch facts.");
				System.out.println(e.getMessage());
			}
		}
		
		return pathArchStrings;
	}
	
	/**
	 * Relies on index alignment: node i and arch i belong to stop i, and edge i-1 leads into stop
	 * i. With an empty path, get(0) throws and only the catch message prints.
	 */
	public void explainPath(LinkedList<String> pathEdgeStrings, boolean expanded)
	{
		LinkedList<Fact> pathNodeFacts = edgeStringsToNodeFacts(pathEdgeStrings);
		LinkedList<Fact> pathArchFacts = edgeStringsToArchFacts(pathEdgeStrings);
		LinkedList<Fact> pathEdgeFacts = edgeStringsToEdgeFacts(pathEdgeStrings);
		
		System.out.println("Summary of Tradespace Exploration Path\n");
		System.out.println("Time step: " + this.timeStep + " years.\n");
		try
		{
			System.out.println("STARTING ARCHITECTURE");
			
			Fact af = pathArchFacts.get(0);
			Fact nf = pathNodeFacts.get(0);
			String archName = af.getSlotValue("id").stringValue(this.context);
			System.out.println("Arch ID: " + archName);
			
			// Constellation details are only printed when requested
			if(expanded)
			{
				ValueVector v = af.getSlotValue("constellations").listValue(this.context); //the vector of constellation identifiers
				ValueVector ageV = nf.getSlotValue("steps-remaining").listValue(this.context); //age vector of steps-remaining for constels
				
				printConstelList(v, ageV);
			}
			
			// k nodes mean k-1 edge hops, so the loop starts at 1 and reads the edge at i-1.
			int k = pathNodeFacts.size();
			for(int i = 1; i < k; i++)
			{
				Fact ef = pathEdgeFacts.get(i-1);
				af = pathArchFacts.get(i);
				nf = pathNodeFacts.get(i);
				
				System.out.println("\nEDGE HOP " + i);
				System.out.println("- Weight: " + ef.getSlotValue("weight").numericValue(this.context));
				System.out.println("- Constellations Deleted: " + ef.getSlotValue("deleted-const").toString());
				System.out.println("- Constellations Added: " + ef.getSlotValue("added-const").toString());
				System.out.println("- Edge-ID" + ef.getSlotValue("id").stringValue(this.context) + "\n");
				
				String archLabel; //this is a conditional thing about whether to print an intermediate stop or the final arch
				// True only on the last node of the path.
				if(k - i == 1)
				{
					archLabel = "\nFINAL ARCHITECTURE";
				}
				else
				{
					archLabel = "\n" + "INTERMEDIATE ARCHITECTURE " + i;
				}
				
				System.out.println(archLabel);
				archName = af.getSlotValue("id").stringValue(this.context);
				System.out.println("Arch ID: " + archName); //print this name whether final stop or not
				
				if(expanded)
				{
					ValueVector v = af.getSlotValue("constellations").listValue(this.context);
					ValueVector ageV = nf.getSlotValue("steps-remaining").listValue(this.context);
					printConstelList(v, ageV);
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("Could not print detailed path.");
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * yearsRemaining is already converted to years by the caller.
	 */
	public void printConstel(Fact cf, double yearsRemaining)
	{
		try
		{
			System.out.println("\t- Years remaining: " + yearsRemaining);
			System.out.println("\t- ID: " + cf.getSlotValue("id").stringValue(this.context));
			System.out.println("\t- Payload: " + cf.getSlotValue("payload").listValue(this.context).toString());
			System.out.println("\t- Sats/plane: " + cf.getSlotValue("num-sats-per-plane").numericValue(this.context));
			System.out.println("\t- Num planes: " + cf.getSlotValue("num-planes").numericValue(this.context));
			System.out.println("\t- Orbit: " + cf.getSlotValue("orbit").stringValue(this.context));
			System.out.println("\t- Contract Modality: " + cf.getSlotValue("contract-modality").stringValue(this.context));
			System.out.println("\t- ISL Payload: " + cf.getSlotValue("isl-payload").stringValue(this.context));
			System.out.println("\t- Lifetime: " + cf.getSlotValue("lifetime").numericValue(this.context));
		}
		catch(Exception e)
		{
			System.out.println("Could not print constellation.");
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * ageList must be parallel to constelList: entry i holds the steps remaining for constellation
	 * i.
	 */
	public void printConstelList(ValueVector constelList, ValueVector ageList)
	{
		for(int i = 0; i < constelList.size(); i++)
		{
			try
			{
				// Takes the first fact matching this query. An empty result throws inside this
				// iteration's try, so the remaining constellations still print.
				Fact cf = this.qb.makeQuery(this.constelFactName + " (id " + constelList.get(i).stringValue(this.context) + ")").get(0);
				double stepsRemaining = ageList.get(i).numericValue(this.context);
				int labelNum = i + 1;
				System.out.println("Constellation " + labelNum);
				// Converts steps to years using the time step, which explainPath labels as years.
				// For example, 4 steps at 0.25 gives 1.0.
				printConstel(cf, stepsRemaining * this.timeStep);
			}
			catch(Exception e)
			{
				System.out.println("Could not find constellation when trying to print details.");
				System.out.println(e.getMessage());
			}
		}
		System.out.println(); //padding to make printout more legible
	}
}
