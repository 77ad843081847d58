/*
 * Holds the program's configuration in static fields. Each constructor call fills all of them from
 * a base directory, an input file name and an optional simulation folder. It derives the
 * spreadsheet, rule-file, simulation and result paths under that directory and sets fixed defaults
 * for timing, costing, ranking and debug flags. Because the fields are static, each construction
 * overwrites the values seen by all code, and the newest object becomes the one getInstance
 * returns. Static fields are not part of an object's serialized form, so serializing a Params
 * carries none of these settings.
 */
package scan;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import scan.search.SearchStrategy;
import scan.utils.JessLogger;

/**
 * This class holds several parameters including paths used for importing and exporting data from the program
 *
 */

public class Params implements Serializable {
    private static final long serialVersionUID = 410574376089796610L;
    /**
     * Set at the end of every constructor run, not only by getInstance, so it holds the most
     * recently built Params unless clearInstance has set it back to null.
     */
    private static Params instance;
    /**
     * The constructor takes the extension from the given name and stores the name itself with its
     * separators escaped.
     */
    public static String input_file,input_file_extension;  public static boolean compute_perf;
    public static boolean save_scheduler_facts, save_stk_facts, save_basic_facts, save_manifest_facts;
    public static String path,master_inputs_xls,template_definition_xls,element_database_xls,attribute_inheritance_rules_xls,mission_analysis_database_xls,
                         value_aggregation_xls,requirement_satisfaction_xls,logger_path;
    public static JessLogger logger;
    public static Integer reset_arch_count = 100;
    public static String module_definition_clp,template_definition_clp,jess_functions_clp,jess_queries_clp,database_completeness_clp,
          enumeration_rules_clp, manifest_rules_clp, capability_rules_clp,
          satisfaction_rules_clp, demand_rules_clp, cost_estimation_rules_clp, sat_configuration_rules_clp, launch_vehicle_selection_rules_clp, 
          links_rules_clp, antenna_design_algorithm_clp, design_antennas_rules_clp, design_user_antennas_rules_clp, RF_spectrum_rules_clp,
          scheduler_rules_clp, paths_rules_clp,  preprocess_paths_rules_clp, orbit_rules_clp, payload_design_rules_clp, subsystem_mass_budget_rules_clp, 
          deltaV_budget_rules_clp, payload_cost_estimation_rules_clp, bus_cost_estimation_rules_clp, mass_budget_rules_clp, launch_cost_estimation_rules_clp,
          ops_cost_estimation_rules_clp, ground_cost_estimation_rules_clp, hard_constraints_clp, generic_enumerator_clp, service_fees_estimation_rules_clp,
          stk_enumeration_rules_clp, coverage_estimation_clp, standard_bus_selection_rules_clp, assets_rules_clp;
    public static String simulations_path,coverage_nn_path,neural_networs_paths,modulation_db,
          coverage_ground_database, coverage_space_database, facility_db;
    public static int conid,nDays, nStep, tStart,tStop;
    public static String epoch;
    public static double tStep;
    public static int max_hops;
    public static double CI;
    public static String stk_path;
    public static int cons, users, gs, mat;
    /**
     * Filled by createSubSatellitePointValues: key n maps to a list of n values, for n from 1 to
     * 5.
     */
    public static HashMap<Integer, java.util.List<Double>> subSatellitePoints;
    public static double antennas_learning_factor;
    public static double bus_learning_factor;
    public static double payloads_learning_factor;
    public static int lifetime;
    public static int time_horizon;
    public static String hosted_payload_pricing_model;
    public static String hosted_payload_bus;
    public static boolean replenishment;
    /**
     * pareto_metrics and pareto_metric_types are read together by index; the constructor gives
     * both two entries in matching order.
     */
    public static List<String> pareto_metrics;
    public static List<String> pareto_metric_types;
    public static int pareto_ranking_depth;
    public static int pareto_ranking_threshold;
    /**
     * util_metrics, util_metric_types and util_metric_weights share indexes; the default weights
     * are 0.5 each, summing to 1.
     */
    public static List<String> util_metrics;
    public static List<String> util_metric_types;
    public static List<Double> util_metric_weights;
    public static boolean TEST,DEBUG_SCHEDULE,WATCH,TALK,MEMORY_SAVE,PREPROCESS_PATHS;
    public static String WHO;
    /**
     * The constructor resets this to null, so a strategy set earlier is lost whenever a new Params
     * is built.
     */
    public static SearchStrategy search_strategy;
    public static String path_save_results;
    public static String path_save_results_files;
    public static List<String> extra_outputs;
    public static String matlab_path;
    public static String result_type;
    public static String decision_names;
    
