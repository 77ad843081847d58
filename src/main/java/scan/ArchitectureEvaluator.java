/*
 * Evaluates architectures, either a whole population through the shared ResourcePool or a single
 * one on the calling thread. init must be called before evaluatePopulation, clear, reset or
 * jessReset, because resPool stays null until then. evaluatePopulation submits one Task per
 * architecture and then takes as many results from the pool as it submitted. It saves, collects,
 * prints and clears each result in turn.
 */
package scan;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Future;

import scan.elements.Architecture;
import scan.results.Result;
import scan.results.ResultCollection;
import scan.results.ResultManager;

public class ArchitectureEvaluator {
	private static ArchitectureEvaluator instance;
	private List<Architecture> population;
	private ResourcePool resPool;
	Stack<Future<Result>> futures;

	private ArchitectureEvaluator(){
		population = new ArrayList<Architecture>();
		resPool = null;
		futures = new Stack<Future<Result>>();
	}
    
	public static ArchitectureEvaluator getInstance(){
		if(instance == null)
			instance = new ArchitectureEvaluator();
		return instance;
	}
	
	public ResourcePool getResourcePool(){ return resPool; }
	
	public void clear() throws Exception{
		population.clear();
		futures.clear();
		resPool.clear();
	}
	
	public void reset() throws Exception{
		population.clear();
		futures.clear();
		resPool.reset();
	}
	
	public void jessReset() throws Exception{
		resPool.jessReset();
	}
	
	public void init() throws Exception{
		resPool = ResourcePool.getInstance();
		resPool.init();
	}
	
	public ResultCollection evaluatePopulation() throws Exception{
		ResultCollection results = ResultManager.getInstance().newResultCollection();
		//Submit all the jobs
		for(int i = 0; i < population.size(); i++){
			// Each Task carries its index in the population.
			Task t = new Task(population.get(i), i);
			// The futures are stored here, but the loop below reads results from the pool rather
			// than from these futures.
			futures.add(resPool.submitJob(t));
		}

		//Handle results
		int received = 0;
		// Runs exactly population.size() times; an empty population returns an empty collection
		// without reading from the pool.
		while(received < population.size()){
			received++;
			//Take the next result from the resource pool
			Result result = resPool.getResult();
			result.save2MATLAB();
			results.addResult(result);
			System.out.println(result.toString());
			// clear runs only after save2MATLAB, addResult and toString have used the result.
			result.clear();
		}
		return results;
	}
	
	public List<Architecture> getPopulation(){ return population; }
	
	public void setPopulation(List<Architecture> population){ this.population = population; }
	
	
	/**
	 * Sets the global Params save flags, with STK facts off, and they stay set afterwards. The
	 * Task then runs directly with index 0 instead of being submitted to the pool.
	 */
	public Result evaluateArchitecture(Architecture arch) throws Exception{
		Params.save_manifest_facts = true;
		Params.save_basic_facts = true;
		Params.save_scheduler_facts = true;
		Params.save_stk_facts = false;
		//Evaluate the architecture
		Task t = new Task(arch, 0);
		return t.call();
	}
}
