package scan.elements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import jess.Fact;

import scan.ArchTradespaceExplorer;
import scan.decisions.Decision;
import scan.decisions.DecisionOption;
import scan.decisions.DecisionTree;
import scan.utils.BitString;
import scan.utils.NumArray;

/**
 * This class extends the Element class to represent an Architecture in the Modal Manifest.
 */
public class Architecture extends Element implements Serializable, Comparable<Architecture>
{
	private static final long serialVersionUID = 6397404405658238140L;

	private Random rnd			 = new Random();
	/**
	 * Shared template for new architectures. The no-argument, copy and id constructors read its
	 * var map, so setRefArchitecture must run before any of them.
	 */
	private static Architecture ref_arch = null;
	private double crowding_distance	 = 1000;

	/**
	 * Constructor that copies the variables of the reference architecture
	 */
	public Architecture() {

		// Copies the template's map, so later puts here leave the template's map unchanged. The
		// Variable objects stay shared until setVariable replaces them.
		super(new HashMap<String, Variable>(ref_arch.getVarMap()), "MANIFEST", "ARCHITECTURE");
	}

	/**
	 * Constructor that creates the architecture from a jess Fact
	 * @param fact (populated with architecture decision variables
	 * @throws Exception
	 */
	public Architecture(Fact fact) throws Exception {

		super(fact);
	}

	/**
	 * Constructor that creates the architecture from a var map
	 * @param var_map
	 */
	public Architecture(HashMap<String, Variable> var_map) {

		super(var_map, "MANIFEST", "ARCHITECTURE");
	}

	/**
	 * "Copy" initializer
	 * @param arch
	 * @throws Exception
	 */
	public Architecture(Architecture arch) throws Exception {

		// Starts from the template, then takes only the decision variables from arch. Non-decision
		// slots such as results keep their template values.
		super(new HashMap<String, Variable>(ref_arch.getVarMap()), "MANIFEST", "ARCHITECTURE");
		for( String key : arch.var_map.keySet() ) {
			if( arch.var_map.get(key).getDecision() != null ) {
				// Every decision key in arch must exist in the template; setVariable throws on a
				// key it does not hold.
				setVariable(key, arch.getVariable(key));
			}
		}
	}

	/**
	 * Constructor that sets the id num in the ref template variables
	 * @param id
	 * @throws Exception
	 */
	public Architecture(int id) throws Exception {

		this();
		setVariable("id", "sm" + id);
		crowding_distance = 1000;
	}

	public static void setRefArchitecture(Fact fact) throws Exception
	{
		// Loaded from an empty map, so every slot of the fact is taken, with no decision attached.
		// The decision tree attaches decisions afterwards.
		ref_arch = new Architecture(fact);			// Creating "blank" ref arch using decision nodes in the manifest
		DecisionTree.getInstance().initializeRefArch(ref_arch);																// Register ref arch with decision tree nodes
	}

	/**
	 * Getter method for the reference Architecture
	 *
	 * @return - The reference architecture
	 */
	public static Architecture getRefArchitecture() { return ref_arch; }

	/**
	 * Used to clear an Architecture (i.e. clear all of its variables).
	 */
	public void clearArch() {

		clear();
		// Also drops the random source, so a cleared architecture must not call mutate or
		// setRandomEmptyOrbits.
		rnd = null;
	}

	/**
	 * Getter method for an architecture's crowding distance metric.  The crowding distance is set to a high value by default.
	 *
	 * @return - Returns the crowding distance metric for this architecture
	 */
	public double getCrowdingDistance() { return crowding_distance; }

	/**
	 * Setter method for an architecture's crowding distance metric.
	 *
	 * @param crowding_distance - The value of the crowding distance metric
	 */
	public void setCrowdingDistance(double crowding_distance) { this.crowding_distance = crowding_distance; }

	/**
	 * Get benefit
	 */
	public double getBenefit() {
		// The slot must hold a Double; a nil or other-typed value makes the cast throw.
		return (double) getVariable("benefit");
	}

	/**
	 * Get cost
	 */
	public double getCost() {
		return (double) getVariable("lifecycle-cost");
	}

	/**
	 * Puts a fresh Variable directly, so any decision on "mutate" is dropped, and the key need not
	 * exist beforehand.
	 */
	public void setMutate(String mutate) throws Exception { var_map.put("mutate", new Variable("mutate", mutate)); }

	public void setCrossover(String crossover) throws Exception { var_map.put("crossover", new Variable("crossover", crossover)); }

