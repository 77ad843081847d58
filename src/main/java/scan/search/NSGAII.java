package scan.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import scan.ArchTradespaceExplorer;
import scan.decisions.Decision;
import scan.decisions.DecisionTree;
import scan.elements.Architecture;
import scan.results.ResultCollection;
import scan.results.ResultManager;

/**
 * NSGA-II loop. Each iteration adds one child per parent by crossover, mutates some architectures,
 * evaluates them all, then cuts back to the population size using fronts and crowding distance.
 */
public class NSGAII extends SearchStrategy {

	/**
	 * Iteration count. It feeds the history tags and the termination check, and it is not reset
	 * between calls to run.
	 */
	private int nits;
	private final Random rnd;

	public NSGAII(SearchOptions search_options) {
		super(search_options);
		rnd = new Random();
		this.nits = 0;
	}

	/*
	 * NSGA II algorithm
	 */
	@Override
	public ResultCollection run(List<Architecture> population)
			throws Exception {

		Boolean converged = false;
		ResultCollection results = null;

		// The body always runs at least once.
		while (!converged) {
			nits++;
                        
			// Every element is replaced by a new Architecture built from it before any GA operator
			// runs.
			preparePopulation(population);

			// create offspring by means of GA operators
			extendPopulation(population);

			//check consistency
			for (Architecture arch : population) {
				if (!arch.checkConsistency()) {
					System.err.println("Inconsistent architecture: ");
					System.err.println(arch.toFactString());
					// A single inconsistent architecture ends the whole JVM.
					System.exit(-1);
				}
			}

			//evaluate population
			System.out.println("*************** Evaluating population " + nits + " *****************");
			arch_eval.setPopulation(population);
			results = arch_eval.evaluatePopulation();
			ResultManager.getInstance().saveResultCollection(results);

			//select
			population = selection_NSGA2(population);
			
			//check if finished
			converged = ((NSGAIIOptions) search_options).checkTerminationCriteria(nits);
			
			//reset the resource, so the next iteration begins with a fresh state
			arch_eval.getResourcePool().reset();
		}
		// These are the results of the last evaluation, which saw the population before its final
		// selection.
		return results;
	}

	/*
	 * This method generates the initial random population
	 */
	@Override
	public List<Architecture> generatePopulation()
			throws Exception {

		List<Architecture> archs = new ArrayList<Architecture>();

		for (int i = 0; i < search_options.getPopulationSize(); i++) {
			// build an architecture
			Architecture arch = new Architecture();
			buildRandomArchitecture(arch, DecisionTree.getInstance().getRoot());

			// set an id
			int narchs = ArchTradespaceExplorer.getInstance().incArchCount();
			// Ids draw on the explorer's shared counter, so they stay distinct across the whole
			// run.
			arch.setVariable("id", "sm" + narchs);

			if (!arch.checkConsistency()) {
				System.err.println("Inconsistent random architecture: " + arch.toFactString());
				System.exit(1);
			} 
			else
				archs.add(arch);
			
		}
		return archs;
	}
	
	private void preparePopulation(List<Architecture> population) throws Exception{
		int narchs;
		Architecture arch;
		
		for (int i = 0; i < population.size(); i++) {
			//inc architecture counter
			narchs = ArchTradespaceExplorer.getInstance().incArchCount();
			
			// rebuild the architecture, giving it an id if it has none
			arch = new Architecture(population.get(i));
			// Existing ids are kept, but the counter still advances for every element, so the "sm"
			// numbers skip values.
			if (arch.getVariable("id") == null)
				arch.setVariable("id", "sm" + narchs);
			population.set(i, arch);
		}
	}

	/*
	 * This methods generates exactly one child from each parent by means of
	 * crossover and mutation
	 */
	private void extendPopulation(List<Architecture> population) throws Exception{
		// crossover them. Here is where the offspring is created.
		crossoverArchitectures(population);

		// mutate (random) architectures
		for (int i = 0; i < population.size(); i++) {
			// Parents and offspring alike are tagged independently, each with probability
			// mutation_rate.
			if (rnd.nextDouble() < ((NSGAIIOptions) search_options).getMutation_rate()) {
				// tag the architecture as ready to mutate
				population.get(i).setMutate("yes");
			}
		}

		// perform mutation operation on those that are ready to mutate
		mutateArchitectures(population);
	}

	/*
	 * This method mutates a list of architectures
	 */
	private void mutateArchitectures(List<Architecture> archs) throws Exception {
		String str;
		String arch_id;
		for (Architecture arch : archs) {
			// Any tag other than "no" (ignoring case) triggers a mutation. The tag is set back to
			// "no" afterwards.
			if ((str = (String) arch.getVariable("mutate")) != null) {
				// check if it is already tagged. We don't mutate what was
				// mutated before
				if (!str.equalsIgnoreCase("no")) {
					// perform the mutation (GA operator)
					arch.mutate();

					// remove tag
					arch.setMutate("no");

					// current id
					arch_id = (String) arch.getVariable("id");

					// tag it as mutated
					arch.addHistoryTag(nits + ":mutate-" + arch_id);
				}
			}
		}
	}