    /**
     * Delegates with an empty simulation folder, so stk_path becomes the sim directory itself.
     */
    public Params(String path,String master_xls){
       this(path,master_xls,"");
    }
    
    /**
     * Every assignment through this writes a shared class field, so a second construction replaces
     * all settings, including the lists, with fresh defaults.
     */
    public Params(String path,String input_file,String stk_folder) {
      String sep = File.separator;
      this.path = path;
      // split takes a regex, so the dot is escaped. Only a name with exactly one dot keeps its
      // extension: "inputs.xls" gives "xls", while "inputs" or "a.b.xls" fall back to "INPUTS".
      String[] tmp = input_file.split("\\.");
      this.input_file_extension = tmp.length == 2 ? tmp[1] : "INPUTS";
      // The separator serves as both regex and replacement. Where it is a backslash, the pattern
      // matches one backslash and the replacement emits two, so a\b is stored as a\\b. Where it is
      // "/", only pairs of slashes match, and each pair becomes four.
      this.input_file = input_file.replaceAll("" + sep + sep + "", "" + sep + sep + sep + sep + "");
      this.compute_perf = true;
      this.matlab_path = "C:"+sep+"Program Files"+sep+"MATLAB"+sep+"R2013a"+sep+"bin"+sep+"matlab.exe";
      this.reset_arch_count = 100;
      this.save_manifest_facts  = true;
      this.save_basic_facts     = true;
      this.save_scheduler_facts = true;
      this.save_stk_facts       = false;
      // Here input_file is the constructor parameter, which shadows the static field, so this path
      // uses the name as given, not the escaped form stored above.
      this.master_inputs_xls         = path+sep+"xls"+sep+input_file;
      this.template_definition_xls   = path+sep+"xls"+sep+"templates.xls";
      this.attribute_inheritance_rules_xls = path+sep+"xls"+sep+"attribute_inheritance_rules_xls.xls";
      this.mission_analysis_database_xls = path+sep+"xls"+sep+"mission_analysis_database_xls.xls";
      this.value_aggregation_xls = path+sep+"xls"+sep+"value_aggregation_xls.xls";
      this.requirement_satisfaction_xls = master_inputs_xls;
      this.logger_path = path+sep+"logs"+sep;
      // If the logger cannot be created, the error is printed and construction continues, leaving
      // logger as it was before (null on first use). Resource copies this field when it is built.
      try{this.logger = new JessLogger(logger_path);}catch(Exception e){ System.out.println(e.getMessage()); e.printStackTrace();}
      this.module_definition_clp            = path+sep+"clp"+sep+"modules.clp";
      this.template_definition_clp          = path+sep+"clp"+sep+"templates.clp";
      this.jess_functions_clp               = path+sep+"clp"+sep+"functions.clp";
      this.jess_queries_clp                 = path+sep+"clp"+sep+"queries.clp";
      this.enumeration_rules_clp            = path+sep+"clp"+sep+"enumeration_rules.clp";
      this.manifest_rules_clp               = path+sep+"clp"+sep+"manifest_rules.clp";
      this.database_completeness_clp        = path+sep+"clp"+sep+"database_completeness_rules.clp";
      this.capability_rules_clp             = path+sep+"clp"+sep+"capability_rules.clp";
      this.satisfaction_rules_clp           = path+sep+"clp"+sep+"satisfaction_rules2.clp";
      this.demand_rules_clp                 = path+sep+"clp"+sep+"demand_rules.clp";
      this.cost_estimation_rules_clp        = path+sep+"clp"+sep+"cost_estimation_rules.clp";
      this.mass_budget_rules_clp            = path+sep+"clp"+sep+"mass_budget_rules.clp";
      this.sat_configuration_rules_clp      = path+sep+"clp"+sep+"sat_configuration_rules.clp";
      this.launch_vehicle_selection_rules_clp = path+sep+"clp"+sep+"launch_vehicle_selection_rules2.clp";
      this.standard_bus_selection_rules_clp = path+sep+"clp"+sep+"standard_bus_selection_rules.clp";
      this.links_rules_clp                  = path+sep+"clp"+sep+"links_rules3.clp";
      this.antenna_design_algorithm_clp     = path+sep+"clp"+sep+"antenna_design_algorithm_rules.clp";
      this.design_antennas_rules_clp        = path+sep+"clp"+sep+"design_antennas_rules.clp";
      this.design_user_antennas_rules_clp   = path+sep+"clp"+sep+"design_user_antennas_rules.clp";
      this.RF_spectrum_rules_clp            = path+sep+"clp"+sep+"RF_spectrum_rules_TDRS2.clp";
      this.scheduler_rules_clp              = path+sep+"clp"+sep+"scheduler_rules10.clp";
      this.paths_rules_clp                  = path+sep+"clp"+sep+"paths_rules2.clp";
      this.preprocess_paths_rules_clp       = path+sep+"clp"+sep+"preprocess_paths_rules3.clp";
      this.orbit_rules_clp                  = path+sep+"clp"+sep+"orbit_rules.clp";
      this.payload_design_rules_clp         = path+sep+"clp"+sep+"payload_design_rules2.clp";
      this.subsystem_mass_budget_rules_clp  = path+sep+"clp"+sep+"subsystem_mass_budget_rules.clp";
      this.deltaV_budget_rules_clp          = path+sep+"clp"+sep+"deltaV_budget_rules.clp";
      this.payload_cost_estimation_rules_clp    = path+sep+"clp"+sep+"payload_cost_estimation_rules.clp";
      this.bus_cost_estimation_rules_clp        = path+sep+"clp"+sep+"bus_cost_estimation_rules.clp";
      this.launch_cost_estimation_rules_clp     = path+sep+"clp"+sep+"launch_cost_estimation_rules.clp";
      this.ops_cost_estimation_rules_clp     	= path+sep+"clp"+sep+"ops_cost_estimation_rules.clp";
      this.ground_cost_estimation_rules_clp     = path+sep+"clp"+sep+"ground_cost_estimation_rules.clp";
      this.service_fees_estimation_rules_clp    = path+sep+"clp"+sep+"service_fees_estimation_rules.clp";
      this.hard_constraints_clp                 = path+sep+"clp"+sep+"hard_constraints.clp";
      this.generic_enumerator_clp               = path+sep+"clp"+sep+"generic_enumerator.clp";
      this.stk_enumeration_rules_clp            = path+sep+"clp"+sep+"stk_enumeration_rules.clp";
      this.coverage_estimation_clp              = path+sep+"clp"+sep+"coverage_estimation_rules.clp";
      this.assets_rules_clp                     = path+sep+"clp"+sep+"assets_rules.clp";
      this.simulations_path       = path+sep+"sim"+sep;
      this.modulation_db          = path+sep+"sim"+sep+"ModulationsDB";
      this.coverage_nn_path       = path+sep+"sim"+sep+"coverageNN"+sep;
      // coverage_nn_path already ends with a separator, so the file name is appended directly.
      this.neural_networs_paths   = coverage_nn_path+"nn_paths.txt";
      this.coverage_ground_database = path+sep+"sim"+sep+"coverage_ground_DB.csv";
      this.coverage_space_database  = path+sep+"sim"+sep+"coverage_space_DB.csv";
      this.nDays  = 1;
      this.epoch  = "1 Apr 2013";
      this.tStart = 0;
      this.tStop  = nDays*86400;
      this.nStep  = 1440;
      // tStop is one day of 86400 seconds. The subtraction and division run in int, and only the
      // result widens to double: 86400/1440 gives exactly 60.0 here, but with 7 steps the fraction
      // would be dropped, giving 12342.0.
      this.tStep  = (tStop - tStart)/nStep;
      this.max_hops   = 3;
      this.CI         = 0.85; // Coverage Interval of Confidence
      // The folder name gets the same separator escaping as the input file; an empty folder leaves
      // stk_path ending with the separator after sim.
      this.stk_path       = path+sep+"sim"+sep+stk_folder.replaceAll("" + sep + sep + "", "" + sep + sep + sep + sep + "");
      this.facility_db    = path+sep+"sim"+sep+"stkFacility.fd";
      // The map has to exist before the fill method runs, since that method only puts into it.
      this.subSatellitePoints = new HashMap();  createSubSatellitePointValues();
      this.antennas_learning_factor = 1.00;
      this.bus_learning_factor      = 1.00;
      this.payloads_learning_factor = 1.00;
      this.lifetime     = 10;
      this.time_horizon = 29;
      this.replenishment = true;
      this.hosted_payload_pricing_model = "ratio-based";
      this.hosted_payload_bus = "B702MP";
      this.pareto_metrics = new ArrayList();
      this.pareto_metrics.add("lifecycle_cost");
      this.pareto_metrics.add("benefit");
      this.pareto_metric_types = new ArrayList();
      this.pareto_metric_types.add("SIB");
      this.pareto_metric_types.add("LIB");
      this.util_metrics = new ArrayList();
      this.util_metrics.add("lifecycle_cost");
      this.util_metrics.add("benefit");
      this.util_metric_types = new ArrayList();
      this.util_metric_types.add("SIB");
      this.util_metric_types.add("LIB");
      this.util_metric_weights = new ArrayList();
      this.util_metric_weights.add(0.5);
      this.util_metric_weights.add(0.5);
      this.TEST  = true;
      this.DEBUG_SCHEDULE = false;
      this.WATCH = false;
      this.TALK  = false;
      this.MEMORY_SAVE  = false;
      this.WHO   = "NO";
      this.search_strategy = null;
      this.path_save_results = path+sep+"results";
      // Again uses the unescaped parameter name, extension included.
      this.path_save_results_files = path+sep+"results"+sep+input_file;
      this.extra_outputs = new ArrayList();
      this.extra_outputs.add("payload-cost");
      this.extra_outputs.add("bus-cost");
      this.result_type = "Matlab";
      this.instance = this; // initialize instance this way to avoid calling the constructor again within getInstance() 
   }

