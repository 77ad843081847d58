/*
 * Evaluates one architecture as a Callable task. call borrows a Rete engine and query builder from
 * the evaluator's resource pool and asserts the architecture as a fact. It then runs a fixed
 * sequence of rule modules, each by setting the focus and calling run, through network performance
 * and iterative spacecraft sizing up to cost estimation. It wraps the outcome in a Result and
 * writes benefit and cost back onto the architecture. The resource goes back to the pool on both
 * the success path and the exception path, and ok records finished module names so they can be
 * printed on failure.
 */
package scan;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jess.Fact;
import jess.Rete;

import scan.elements.Architecture;
import scan.results.Result;
import scan.scheduler.Scheduler;
import scan.utils.QueryBuilder;
import scan.utils.Timer;

public class Task implements Callable {

	
	private final Architecture arch;
	private Resource resource;
	private final String arch_id; //id of the architecture
	private final int task_id; //id of the task
	
	
	public Task(Architecture arch, int task_id){
		this.arch = arch;
		// The id is read up front so that the failure path can still build a Result from it.
		this.arch_id = arch.getVariableAsString("id");		
		this.task_id = task_id;
	}
	
	public int getTaskId() {
		return task_id;
	}

	public String getArchId() {
		return arch_id;
	}

	private void getResource() throws Exception {
		this.resource = ArchitectureEvaluator.getInstance().getResourcePool().getResource();
	}

	/**
	 * Resetting before the resource goes back to the pool means the next task gets an engine
	 * without this architecture's facts.
	 */
	private void freeResource() throws Exception {
		resource.reset();
		
		ArchitectureEvaluator.getInstance().getResourcePool().freeResource(resource);
		this.resource = null;
	}

	@Override
	public Result call() throws Exception {
		String ok = "";
		// Set Timer
		Timer timer = new Timer();
		// The timer starts before getResource, so the time passed to Result also covers waiting
		// for a resource.
		timer.tic();

		// -------------------------- GET RESOURCE --------------------------
		getResource();

		// take Rete reference
		Rete r = resource.getRete();
		QueryBuilder qb = resource.getQueryBuilder();

		try {

			// -------------------------- ASSERT ARCHITECTURE --------------------------
			r.assertString(arch.toFactString(), r.getGlobalContext());
			

			// ----------------- MANIFEST0 -----------------
			r.setFocus("MANIFEST0");
			// Each run fires the focused module's activations before the next focus is set, so the
			// modules execute strictly in this order.
			r.run();
			ok = ok + " - MANIFEST0";
			

			// ----------------- MANIFEST1 -----------------
			r.setFocus("MANIFEST1");
			r.run();
			ok = ok + " - MANIFEST1";
			
			
			// ----------------- MANIFEST2 -----------------
			r.setFocus("MANIFEST2");
			r.run();
			ok = ok + " - MANIFEST2";
			
			// ----------------- ATTRIBUTE-INHERIT -----------------
			r.setFocus("ATTRIBUTE-INHERITANCE");
			r.run();
			ok = ok + " - ATTRIBUTE-INHERITANCE";
			

			// ----------------- MANIFEST3 -----------------
			r.setFocus("MANIFEST3");
			r.run();
			ok = ok + " - MANIFEST3";
			

			// ----------------- MANIFEST4 -----------------
			r.setFocus("MANIFEST4");
			r.run();
			ok = ok + " - MANIFEST4";
			
			
			// ----------------- COMPUTE_NETWORK_PERFORMANCE -----------------
			ok = compute_network_performance(r, qb, ok);	

			// ----------------- Payload-Design -----------------
			r.setFocus("PAYLOAD-DESIGN");
			r.run();
			ok = ok + " - PAYLOAD-DESIGN";
			

			// ----------------- BUS-SELECTION -----------------

			r.setFocus("BUS-SELECTION");
			r.run();
			ok = ok + " - BUS-SELECTION";

			// Iterates the subsystem modules until the satellite masses converge; it does not add
			// to ok.
			design_spacecraft(r, qb);

			ok = ok + " - SPACECRAFT-DESIGN";

			r.setFocus("SAT-CONFIGURATION");
			r.run();

			ok = ok + " - SAT-CONFIGURATION";


			// ----------------- LV-SELECTION -----------------
			r.setFocus("LV-SELECTION");
			r.run();
			ok = ok + " - LV-SELECTION";
			

			// ----------------- COST-ESTIMATION -----------------
			r.setFocus("COST-ESTIMATION");
			r.run();
			ok = ok + " - COST-ESTIMATION";
			
			// Built before freeResource, because that call resets the resource this Result is
			// given.
			Result result = new Result(task_id, resource, timer.toc());
			arch.setVariable("benefit", result.getBenefit());
			arch.setVariable("lifecycle-cost", result.getCost());
			freeResource();
			return result;
			
		} catch (Exception e) {
			
									// Failure path: prints the trail of completed modules, returns
									// the resource and gives back a Result that carries only the
									// architecture id.
									Params.logger.closeLoggers();
									System.out.println(e.getMessage());
									System.out.println(ok);
									freeResource();
									e.printStackTrace();
									return new Result(arch_id);
		}
		
	}
	