	/**
	 * Performs Mutation of an Architecture
	 * Randomly picks one of the decisions and mutates its value
	 *
	 * @throws Exception
	 */
	public void mutate() throws Exception {

		// Replacing values of existing keys does not change the map's structure, so this loop
		// raises no ConcurrentModificationException. Every key must also exist in ref_arch.
		for( String key : var_map.keySet() ) {
			// Restores evaluated values such as benefit and cost to the template's, so the mutant
			// carries no stale results.
			if( ref_arch.var_map.get(key).getDecision() == null ) {				// Reseting all non-decision variables to the ref values
				setVariable(key, ref_arch.getVariable(key));
			}
		}

		// Each mutation consumes one id from the global counter.
		setVariable("id", "sm" + ArchTradespaceExplorer.getInstance().incArchCount());
		// Picks one decision uniformly; nextInt throws if the tree has no decisions.
		int n = rnd.nextInt(DecisionTree.getInstance().getDecisions().size());
		Decision d = DecisionTree.getInstance().getDecisions().get(n);
		d.mutateValue(this);
	}

	/**
	 * Adds entry into arch history slot
	 */
	public void addHistoryTag(String tag) throws Exception {

		// history must hold an ArrayList. After the append, the list is written back so the stored
		// Variable is rebuilt around it.
		List<String> current_history = (ArrayList) getVariable("history");
		current_history.add(tag);
		setVariable("history", current_history);
	}

	/**
	 * Crossover method
	 *
	 * @param mother - Another architecture
	 * @return - a list with two crossover children architectures
	 * @throws Exception
	 */
	public List<Architecture> crossover(Architecture mother) throws Exception {

		List<Architecture> children = new ArrayList<Architecture>();
		// Both children start as template copies with fresh ids, so each crossover advances the
		// counter by two. The root decision then fills in their decision values.
		children.add( new Architecture( ArchTradespaceExplorer.getInstance().incArchCount() ) );
		children.add( new Architecture( ArchTradespaceExplorer.getInstance().incArchCount() ) );

		Decision root_dec = DecisionTree.getInstance().getRoot();
		root_dec.crossoverArchitectures(this, mother, children);
		return children;
	}

	public void setRandomEmptyOrbits(int num_orbs) throws Exception {

		// Empties min(num_orbs, norb) distinct slots. For example, num_orbs 5 with 3 orbits
		// empties all 3, and 0 orbits does nothing.
		int norb = count_orbits();
		List<Integer> emptied = new ArrayList<Integer>();
		for( int i = 0; i < Math.min(num_orbs, norb); ++i ) {
			int orb;
			// Terminates because at most norb distinct indices are ever requested.
			do {
				orb = rnd.nextInt(norb); }
			while( emptied.contains(orb) );
			emptied.add(orb);
			NumArray pass = new NumArray((ArrayList<Number>)getVariable("payload-assignment"));
			// A slot counts as empty only when both its assignment and its allocation are zero.
			pass.set(orb, 0);
			setVariable("payload-assignment", pass);
			NumArray pall = new NumArray((ArrayList<Number>)getVariable("payload-allocation"));
			pall.set(orb, 0L);
			setVariable("payload-allocation", pall);
		}
	}

	public int count_orbits() {

		// The orbit count is the length of payload-assignment.
		NumArray pass = new NumArray((ArrayList<Number>)getVariable("payload-assignment"));
		return pass.size();
	}

	private List<Constellation> getConstellations() throws Exception
	{
		String id								   = (String) getVariable("id");
		List<String>  orb_slots		   = (ArrayList<String>) getVariable("orbital-slots");
		List<Integer> pay_assign   = (ArrayList<Integer>) getVariable("payload-assignment");
		List<String>  cm				 	   = (ArrayList<String>) getVariable("contract-modalities");
		// Shorter per-slot lists are padded with their first entry, so every orbital slot gets a
		// value. An empty list with slots present throws.
		while( cm.size() < orb_slots.size() ) { cm.add(cm.get(0)); }
		List<String>  nts				 	   = (ArrayList<String>) getVariable("network-type");
		while( nts.size() < orb_slots.size() ) { nts.add(nts.get(0)); }
		List<Integer> pa  = (ArrayList<Integer>) getVariable("payload-allocation");
		while( pa.size() < orb_slots.size() ) { pa.add(pa.get(0)); }

		List<Integer> isl_pays  = (ArrayList<Integer>) getVariable("isl-payloads");
		while( isl_pays.size() < orb_slots.size() ) { isl_pays.add(pa.get(0)); }
		List<Constellation> cons	   = new ArrayList<Constellation>();
		for( int slot = 0; slot < orb_slots.size(); ++slot ) {
			HashMap<String, Variable> cons_vars = new HashMap<String, Variable>();
			cons_vars.put("icl-payload", new Variable("icl-payload", null, null));
			// Slot names split on '-' into orbit, planes and satellites per plane, so "A-3-8"
			// gives orbit A, 3 planes and 8 per plane. The name needs at least three fields.
			String[] parts = orb_slots.get(slot).split("-");
			cons_vars.put("orbit", new Variable("orbit", null, parts[0]));
			cons_vars.put("num-planes", new Variable("num-planes", null, parts[1]));
			cons_vars.put("num-sats-per-plane", new Variable("num-sats-per-plane", null, parts[2]));

			// Only a flag of 1 adds the A-ISL payload; any other value leaves it nil.
			if(isl_pays.get(slot)==1){
				cons_vars.put("isl-payload", new Variable("isl-payload", null, "A-ISL"));
			} else {
				cons_vars.put("isl-payload", new Variable("isl-payload", null, null));
			}
			cons_vars.put("network-type", new Variable("network-type", null, nts.get(slot)));
			cons_vars.put("name", new Variable("name", null, orb_slots.get(slot)));
			cons_vars.put("contract-modality", new Variable("contract-modality", null, cm.get(slot)));
			List<Number> alloc = new NumArray(pa.get(slot));
			cons_vars.put("payload-allocation",	  new Variable("payload-allocation",	 null, alloc));
			cons_vars.put("payload",	  new Variable("payload",	 null, findPayloads(pay_assign.get(slot))));
			// For example, architecture sm7 gives constellation ids sm7-cons0, sm7-cons1 and so
			// on.
			cons_vars.put("id", new Variable("id", null, id + "-cons" + slot));
			cons.add(new Constellation(cons_vars));
		}
		return cons;
	}

