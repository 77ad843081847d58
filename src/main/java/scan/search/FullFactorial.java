package scan.search;

import java.util.ArrayList;
import java.util.List;

import jess.Fact;

import scan.ArchTradespaceExplorer;
import scan.Resource;
import scan.elements.Architecture;
import scan.results.ResultCollection;

/**
 * Lists the whole tradespace through the Jess rule engine instead of sampling it.
 */
public class FullFactorial extends SearchStrategy{

	public FullFactorial(SearchOptions search_options) {
		super(search_options);
	} 
	
	/*
	 * evaluates the given population
	 */
	@Override
	public ResultCollection run(List<Architecture> population)
			throws Exception {
		// The options take the size of the given list, so the evaluator works on exactly these
		// architectures.
		search_options.setPopulationSize(population.size());
		arch_eval.setPopulation(population);
		return arch_eval.evaluatePopulation();
	}

	/*
	 * Returns a list with all the architectures with the design options that stem from the decision tree
	 */
	@Override
	public List<Architecture> generatePopulation() throws Exception{
		
		Resource res = ArchTradespaceExplorer.getInstance().getResource();
		
		// run each enumerator in turn, then apply the hard constraints
		res.jessReset();
		// Each focus runs to completion before the next starts. HARD-CONSTRAINTS runs last, so it
		// sees everything the three enumerators asserted.
		res.getRete().setFocus("GENERIC-ENUMERATOR");
		res.getRete().run();
		res.getRete().setFocus("GENERIC-ENUMERATOR2");
		res.getRete().run();
		res.getRete().setFocus("GENERIC-ENUMERATOR3");
		res.getRete().run();
		res.getRete().setFocus("HARD-CONSTRAINTS");
		res.getRete().run();


		List pop = new ArrayList<Architecture>();
		// Only ARCHITECTURE facts whose id is not nil are kept.
		List tmp = res.getQueryBuilder().makeQuery("MANIFEST::ARCHITECTURE (id ?id&~nil)");

		for (Object f : tmp){
			pop.add(new Architecture((Fact) f));
		}
		
		System.out.println("The full factorial tradespace contains " + pop.size() + " architectures");
		// The clear runs only after every queried fact has been wrapped in an Architecture.
		res.clear();
		
		return pop;
	}
	
	

}
