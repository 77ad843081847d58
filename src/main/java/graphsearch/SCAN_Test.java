/*
 * Loads test templates and facts into a Jess engine and builds the static graph from the
 * architecture and edge facts. It then prints the shortest path from a1 to a6 as edge labels, as
 * architecture labels and as a summary.
 */
package graphsearch;

import java.util.ArrayList;
import java.util.LinkedList;

import jess.Context;
import jess.Fact;
import jess.Rete;

import scan.utils.QueryBuilder;

//Test code for graph search/performance functions.
public class SCAN_Test {
	public static void main(String[] args) {
		Rete r = new Rete();
		QueryBuilder qb = new QueryBuilder(r);
		Context c = r.getGlobalContext();
		String jesspath = "scan/GraphTest";
		// Load templates and facts from .clp files
		try {
			r.batch(jesspath + "//templates.clp");
			r.batch(jesspath + "//facts.clp");
			// reset puts the loaded facts into working memory before querying. A load failure is
			// only printed, so the queries below still run.
			r.reset();
		} catch (Exception e) {
			System.out.println("Could not load .clp files.");
		}
		ArrayList<Fact> archList = qb.makeQuery("TEST-TSX::ARCHITECTURE");
		ArrayList<Fact> edgeList = qb.makeQuery("TEST-TSX::EDGE");
		SCAN_StaticGraph<Fact, SCAN_Edge> mygraph = new SCAN_StaticGraph<Fact, SCAN_Edge>(
				archList, edgeList, c);
		LinkedList<String> pathEdgeID = mygraph.findPath("a1", "a6");
		System.out.println("Edge ids: " + pathEdgeID);
		LinkedList<String> pathArchID = mygraph
				.edgeStringsToArchStrings(pathEdgeID);
		System.out.println("Arch ids: " + pathArchID);
		mygraph.explainPath(pathEdgeID,false);
	}
}