	/**
	 * Returns ok extended with the modules it completes, since strings are immutable and the
	 * caller's copy is not changed.
	 */
	private String compute_network_performance(Rete r, QueryBuilder qb, String ok) throws Exception {
		
		// ----------------- DEMAND -----------------
		r.setFocus("DEMAND");
		r.run();
		ok = ok + " - DEMAND";

		// ----------------- ASSETS -----------------
		r.setFocus("ASSETS");
		r.run();
		ok = ok + " - ASSETS";
		
		// ----------------- PATHS -----------------
		String call = "(SCHEDULER::CONTROL (continue yes) (delta-time " + Params.tStep + ") (time-end " + Params.tStop + ") (debug " + Params.DEBUG_SCHEDULE + "))";
		r.assertString(call);
		r.setFocus("PATHS0");
		r.run();
		ok = ok + " - PATHS0";

		r.setFocus("PATHS1");
		r.run();
		ok = ok + " - PATHS1";

		// ----------------- PATHS3 -----------------
		r.setFocus("PATHS3");
		// PATHS3 runs but is not added to the trail.
		r.run();
		
		// ----------------- VISIBILITY WINDOWS -----------------
		Scheduler s = new Scheduler(resource);
		s.loadVisibilityWindows();
		s.applyPathsConditions();
		
		// ----------------- DESIGN-ANTENNAS -----------------
		r.setFocus("DESIGN-ANTENNAS");
		r.run();
		ok = ok + " - DESIGN-ANTENNAS";

		// ----------------- DESIGN-USER-ANTENNAS -----------------
		r.setFocus("DESIGN-USER-ANTENNAS");
		r.run();
		ok = ok + " - DESIGN-USER-ANTENNAS";
		
		// ----------------- SCHEDULE -----------------
		if (Params.compute_perf) {
			s.schedule();
			
			// ----------------- SCHEDULER5 -----------------
			r.setFocus("SCHEDULER5");
			r.run();

			// ----------------- CAPABILITIES -----------------
			r.setFocus("CAPABILITIES");
			r.run();
			ok = ok + " - CAPABILITIES";

			// ----------------- SATISFACTION -----------------
			r.setFocus("SATISFACTION");
			r.run();
			ok = ok + " - SATISFACTION";
		}
		return ok;
	}
	
	/**
	 * Fixed-point sizing: the stopping tolerance is 1.0 per satellite, so with 3 satellites the
	 * loop ends once the summed absolute mass change is 3.0 or less. With no satellites, diffs is
	 * empty and 0 > 0 fails, so no iteration runs.
	 */
	private void design_spacecraft(Rete r, QueryBuilder qb) throws Exception{
		double TOL = 1.0;
		//Size based on old mass and wet mass
		List<Double> old_masses = new ArrayList<Double>();
		List<Double> masses = new ArrayList<Double>();
		List<Double> diffs = new ArrayList<Double>();

		//Preliminary Mass budget

		r.setFocus("PRELIM-MASS-BUDGET");
		r.run();

		List<Fact> sats = qb.makeQuery("MANIFEST::SATELLITE");

		for (Fact sat : sats){
			// The first comparison pits wet mass against this dry mass; later ones compare wet
			// mass with the previous iteration's wet mass.
			old_masses.add(sat.getSlotValue("satellite-dry-mass").floatValue(r.getGlobalContext()));
			// Seeding each diff with 100000 forces at least one iteration whenever there is a
			// satellite.
			diffs.add(100000.);
		}

		double tolerance = TOL * old_masses.size();
		int it = 0;
		// iterate the subsystem design until the satellite masses converge
		while(sum(diffs) > tolerance) {
			masses.clear();

			it ++;

			Params.logger.setLogger("SPACECRAFT-DESIGN");
			Params.logger.log("************************************** Iteration " + it + " **************************************");

			//CLEAN BUS
			r.setFocus("CLEAN1");
			r.run();

			//EPS design

			r.setFocus("EPS-DESIGN");
			r.run();

			//DV BUDGET

			r.setFocus("DELTA-V-BUDGET");
			r.run();

			//Propellant budget

			r.setFocus("PROPULSION-DESIGN");
			r.run();

			//ADCS design
			r.setFocus("ADCS-DESIGN");
			r.run();

			//OBDH design
			r.setFocus("OBDH-DESIGN");
			r.run();

			//Structural and thermal design
			r.setFocus("STRUCT-THERMAL-DESIGN");
			r.run();

			//CLEAN BUS
			r.setFocus("CLEAN2");
			r.run();
			//Mass budget

			r.setFocus("UPDATE-MASS-BUDGET");
			r.run();

			sats = qb.makeQuery("MANIFEST::SATELLITE");

			// Index i must match the satellite order of the first query, and diffs.set fails if
			// the query returns more satellites than that first one did.
			for (int i =0; i< sats.size();i++){

				double m = sats.get(i).getSlotValue("satellite-wet-mass").floatValue(r.getGlobalContext());
				masses.add(m);

				diffs.set(i, Math.abs(m - old_masses.get(i)));

			}

			old_masses.clear();

			// The new wet masses become the baseline for the next iteration's differences.
			masses.stream().forEach(d -> old_masses.add(d));
			Params.logger.log("");

		}
	}

	private double sum (List<Double> v){

		double d = 0;
		for (double v1 : v)
			d += v1;
		return d;

	}
}
