/*
 * Base for search strategies: a subclass builds a starting population in generatePopulation, and
 * run evaluates a population and returns the results.
 */
package scan.search;

import java.util.List;

import scan.ArchitectureEvaluator;
import scan.elements.Architecture;
import scan.results.ResultCollection;

public abstract class SearchStrategy {

	/** architecture evaluator **/
	protected final ArchitectureEvaluator arch_eval;
	protected final SearchOptions search_options;
	
	protected SearchStrategy(SearchOptions search_options) {
		this.search_options = search_options;
		// Takes the evaluator from getInstance, so strategies share whatever instance that
		// returns.
		this.arch_eval = ArchitectureEvaluator.getInstance();
	}
	
	public SearchOptions getSearchOptions(){
		return search_options;
	}

	public abstract ResultCollection run(List<Architecture> population) throws Exception;

	public abstract List<Architecture> generatePopulation() throws Exception;
}
