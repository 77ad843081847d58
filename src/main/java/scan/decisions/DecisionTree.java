/*
 * Gathers the decisions of one run into a shared instance. addDecision is called once for each
 * ENUMERATION::DECISION fact, then createDecisionDependencies hangs each decision under its parent
 * and picks the root. reset clears both before another run.
 */
package scan.decisions;

import java.util.ArrayList;
import java.util.List;

import jess.Context;
import jess.Fact;

import scan.elements.Architecture;

/** The decisions of the tradespace, each linked to the decision it depends on; the root has none */
public class DecisionTree {
	private static DecisionTree instance;
	private final List<Decision> decisions = new ArrayList<>();
	private Decision root;
	private Architecture ref_arch;

	private DecisionTree() {}

	public static DecisionTree getInstance() {
		if (instance == null)
			instance = new DecisionTree();
		return instance;
	}

	public void reset() {
		decisions.clear();
		root = null;
	}

	public void initializeRefArch(Architecture ref_arch) { this.ref_arch = ref_arch; }

	/** Creates the Decision subclass that the ENUMERATION::DECISION fact names */
	public void addDecision(Fact f, Context c) throws Exception {
		String cls = f.getSlotValue("class").stringValue(c);
		// The class slot must name a class in scan.decisions with a public constructor taking the
		// Fact; otherwise reflection throws here.
		decisions.add((Decision) Class.forName("scan.decisions." + cls).getConstructor(Fact.class).newInstance(f));
	}

	public void createDecisionDependencies() {
		for (Decision d : decisions) {
			// A parent of null or "nil" marks the root, and if several decisions qualify the last
			// one wins; any other parent must name a decision already added, or getDecision
			// returns null and this line throws.
			if (d.parent == null || d.parent.equals("nil"))
				root = d;
			else
				getDecision(d.parent).getPostDecisions().add(d);
		}
	}

	public Decision getRoot() { return root; }

	public List<Decision> getDecisions() { return decisions; }

	public Decision getDecision(String name) {
		for (Decision d : decisions)
			if (d.getDecisionName().equals(name))
				return d;
		return null;
	}
}
