/*
 * Sets up a SCAN architecture evaluator and uses it to score architectures or to build random
 * decision values. Each construction parses the config file into the static SCAN state,
 * initializes the search options and the tradespace explorer singleton, and then obtains and
 * resets the evaluator singleton. So every new wrapper resets state that other code also shares.
 * evaluate hands an Architecture to that evaluator and returns its benefit followed by its cost.
 * The remaining helpers draw random bits or values, group them per target, and turn each group
 * into a number: a binary integer for assignments, or a repaired partition packed into a long for
 * allocations.
 */
package scan.wrapper;

import java.util.ArrayList;
import java.util.Random;

import scan.ArchTradespaceExplorer;
import scan.ArchitectureEvaluator;
import scan.SCAN;
import scan.decisions.ContractModalitiesDecision;
import scan.decisions.FractionationStrategyDecision;
import scan.decisions.GroundStationsDecision;
import scan.decisions.ISLPayloadAssignmentDecision;
import scan.decisions.NetworkTypeDecision;
import scan.decisions.PayloadAllocationDecision;
import scan.decisions.PayloadAssignmentDecision;
import scan.elements.Architecture;
import scan.results.Result;
import scan.utils.BitString;
import scan.utils.NumArray;

public class EvaluatorWrapper {
    public String input_file;
    public ArchitectureEvaluator evaluator;
    /**
     * Unseeded, so the random decisions differ from run to run.
     */
    public Random rand = new Random();
    
    /**
     * @param input_file path of the config file to load
     */
    public EvaluatorWrapper(String input_file) {
        // Must be set before initialize, which parses this path and names it in any failure.
        this.input_file = input_file;
        this.initialize();
    }

    public EvaluatorWrapper() {
        this.input_file = "scan/TestCase_wgs.INPUTS";
        this.initialize();
    }

    /**
     * The order matters: the config is parsed before the flags and explorer are initialized, and
     * the evaluator is reset last. Any failure becomes an IllegalStateException, so a wrapper is
     * never left with a null evaluator.
     */
    private void initialize() {
        try {
            // 1.) Load config file:
            SCAN.parse_config_file(this.input_file);

            // 2.) Initialize all the "flags":
            SCAN.search_ops.initialize();
            ArchTradespaceExplorer explorer = ArchTradespaceExplorer.getInstance();
            explorer.initialize();
            // Empties the explorer's resource collection so nothing from an earlier run is carried
            // over.
            explorer.resource.clear();   
            
            // 3.) Get an instance of the evaluator so we can pass data:
            this.evaluator = ArchitectureEvaluator.getInstance();

            // 4.) Reset the evaluator.
            this.evaluator.reset();
        } catch (Exception ex) {
            throw new IllegalStateException("The evaluator could not be initialized from " + this.input_file, ex);
        }
    }

