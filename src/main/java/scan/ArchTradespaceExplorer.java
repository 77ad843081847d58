/*
 * Holds one shared exploration context: a Resource built with -1 and reset at construction, the
 * current decision list, and a running counter used to number generated architectures. initialize
 * must run before searching. It takes the first MANIFEST::ARCHITECTURE fact as the reference
 * architecture, rebuilds the decision tree from ENUMERATION::DECISION facts, initializes that tree
 * against the reference, and then prepares the evaluator. search leaves both population generation
 * and execution to the given SearchStrategy.
 */
package scan;

import java.util.List;

import jess.Fact;

import scan.decisions.Decision;
import scan.decisions.DecisionTree;
import scan.elements.Architecture;
import scan.results.ResultCollection;
import scan.search.SearchStrategy;

public class ArchTradespaceExplorer {
    private static ArchTradespaceExplorer instance;
    public final Resource resource;
    public List<Decision> decisions;
    int arch_counter;

	private ArchTradespaceExplorer() throws Exception {
        resource = new Resource(-1);
        resource.reset();
        arch_counter = 0;
    }
    /**
     * The first call builds the instance, and so resets the Resource; later calls return that same
     * object.
     */
    public static ArchTradespaceExplorer getInstance() throws Exception {
        if (instance == null)
            instance = new ArchTradespaceExplorer();
        return instance;
    }

    public void setDecisions(List<Decision> decisions) { this.decisions = decisions; }
    public List<Decision> getDecisions() { return decisions; }
    public Resource getResource() { return resource; }
    /**
     * Returns the value after incrementing, so the first number handed out is 1.
     */
    public int incArchCount() { arch_counter++; return arch_counter; }

    public void initialize() throws Exception {
        System.out.print("Creating reference architecture... ");
        List<Fact> archs = resource.getQueryBuilder().makeQuery("MANIFEST::ARCHITECTURE");
        // Uses the first returned fact; an empty query result makes get(0) throw
        // IndexOutOfBoundsException.
        Architecture.setRefArchitecture(archs.get(0));
        System.out.println("DONE");

        System.out.print("Creating decision tree... ");

        createDecisionTree();
        // Must follow createDecisionTree, since it walks the freshly built tree from its root
        // using the reference architecture.
        DecisionTree.getInstance().getRoot().recursiveInitialize(Architecture.getRefArchitecture());
        System.out.println("DONE");

        System.out.println("Creating architecture evaluator: ");
        ArchitectureEvaluator.getInstance().init();
    }

    public ResultCollection search(SearchStrategy search_strategy) throws Exception {
        List pop = search_strategy.generatePopulation();
        return search_strategy.run(pop);
    }

    public void createDecisionTree() throws Exception {
        // The tree is cleared before each rebuild, and dependencies are linked only after every
        // decision fact has been added.
        DecisionTree.getInstance().reset();
        List<Fact> decision_facts = resource.getQueryBuilder().makeQuery("ENUMERATION::DECISION");
        for(Fact f : decision_facts)
            DecisionTree.getInstance().addDecision(f, resource.getRete().getGlobalContext());
        DecisionTree.getInstance().createDecisionDependencies();
    }
}
