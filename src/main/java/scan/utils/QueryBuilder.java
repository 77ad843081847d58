package scan.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jess.Fact;
import jess.JessException;
import jess.Rete;
import jess.Token;
import jess.ValueVector;

import scan.elements.Element;

/** Runs a Jess pattern, such as "MANIFEST::ARCHITECTURE (id ?id&~nil)", as a query of the engine */
public class QueryBuilder {
	private final Rete r;

	public QueryBuilder(Rete r) { this.r = r; }

	/** The facts that match the pattern */
	public ArrayList<Fact> makeQuery(String pattern) {
		ArrayList<Fact> facts = new ArrayList<>();
		try {
			r.eval("(defquery MAIN::scan-query (" + pattern + "))");
			Iterator<Token> it = r.runQuery("MAIN::scan-query", new ValueVector());
			while (it.hasNext())
				facts.add(it.next().fact(0));
		} catch (JessException e) {
			throw new IllegalStateException("Query " + pattern + " failed: " + e.getMessage(), e);
		}
		return facts;
	}

	/** The facts that match the pattern, as Elements */
	public List<Element> query(String pattern) throws Exception {
		List<Element> elements = new ArrayList<>();
		for (Fact f : makeQuery(pattern))
			elements.add(new Element(f));
		return elements;
	}
}