	public void setConstellations(List<Constellation> cons) throws Exception {
	}
	private List<String> findPayloads(int assignment) {

		List<String> payloads = (ArrayList<String>) getVariable("payloads");
		BitString bin = new BitString(assignment, payloads.size());
		return bin.filter(payloads);
	}

	/**
	 * Compute distance between the current architecture and another architecture
	 *
	 * @param other - The other architecture
	 * @return - The distance between the current architecture and the other architecture
	 */
	public Double distance(Architecture other) throws Exception
	{
		// Sums the per-decision distances. Only keys that carry a decision here count, and other
		// must hold each such key.
		Double distance = 0.;
		for( String key : var_map.keySet() )
		{
			Decision d = var_map.get(key).getDecision();
			if( d == null ) { continue; }
			DecisionOption option = new DecisionOption( other.getVariable(key) );
			// The decision writes its distance into option rather than returning it.
			d.distance(this, option);
			distance += option.getDistance();
		}
		return distance;
	}

	/**
	 * Check consistency of an architecture wrt the Decision Tree
	 *
	 * @return - true if consistent and false otherwise
	 * @throws Exception
	 */
	public boolean checkConsistency() throws Exception
	{
		for( Decision d : DecisionTree.getInstance().getDecisions() ) {
			// Stops at the first inconsistent decision.
			if( !d.checkConsistency(this) ) { return false; }
		}
		return true;
	}

	public String toDecisionString() {

		String decision_string = "Decisions:";
		for( String key : var_map.keySet() ) {
			if( var_map.get(key).getDecision() != null ) {
				decision_string += " " + var_map.get(key).toString();
			}
		}
		return decision_string;
	}

	public String toString() {

		String result = "ARCHITECTURE ";
		result += getVariableAsString("id");
		result += ": ";
		// Starting k at 1 puts line breaks after the 2nd, 5th, 8th and so on decision.
		int k = 1;
		for( Decision d : DecisionTree.getInstance().getDecisions() ) {
			result += "(" + d.getDecisionName() + " " + getVariableAsString(d.getDecisionName()) + " )\t";
			++k;
			if( k%3 == 0 ) { result += "\n"; }
		}
		return result;
	}

	@Override
	public int compareTo(Architecture other) {

		// Compares the full fact text, so every slot, including id and results, affects the order.
		return this.toFactString().compareTo(other.toFactString());
	}

	/**
	 *  Comparator for architecture crowding distance
	 */
	public static Comparator<Architecture> ArchCrowdDistComparator = new Comparator<Architecture>()
	{
		@Override
		public int compare(Architecture first, Architecture second)
		{
			// Sorts by descending crowding distance, so the default 1000 places unrated
			// architectures ahead of small distances.
			double x = first.getCrowdingDistance() - second.getCrowdingDistance();
			if( x < 0. ) { return 1; }
			if( x > 0. ) { return -1; }
			return 0;
		}
	};

	/**
	 *  Comparator for architecture science
	 */
	public static Comparator<Architecture> ArchScienceComparator = new Comparator<Architecture>()
	{
		@Override
		public int compare(Architecture first, Architecture second)
		{
			// Sorts by ascending benefit.
			double x = (double)first.getVariable("benefit") - (double)second.getVariable("benefit");
			if( x > 0. ) { return 1; }
			if( x < 0. ) { return -1; }
			return 0;
		}
	};


	/**
	 *  Comparator for architecture cost
	 */
	public static Comparator<Architecture> ArchCostComparator = new Comparator<Architecture>()
	{
		@Override
		public int compare(Architecture first, Architecture second)
		{
			// Sorts by descending cost, so the most expensive come first.
			double x = (double)first.getVariable("lifecycle-cost") - (double)second.getVariable("lifecycle-cost");
			if( x < 0. ) { return 1; }
			if( x > 0. ) { return -1; }
			return 0;
		}
	};

} // end class
