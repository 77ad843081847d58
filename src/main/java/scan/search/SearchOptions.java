package scan.search;

import scan.Params;

/** Options of a search strategy; config entries of type GA are written into the public fields */
public abstract class SearchOptions {
	/**
	 * Defaults to one; config entries of type GA overwrite this public field, and the setter
	 * changes it later.
	 */
	public int population_size = 1;

	/** Loads the background data the search needs */
	public void initialize() { Params.getInstance(); }

	public int getPopulationSize() { return population_size; }

	public void setPopulationSize(int population_size) { this.population_size = population_size; }
}