	/*
	 * This method crossovers pairs of architectures 
	 */
	private void crossoverArchitectures(List<Architecture> population) throws Exception {
		// copy the population to pick the pairs from
		List<Architecture> old_archs = new ArrayList<Architecture>(population);
		// Children are collected apart and appended at the end, so the pairing works only on the
		// parents.
		List<Architecture> new_archs = new ArrayList<Architecture>();

		// shuffle the array, so crossover does not depend on the order of the
		// input list
		Collections.shuffle(old_archs);

		// Pairs consecutive elements after the shuffle, and an odd last element gets no partner.
		// For example, 5 parents give pairs (0,1) and (2,3), which makes 4 children. Each
		// crossover must return at least two children.
		for (int i = 0; i < old_archs.size() - 1; i += 2) {

			String father_id = (String) old_archs.get(i).getVariable("id");
			String mother_id = (String) old_archs.get(i+1).getVariable("id");

			// generate children
			List<Architecture> children = old_archs.get(i).crossover(old_archs.get(i + 1));

			// tag the children with their parents
			children.get(0).addHistoryTag(nits + ":crossover-" + father_id + "-" + mother_id);
			children.get(1).addHistoryTag(nits + ":crossover-" + father_id + "-" + mother_id);
			new_archs.addAll(children);
		}

		// add the offspring to the population
		population.addAll(new_archs);
	}
	
	/*
	 * NSGA II custom selection
	 */
	private List<Architecture> selection_NSGA2(List<Architecture> population){

		ArrayList<Architecture> new_population = new ArrayList<Architecture>();
		HashMap<Integer,ArrayList<Architecture>> fronts=nonDominatedSorting(population);
		int i=1;
		// Whole fronts are taken in rank order, starting from 1, while the total stays within the
		// population size.
		while(((new_population.size() + fronts.get(i).size()) <= search_options.getPopulationSize()) && i <= fronts.size())
			new_population.addAll(fronts.get(i++));
		ArrayList<Architecture> sorted_last_front= new ArrayList<Architecture>();
		// The first front that would overflow the population.
		sorted_last_front.addAll(fronts.get(i));
		
		// the last front contributes partially (just NA-architectures with larger crowding distance)
		computeCrowdingDistance(sorted_last_front);
		Collections.sort(sorted_last_front,Architecture.ArchCrowdDistComparator);
		// NA is the number of slots left. For example, size 100 with 90 already taken and a next
		// front of 25 gives NA = 10. The first 10 after sorting by ArchCrowdDistComparator are
		// kept.
		int NA=search_options.getPopulationSize()-new_population.size();
		if(NA>0){
			ArrayList<Architecture> partial_sorted_last_front=new ArrayList<Architecture>(sorted_last_front.subList(0,NA));
			new_population.addAll(partial_sorted_last_front);
		}
		return new_population;		
	}

	/*
	 * Each architecture gets assigned a crowding distance (relative to a given
	 * set of architectures)
	 */
	public void computeCrowdingDistance(ArrayList<Architecture> front) {
		// Interior architectures add to whatever crowding distance they already hold. Both
		// extremes of each sort are overwritten with 1000. The front must not be empty.
		int nsol = front.size();

		// sort by science
		Collections.sort(front,Architecture.ArchScienceComparator);

		// initialize the crowding distance for extreme architectures
		front.get(0).setCrowdingDistance(1000);
		front.get(front.size()-1).setCrowdingDistance(1000);

		for (int i=1; i < nsol-1;i++)
			front.get(i).setCrowdingDistance(front.get(i).getCrowdingDistance()+
					Math.abs((front.get(i+1).getBenefit()-front.get(i-1).getBenefit())/(1.0)));

		// sort by cost
		Collections.sort(front,Architecture.ArchCostComparator);

		front.get(0).setCrowdingDistance(1000);
		front.get(front.size()-1).setCrowdingDistance(1000);

		// Cost gaps are scaled by 8000 and benefit gaps by 1. For example, neighbours costing 2000
		// and 6000 add 4000/8000 = 0.5.
		for (int i=1; i < nsol-1;i++)
			front.get(i).setCrowdingDistance(front.get(i).getCrowdingDistance()+
					Math.abs((front.get(i+1).getCost()-front.get(i-1).getCost())/(8000.0)));
	}