    /**
     * The entries are fixed, and each list's length equals its key.
     */
    private void createSubSatellitePointValues(){
        java.util.List<Double> ssp1 = new ArrayList<Double>();
        ssp1.add(-90.0);
        subSatellitePoints.put(1, ssp1);
        java.util.List<Double> ssp2 = new ArrayList<Double>();
        ssp2.add(-90.0);
        ssp2.add(90.0);
        subSatellitePoints.put(2, ssp2);
        java.util.List<Double> ssp3 = new ArrayList<Double>();
        ssp3.add(-120.0);
        ssp3.add(-30.0);
        ssp3.add(90.0);
        subSatellitePoints.put(3, ssp3);
        java.util.List<Double> ssp4 = new ArrayList<Double>();
        ssp4.add(-120.0);
        ssp4.add(-40.0);
        ssp4.add(90.0);
        ssp4.add(180.0);
        subSatellitePoints.put(4, ssp4);
        java.util.List<Double> ssp5 = new ArrayList<Double>();
        ssp5.add(-120.0);
        ssp5.add(-40.0);
        ssp5.add(180.0);
        ssp5.add(90.0);
        ssp5.add(25.0);
        subSatellitePoints.put(5, ssp5);
    }
 
    public static Params getInstance(){
      // Only the first call, or the first after clearInstance, builds a new object from SCAN's
      // static path, input file and STK folder. Later calls return whatever the last constructor
      // stored.
      if( instance == null ){ instance = new Params(SCAN.path,SCAN.input_file,SCAN.stk_folder); }
      return instance;
    }

    /**
     * The next getInstance then re-runs the constructor, which also resets every static setting to
     * its default.
     */
    public static void clearInstance(){ instance = null; }

    /**
     * Changes only path; the spreadsheet, rule, simulation and result paths derived from it in the
     * constructor keep their old values.
     */
    public void setPath(String path) { this.path = path; }

    /**
     * TALK is static, so this switches the flag for all code, not just this object.
     */
    public void setTalk(boolean talk) { TALK = talk; }

}
