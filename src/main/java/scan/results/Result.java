/*
 * Holds the outcome of evaluating one architecture in a Jess engine: its benefit and lifecycle
 * cost, the architecture itself and, depending on flags in Params, copies of facts from several
 * modules. The main constructor reads all of these from the engine held by a Resource, storing
 * each module's facts as Element objects in a map keyed by upper-case module name. Results are
 * then compared by Pareto dominance and distance, and exported to a MATLAB file or a text summary.
 * The one-argument constructor makes a placeholder for an architecture whose evaluation failed,
 * with no architecture and zero benefit and cost.
 */
package scan.results;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLStructure;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import jess.Fact;

import scan.Params;
import scan.Resource;
import scan.elements.Architecture;
import scan.elements.Element;
import scan.elements.Variant;

public class Result implements Serializable {
    private static final long serialVersionUID = -4511498591857202099L;
    
    /**
     * Keys are module names such as "MANIFEST"; each list holds the facts queried for that module,
     * in query order.
     */
    private final HashMap<String, List<Element>> elements;
    private final double benefit;
    private double cost;
    private double crowding_distance;
    /**
     * Target file of save2MATLAB, and the value ResultCollection writes in its path column.
     */
    public String path;
    private Architecture arch;
    private final double time;
    private final int resource_id;
    private final int id;
    private final String arch_id;   // Used if an error occurs while computing mission utility
        
    /**
     * Placeholder for a failed evaluation: arch stays null, which toString checks to print the
     * error line instead of a summary.
     */
    public Result(String arch_id) {
        this.arch = null;
        this.id = -1;
        this.arch_id = arch_id;
        this.elements = new HashMap();
        this.benefit = 0.0;
        this.cost = 0.0;
        this.crowding_distance = 0.0;
        this.path = Params.path_save_results_files + "\\" + arch_id + ".mat";
        this.time = 0.0;
        this.resource_id = -1;              
    }
    
    public Result(int id, Resource res, double time) throws Exception {
        this.time = time;
        this.id = id;
        this.resource_id = res.getId();
        this.elements = new HashMap();
        // Takes the first ARCHITECTURE fact whose id is not nil; the query must return at least
        // one fact or get(0) throws.
        this.arch = new Architecture(res.getQueryBuilder().makeQuery("MANIFEST::ARCHITECTURE (id ?id&~nil)").get(0));
        if(Params.save_manifest_facts)
            this.saveManifestFacts(res);
        if(Params.save_basic_facts) {
            this.saveCapabilitiesFacts(res);
            this.saveSatisfactionFacts(res);
            this.saveDemandFacts(res);
        }
        if(Params.save_scheduler_facts) {
            this.saveSchedulerFacts(res);
            this.saveLinksFacts(res);
        }
        if(Params.save_stk_facts)
            this.saveSTKFacts(res);
        
        // Without performance computation the benefit is a uniform random number in [0, 1),
        // written back to the architecture so its variables agree with this field.
        if(!Params.compute_perf) {
            this.benefit = (new Random()).nextDouble();
            arch.setVariable("benefit", this.benefit);
        }
        else {
            // The benefit may be stored as an Integer rather than a Double
            Object benefitObj = this.arch.getVariable("benefit");
            this.benefit = benefitObj instanceof Integer ?
                    1.0 * ((Integer)benefitObj).intValue() : ((Double) benefitObj).doubleValue();
        }
        // A lifecycle-cost of any other class, or none at all, leaves cost at its default of 0.0.
        if(this.arch.getVariable("lifecycle-cost") instanceof Integer)
            this.cost = ((Integer) this.arch.getVariable("lifecycle-cost")).intValue();
        else if(this.arch.getVariable("lifecycle-cost") instanceof Double)
            this.cost = ((Double) this.arch.getVariable("lifecycle-cost")).doubleValue();
        
        this.crowding_distance = 0.0;
        // The id read from the architecture names the .mat file.
        this.arch_id = this.arch.getVariableAsString("id");
        this.path = Params.path_save_results_files + File.separator + arch_id + ".mat";
    }    
    
    public Double getBenefit() {
        return this.benefit;
    }
    
    public Double getCost() {
        return this.cost;
    }
    
    public Architecture getArch() {
        return this.arch;
    }
    
    public HashMap<String, List<Element>> getAllElements() {
        return this.elements;
    }
    
    public Double getCrowdingDistance() {
        return this.crowding_distance;
    }
    
    public void setCrowdingDistance(Double crowd_distance) {
        this.crowding_distance = crowd_distance;
    }
    
