package scan.search;

/** Options of NSGA-II, set from the config entries of type GA */
public class NSGAIIOptions extends SearchOptions {
	public double mutation_rate = 0.1;
	public int max_iterations = 10;

	public double getMutation_rate() { return mutation_rate; }

	public boolean checkTerminationCriteria(int iterations) { return iterations >= max_iterations; }
}
