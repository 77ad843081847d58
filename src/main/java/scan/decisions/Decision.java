package scan.decisions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jess.Fact;

import scan.elements.Architecture;
import scan.elements.Variable;

/**
 * A node of the decision tree: the decision named by an ENUMERATION::DECISION fact, with the
 * decisions that depend on it (post decisions).
 */
public abstract class Decision implements Comparable<Decision> {
	protected String name;
	protected Random rnd = new Random();
	final String parent;
	private final List<Decision> post_decisions = new ArrayList<>();

	public Decision(Fact f) throws Exception {
		name = f.getSlotValue("name").stringValue(null);
		parent = f.getSlotValue("parent").stringValue(null);
	}

	public String getDecisionName() { return name; }

	public List<Decision> getPostDecisions() { return post_decisions; }

	/** Attaches this decision to the reference architecture's variable of its name, then its post decisions */
	public void recursiveInitialize(Architecture ref_arch) throws Exception {
		ref_arch.getVarMap().put(name, new Variable(name, this, ref_arch.getVariable(name)));
		initializeValues(ref_arch);
		for (Decision d : post_decisions)
			d.recursiveInitialize(ref_arch);
	}

	public void mutateValue(Architecture arch) throws Exception { mutateDecisionValue(arch); }

	public void recursiveRepair(Architecture arch) throws Exception {
		repairDecisionValue(arch);
		for (Decision d : post_decisions)
			d.recursiveRepair(arch);
	}

	/** Crosses this decision over, then its post decisions; each child starts from an empty value */
	public void crossoverArchitectures(Architecture father, Architecture mother, List<Architecture> children) throws Exception {
		for (Architecture c : children)
			getEmptyValue(c);
		crossover(father, mother, children);
		for (Decision d : post_decisions)
			d.crossoverArchitectures(father, mother, children);
	}

	public void getEmptyValue(Architecture arch) throws Exception { arch.setVariable(name, new ArrayList<>()); }

	@Override
	public int compareTo(Decision other) { return name.compareTo(other.name); }

	public abstract void initializeValues(Architecture ref_arch) throws Exception;

	public abstract void getRandomValue(Architecture arch) throws Exception;

	protected abstract void mutateDecisionValue(Architecture arch) throws Exception;

	protected abstract void repairDecisionValue(Architecture arch) throws Exception;

	protected abstract void crossover(Architecture father, Architecture mother, List<Architecture> children) throws Exception;

	protected abstract List<DecisionOption> listDecisionOptions(Architecture arch) throws Exception;

	public abstract void distance(Architecture arch, DecisionOption option) throws Exception;

	public abstract boolean checkConsistency(Architecture arch) throws Exception;
}