    /**
     * Keys come out in HashMap iteration order, which is not sorted.
     */
    public String[] getKeys() {
        Object[] keyArray = this.elements.keySet().toArray();
        String[] keys = new String[keyArray.length];
        for(int i = 0; i < keys.length; i++) {
            keys[i] = (String) keyArray[i];
        }
        
        return keys;
    }
    
    /**
     * Keys are stored upper case, so the lookup ignores the caller's case; when absent it prints
     * the known keys, each preceded by ", ", and returns null.
     */
    public List<Element> getModuleElements(String module) {
        module = module.toUpperCase();
        List<Element> el = elements.get(module);
        if(el != null) {
            return el;
        }
        
        String[] keys = this.elements.keySet().toArray(new String[0]);
        String names = "";
        for(String key : keys) {
            names += ", " + key;
        }
        
        System.out.println("Module " + module + " not available. Try " + names);
        return null;
    }
    
    /**
     * The template match ignores case. The module must have been saved, since an unknown module
     * gives a null list from the map.
     */
    public List<Element> getElements(String module, String template) {
        List<Element> els = new ArrayList<>();
        List<Element> tmp = this.elements.get(module.toUpperCase());
        for(int i = 0; i < tmp.size(); i++) {
            if(tmp.get(i).getTemplate().equalsIgnoreCase(template))
                els.add(tmp.get(i));
        }
        
        return els;
    }
    
    public boolean isEmpty() {
        return this.elements.isEmpty();
    }
    
    /**
     * Each element is cleared before its list and the map are emptied, then the architecture is
     * cleared too.
     */
    public void clear() {
        for(String key : this.elements.keySet()) {
            List<Element> list = this.elements.get(key);
            for(Element el : list) {
                el.clear();
            }
            list.clear();
        }
        this.elements.clear();
        this.arch.clearArch();
    }
    
    private void saveManifestFacts(Resource res) throws Exception {
        // Facts from all seven MANIFEST templates are gathered into one list, in query order, and
        // stored under a single key.
        List facts = new ArrayList<>();
        
        facts.addAll(res.getQueryBuilder().makeQuery("MANIFEST::CONSTELLATION"));
        facts.addAll(res.getQueryBuilder().makeQuery("MANIFEST::SATELLITE"));
        facts.addAll(res.getQueryBuilder().makeQuery("MANIFEST::ANTENNA"));
        facts.addAll(res.getQueryBuilder().makeQuery("MANIFEST::PAYLOAD"));
        facts.addAll(res.getQueryBuilder().makeQuery("MANIFEST::GROUND-STATION"));
        facts.addAll(res.getQueryBuilder().makeQuery("MANIFEST::SERVICE"));
        facts.addAll(res.getQueryBuilder().makeQuery("MANIFEST::USER"));
        elements.put("MANIFEST", facts2elements(facts));
    }
    
    private void saveCapabilitiesFacts(Resource res) throws Exception {
        List facts = new ArrayList<>();
        
        facts.addAll(res.getQueryBuilder().makeQuery("CAPABILITIES::REQUIREMENT"));
        facts.addAll(res.getQueryBuilder().makeQuery("CAPABILITIES::CAPABILITY"));
        this.elements.put("CAPABILITIES", facts2elements(facts));
    }
    
    private void saveSatisfactionFacts(Resource res) throws Exception {
        List facts = new ArrayList<>();
        
        facts.addAll(res.getQueryBuilder().makeQuery("SATISFACTION::USER"));
        facts.addAll(res.getQueryBuilder().makeQuery("SATISFACTION::OBJECTIVE"));
        facts.addAll(res.getQueryBuilder().makeQuery("SATISFACTION::STAKEHOLDER"));
        this.elements.put("SATISFACTION", facts2elements(facts));
    }
    
    private void saveSchedulerFacts(Resource res) throws Exception {
        List facts = new ArrayList<>();
        
        facts.addAll(res.getQueryBuilder().makeQuery("SCHEDULER::SCH-CONTACT"));
        facts.addAll(res.getQueryBuilder().makeQuery("SCHEDULER::REQ-CONTACT"));
        this.elements.put("SCHEDULER", facts2elements(facts));
    }
    
    private void saveDemandFacts(Resource res) throws Exception {
        List facts = new ArrayList<>();
        
        facts.addAll(res.getQueryBuilder().makeQuery("DEMAND::PAIR"));
        this.elements.put("DEMAND", facts2elements(facts));
    }
    