	/*
	 * This method sorts the population into a set of fronts of non-dominance
	 */
	public HashMap<Integer,ArrayList<Architecture>> nonDominatedSorting(List<Architecture> population) {

		HashMap<Integer,ArrayList<Architecture>> fronts= new HashMap<Integer,ArrayList<Architecture>>();
		// The values are indices into population, and they match dominationCounters.
		HashMap<Architecture, ArrayList<Integer>> dominates = new HashMap<Architecture, ArrayList<Integer>>();
		// Entry i counts how many members of population dominate member i.
		int dominationCounters[] = new int[population.size()];

		for (int i=0; i< dominationCounters.length;i++) dominationCounters[i]=0;

		for (int i=0; i< population.size();i++){
			Architecture a1= population.get(i);
			for (int j=0; j< population.size();j++){
				Architecture a2= population.get(j);
				// An architecture compared with itself gives 0, so it never dominates itself.
				int a1doma2=dominates(a1,a2);
				if (a1doma2==1){
					// do we already have dominations for this?
					ArrayList<Integer> existing = dominates.get(a1);
					if (existing==null) existing=new ArrayList<Integer>();
					existing.add(j);
					dominates.put(a1,existing);
				} else if (a1doma2==-1)
					dominationCounters[i]++;
			}

			// is non dominated
			if (dominationCounters[i]==0) {
				ArrayList<Architecture> existing= fronts.get(1);
				if (existing==null) existing=new ArrayList<Architecture>();
				existing.add(a1);
				fronts.put(1,existing);
			}
		}

		int i=1;
		// iterate through each of the fronts
		while (!fronts.get(i).isEmpty()){
			ArrayList<Architecture> nextFront = new ArrayList<Architecture>();
			for (int j=0; j < fronts.get(i).size();j++){
				Architecture a1= fronts.get(i).get(j);
				// find dominated architectures
				ArrayList<Integer> doms = dominates.get(a1);
				if (doms != null) {
					for (int k=0; k < doms.size();k++){
						Architecture a2=population.get(doms.get(k));
						//decrement counter
						dominationCounters[doms.get(k)]--;
						// once no remaining architecture dominates a2,
						// it goes to the next front
						if(dominationCounters[doms.get(k)] <= 0)
							nextFront.add(a2);
					}
				}
			}
			fronts.put(++i, nextFront);
		}

		return fronts;
	}

	/*
	 * This method says if a1 dominates a2 (based on cost and benefit)
	 */
	public int dominates(Architecture a1, Architecture a2){
		// Benefit is maximised and cost minimised. The result is 1 if a1 is no worse on both and
		// differs on at least one, -1 for the reverse, and 0 otherwise. For example, a1 with (0.8,
		// 500) against a2 with (0.6, 700) gives 1.
		double x1=a1.getBenefit()-a2.getBenefit();
		double x2=a1.getCost()-a2.getCost();
		if (x1>=0.0 && x2<=0.0 && (x1!=0.0 || x2!=0.0)) return 1;
		if (x1<=0.0 && x2>=0.0 && (x1!=0.0 || x2!=0.0)) return -1;
		return 0;
	}

	public int getNits() {
		return nits;
	}

	/*
	 * Given an architecture, this method completes it (builds payloads and
	 * assigns orbits to them) making random decisions thanks to the Decision
	 * classes
	 */
	private void buildRandomArchitecture(Architecture arch, Decision d) throws Exception {
		// Depth first: this decision's value is set before its post-decisions are built.
		d.getRandomValue(arch);
		for (Decision d2 : d.getPostDecisions()) {
			buildRandomArchitecture(arch, d2);
		}
	}
	
	/**
	 * The first half, rounded down, gets one empty orbit and a repair, and the rest are plain
	 * random. For example, size 7 gives 3 + 4.
	 */
	public List<Architecture> generatePseudoRandomPopulation() throws Exception {

		List<Architecture> archs = new ArrayList<Architecture>();

		//create a number of architectures that has at least one null instrument
		for (int i = 0; i < search_options.getPopulationSize()/2; i++) {
						// build an architecture
			Architecture arch = new Architecture();
			buildRandomArchitecture(arch, DecisionTree.getInstance().getRoot());
			//set some null instruments
			arch.setRandomEmptyOrbits(1);		
			// The repair runs after the orbits are emptied and before the consistency check.
			DecisionTree.getInstance().getDecision("payload-assignment").recursiveRepair(arch);


			// set an id
			int narchs = ArchTradespaceExplorer.getInstance().incArchCount();
			arch.setVariable("id", "sm" + narchs);

			if (!arch.checkConsistency()) {
				System.err.println("Inconsistent random architecture: " + arch.toFactString());
				System.exit(1);
			} 
			else
				archs.add(arch);
		}
		
		//create a number of architectures that has no null instruments
		for (int i = 0; i < search_options.getPopulationSize() - search_options.getPopulationSize()/2; i++) {
			// build an architecture
			Architecture arch = new Architecture();
			buildRandomArchitecture(arch, DecisionTree.getInstance().getRoot());

			// set an id
			int narchs = ArchTradespaceExplorer.getInstance().incArchCount();
			arch.setVariable("id", "sm" + narchs);

			if (!arch.checkConsistency()) {
				System.err.println("Inconsistent random architecture: " + arch.toFactString());
				System.exit(1);
			} 
			else
				archs.add(arch);
		}
		
		return archs;
	}

}
