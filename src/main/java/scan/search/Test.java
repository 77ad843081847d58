/*
 * Evaluates a single reference architecture: generatePopulation returns a one-element list holding
 * it with id "test", and run resets state before it evaluates the given list.
 */
package scan.search;

import java.util.ArrayList;
import java.util.List;

import scan.ArchTradespaceExplorer;
import scan.elements.Architecture;
import scan.results.ResultCollection;

public class Test extends SearchStrategy {

	public Test(SearchOptions search_options) {
		super(search_options);
	}

	/*
	 * simply compute the results of the input set of architectures
	 */
	@Override
	public ResultCollection run(List<Architecture> population)
			throws Exception {
		//resource reset before evaluation
		ArchTradespaceExplorer.getInstance().getResource().reset();
		// Both resets happen before setPopulation, so evaluation starts from their reset state.
		arch_eval.reset();
		arch_eval.setPopulation(population);
		return arch_eval.evaluatePopulation();
	}

	@Override
	public List<Architecture> generatePopulation() throws Exception {
		Architecture arch = Architecture.getRefArchitecture();
		arch.setVariable("id", "test");
		
		// If the reference architecture fails its consistency check, the process exits instead of
		// returning a list.
		if (!arch.checkConsistency()) {
			System.err.println("Inconsistent test architecture");
			System.exit(-1);
		} 

		
		List<Architecture> archs  = new ArrayList<Architecture>();
		archs.add(arch);
		
		return archs;
	}
}