    private void saveLinksFacts(Resource res) throws Exception {
        List facts = new ArrayList<>();
        
        facts.addAll(res.getQueryBuilder().makeQuery("LINKS::RF-LINK-BUDGET"));
        facts.addAll(res.getQueryBuilder().makeQuery("LINKS::OPT-LINK-BUDGET"));
        this.elements.put("LINKS", facts2elements(facts));
    }
    
    private void saveSTKFacts(Resource res) throws Exception {
        List facts = new ArrayList<>();
        
        facts.addAll(res.getQueryBuilder().makeQuery("STK::VISIBILITY-WINDOW"));
        facts.addAll(res.getQueryBuilder().makeQuery("STK::EXPLANATION-WINDOW"));
        this.elements.put("STK", facts2elements(facts));
    }
    
    /**
     * Each Jess Fact is wrapped in a new Element, keeping the order of the input list.
     */
    private List facts2elements(List<Fact> facts) throws Exception {
        List els = new ArrayList<>();
        
        for(Fact f : facts) {
            els.add(new Element(f));
        }
        return els;
    }   

    /**
     * Pareto comparison where higher benefit and lower cost are better: 1 when this result is no
     * worse in both and better in one, -1 for the reverse, 0 when both are equal or each wins on
     * one. Example: (0.8, 1000) against (0.7, 1200) gives 1; (0.8, 1300) against (0.7, 1200) gives
     * 0.
     */
    public int dominates(Result r2) {
        double benefitDiff = this.getBenefit() - r2.getBenefit();
        double costDiff = this.getCost() - r2.getCost();

        if(benefitDiff >= 0 && costDiff <= 0 && (benefitDiff != 0 || costDiff != 0)) {
            return 1;
        }
        else if(benefitDiff <= 0 && costDiff >= 0 && (benefitDiff != 0 || costDiff != 0)) {
            return -1;
        }
        return 0;
    }

    /**
     * Euclidean distance with cost divided by 8000 first. Example: benefits 0.5 and 0.3 with costs
     * 4000 and 2000 give sqrt(0.2² + 0.25²) ≈ 0.320.
     */
    public double distance(Result other) {
        double normBenefit = this.benefit;
        double normCost = this.cost / 8000.0;
        double other_normBenefit = other.getBenefit();
        double other_normCost = other.getCost() / 8000.0;
        return Math.sqrt(Math.pow(normBenefit - other_normBenefit, 2) + Math.pow(normCost - other_normCost, 2));
    }

    /**
     * Builds a 1x1 MATLAB struct: the three numbers become 1x1 doubles through Variant, and each
     * saved module becomes a 1xN cell field holding one struct per element.
     */
    public MLStructure toMATLABStructure() {
        int[] dim = {1, 1};
        MLStructure ret = new MLStructure("Result", dim);
        ret.setField("benefit", (new Variant(this.benefit)).toMATLABValue());
        ret.setField("cost", (new Variant(this.cost)).toMATLABValue());
        ret.setField("crowding_distance",(new Variant(this.crowding_distance)).toMATLABValue());

        for(String key : this.elements.keySet()) {
            int[] dims = {1, this.elements.get(key).size()};
            MLCell structs = new MLCell(key, dims);
            int i = 0;
            for(Element el : elements.get(key)) {
                structs.set(el.toMATLABStructure(), i++);
            }
            ret.setField(key, structs);
        }
        return ret;
    }
    
    public void clearElements() {
        this.elements.clear();
    }
    
    /**
     * Writes a MAT file at path containing only the struct built by toMATLABStructure.
     */
    public void save2MATLAB() throws IOException {
        MatFileWriter writer = new MatFileWriter();
        
        List results = new ArrayList<>();
        results.add(this.toMATLABStructure());        
        writer.write(path, results);
    }
    
    /**
     * Placeholder results print a single error line; evaluated ones print the architecture,
     * benefit to three decimals, cost to one decimal, elapsed seconds and the resource id.
     */
    @Override
    public String toString() {
        String text = "";
        if(arch == null)
            return "************** ERROR while evaluating architecture " + this.arch_id + " **************\n\n";
        
        text += "************** Architecture " + String.valueOf(this.id) + " has been evaluated **************\n";
        text += arch.toString() + "\n";
        text += "Benefit = " + String.format("%.3f", this.benefit) + "\n";
        text += "Lifecycle cost = " + String.format("%.1f", this.cost) + "\n";
        text += "Time elapsed: " + String.format("%.3f", this.time) + " sec\n";
        text += "Architecture evaluated by resource " + String.valueOf(this.resource_id) + "\n\n";        
        return text;
    }
}
