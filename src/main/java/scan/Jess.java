/*
 * Holds one lazily created instance whose initializeRete batches SCAN's knowledge-base files into
 * the Rete engine it is given, one after another in the fixed order of a list of paths taken from
 * Params.
 */
package scan;

import java.io.File;

import jess.Rete;

import scan.utils.QueryBuilder;

/** Loads SCAN's knowledge base into a Rete engine */
public class Jess {
	/**
	 * Set by the first getInstance call and returned by every later call.
	 */
	private static Jess instance;

	/**
	 * Private, so getInstance is the only way to obtain the instance.
	 */
	private Jess() {}

	public static Jess getInstance() {
		if (instance == null)
			instance = new Jess();
		return instance;
	}

	/** Batches the modules, templates, functions, queries, the case's input file and the rule files (paths from Params); a file the case does not hold is skipped */
	public void initializeRete(Rete r, QueryBuilder qb) throws Exception {
		// The list order is the batch order: the module and template definitions come ahead of the
		// functions, queries, input file and rule files that use them.
		String[] files = { Params.module_definition_clp, Params.template_definition_clp, Params.jess_functions_clp,
				Params.jess_queries_clp, Params.master_inputs_xls, Params.database_completeness_clp,
				Params.enumeration_rules_clp, Params.generic_enumerator_clp, Params.hard_constraints_clp,
				Params.stk_enumeration_rules_clp, Params.manifest_rules_clp,
				Params.orbit_rules_clp, Params.demand_rules_clp, Params.assets_rules_clp, Params.preprocess_paths_rules_clp,
				Params.paths_rules_clp, Params.scheduler_rules_clp, Params.links_rules_clp, Params.RF_spectrum_rules_clp,
				Params.antenna_design_algorithm_clp, Params.design_antennas_rules_clp, Params.design_user_antennas_rules_clp,
				Params.capability_rules_clp, Params.satisfaction_rules_clp, Params.coverage_estimation_clp,
				Params.payload_design_rules_clp, Params.standard_bus_selection_rules_clp, Params.subsystem_mass_budget_rules_clp,
				Params.deltaV_budget_rules_clp, Params.mass_budget_rules_clp, Params.sat_configuration_rules_clp,
				Params.launch_vehicle_selection_rules_clp, Params.cost_estimation_rules_clp, Params.payload_cost_estimation_rules_clp,
				Params.bus_cost_estimation_rules_clp, Params.launch_cost_estimation_rules_clp, Params.ops_cost_estimation_rules_clp,
				Params.ground_cost_estimation_rules_clp, Params.service_fees_estimation_rules_clp };
		// A path whose file does not exist is skipped without notice, so a case lacking some rule
		// file still loads the rest; a file that exists but fails to parse makes batch throw and
		// stops loading at that file.
		for (String f : files)
			if (new File(f).exists())
				r.batch(f);
	}
}