    /**
     * The new wrapper is discarded; it is built only for its side effects on the shared
     * singletons. The id is set before any decision is drawn for the architecture.
     */
    public static void main(String[] args) {   
        // Initialize Instance
        new EvaluatorWrapper();
        // Make architecture
        Architecture arch = new Architecture();
        // Test all decision strings
        try {
            arch.setVariable("id", "sm1");
            // Payload assigning
            NumArray pay_assigning = PayloadAssignmentDecision.getRandomValueADG(arch);


            // Payload allocation
            ArrayList<Long> pay_allocation = PayloadAllocationDecision.getRandomValueADG(arch);

            // Network type
            ArrayList<String> network_type = NetworkTypeDecision.getRandomValueADG(arch);

            // Contract modalities
            ArrayList<String> con_mods = ContractModalitiesDecision.getRandomValueADG(arch);

            // Fractionation strategy
            String frac_strategy = FractionationStrategyDecision.getRandomValueADG(arch);
            
            // ISL payload assignment
            ArrayList<Integer> isl_payloads = ISLPayloadAssignmentDecision.getRandomValueADG(arch);

            // Ground stations
            ArrayList<String> ground_stations = GroundStationsDecision.getRandomValueADG(arch);
    
            System.out.println("-----> PAYLOAD ASSIGNING: " + pay_assigning);
            System.out.println("----> PAYLOAD ALLOCATION: " + pay_allocation);
            System.out.println("----------> NETWORK TYPE: " + network_type);
            System.out.println("-----> CONTRACT MODALITY: " + con_mods);
            System.out.println("--------> FRACT STRATEGY: " + frac_strategy);
            System.out.println("-----------> ISL PAYLOAD: " + isl_payloads);
            System.out.println("-------> GROUND STATIONS: " + ground_stations);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs even after a failed draw, and prints whatever variables were set before it.
        System.out.println("\n" + arch);
    }

    /**
     * @param arch architecture to evaluate
     * @return benefit and cost, or an empty list if evaluation failed
     */
    public ArrayList<Double> evaluate(Architecture arch) {
        // Construct the storage variable
        ArrayList<Double> results = new ArrayList<Double>();

        // Any exception is printed and then swallowed. If it happens before the benefit is added,
        // the list comes back empty. If getCost throws, the list holds only the benefit.
        try {   
            // 1.) Pass data to evaluator and return results
            System.out.println("--> STARTING EVAL");
            Result res = this.evaluator.evaluateArchitecture(arch);
            System.out.println("--> FINISHED EVAL");

            // 2.) Get results
            results.add(res.getBenefit());
            results.add(res.getCost());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 3.) Return results
        return results;
    }

    public void testEvaluate() {
        Architecture arch = new Architecture();
        // Two targets with two sources each gives four random bits, so each assignment value falls
        // between 0 and 3.
        int num_consts = 2;
        int num_ants = 2;

        try {
            // Create decisions from soft constraints
            NumArray pay_assignment = this.randomAssigningDecision(num_consts, num_ants);
            arch.setVariable("id", "sm1");
            // The payload assignment goes onto the architecture before the allocation draw, which
            // receives that same architecture.
            arch.setVariable("payload-assignment", pay_assignment);
            PayloadAllocationDecision.getRandomValueADG(arch);
            
            ArrayList<Double> results = this.evaluate(arch);
            System.out.println("--> RESULTS: " + results);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the bits in order, num_from at a time, most significant bit first. For example, with
     * num_to=2, num_from=3 and bits [1,0,1,0,1,1], the groups are "101"=5 and "011"=3, giving
     * [5,3].
     */
    public NumArray randomAssigningDecision(int num_to, int num_from) {
        // get Random Assigning decision
        ArrayList<Integer> bits = this.randomAssigningBits(num_to, num_from);
        // translate to numarray
        NumArray pay_assignment = new NumArray();
        int idx = 0;
        for (int x = 0; x < num_to; x++) {
            String num = "";
            for (int y = 0; y < num_from; y++) {
                num += bits.get(idx);
                idx++;
            }
            // If num_from is 0 the group string is empty, and the conversion throws
            // NumberFormatException.
            System.out.println(num + " " + baseConversion(num, 2, 10));
            pay_assignment.add(baseConversion(num, 2, 10));
        }
        return pay_assignment;
    }

    /**
     * Returns num_to*num_from values, each 0 or 1, laid out one target after another.
     */
    public ArrayList<Integer> randomAssigningBits(int num_to, int num_from) {
        ArrayList<Integer> bits = new ArrayList<Integer>();
        for (int x = 0; x < num_to; x++) {
            for (int y = 0; y < num_from; y++) {
                bits.add(this.rand.nextInt(2));
            }
        }
        return bits;
    }

    /**
     * Every drawn value is between 1 and 3, so repair_partition never drops an entry here. Each
     * group of num_from values is repaired and then packed into one long.
     */
    public ArrayList<Long> randomPayloadAllocation(int num_to, int num_from) {
        ArrayList<Integer> design = new ArrayList<Integer>();
        for (int x = 0; x < num_to; x++) {
            for (int y = 0; y < num_from; y++) {
                design.add(rand.nextInt(3)+1);
            }
        }
        ArrayList<Long> pay_alloc = new ArrayList<Long>();
        int idx = 0;
        for (int x = 0; x < num_to; x++) {
            ArrayList<Integer> broken = new ArrayList<Integer>();
            for (int y = 0; y < num_from; y++) {
                broken.add(design.get(idx));
                idx++;
            }
            pay_alloc.add(this.repair_partition(broken).intArray2LongDec());
        }
        return pay_alloc;
    }

    /**
     * Zeros are removed before the repair. For example, [2,0,1] becomes a helper of [2,1], which
     * is passed to BitString.repairPA. An empty or all-zero partition yields [0] instead.
     */
    public NumArray repair_partition(ArrayList<Integer> partition) {
        NumArray tmp = new NumArray();

        // this is the helper bitstring
        ArrayList<Integer> helper = new ArrayList<Integer>();

        // Create the helper bitstring from the partition bitstring
        for (Integer p_bit : partition) {
            if (p_bit != 0) {
                helper.add(p_bit);
            }
        }

        if (helper.isEmpty()) {
            tmp.add(0);
        } else {
            System.out.println("--> Bitstring Helper: " + helper);

            // Repair Helper PA
            ArrayList<Integer> fixed = BitString.repairPA(helper);
            System.out.println("--> Bitstring Repair: " + fixed);
            // Add repaired bitstring to partition
            for (Integer var : fixed) {tmp.add(var);}
        }
        return tmp;
    }

    /**
     * The value is rendered in d_base and then parsed back in d_base, so the result always equals
     * the number read in s_base. For example, ("101",2,10) gives 5, and ("11",2,2) gives 3. Input
     * beyond the int range throws NumberFormatException.
     */
    public static Integer baseConversion(String number, int s_base, int d_base) {
        return Integer.parseInt(Integer.toString(Integer.parseInt(number, s_base),d_base),d_base);
    }

}
