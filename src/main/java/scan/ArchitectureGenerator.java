/*
 * Builds populations of architectures. generatePopulation enumerates the full factorial tradespace
 * in a Jess engine by running four modules in a fixed order, then wraps every
 * MANIFEST::ARCHITECTURE fact that has a non-nil id. The random generators instead walk the shared
 * decision tree from its root: each decision picks a random value, and the walk then recurses into
 * that decision's post-decisions. Each random result is named "sm" plus the explorer's counter. An
 * inconsistent random or test architecture terminates the JVM instead of being returned. Only
 * generatePopulation stores its list in the field read by getPopulation.
 */
package scan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jess.Fact;
import jess.Rete;

import scan.decisions.Decision;
import scan.decisions.DecisionTree;
import scan.elements.Architecture;

public class ArchitectureGenerator {
	private static ArchitectureGenerator instance;
	private List<Architecture> population; //list of architectures
    
	private ArchitectureGenerator(){
		population = new ArrayList<Architecture>();
	}
	
	public static ArchitectureGenerator getInstance(){
		if(instance == null)
			instance = new ArchitectureGenerator();
		return instance;
	}
	
	public List<Architecture> generatePopulation(Resource res){
		try{
			//Generation and filtering
			res.jessReset();
			
			// Each setFocus/run pair fires the named module's rules. The three enumerator stages
			// run in sequence, and HARD-CONSTRAINTS runs last, after all candidates exist.
			res.getRete().setFocus("GENERIC-ENUMERATOR");
			res.getRete().run();
			
			res.getRete().setFocus("GENERIC-ENUMERATOR2");
			res.getRete().run();
			
			res.getRete().setFocus("GENERIC-ENUMERATOR3");
			res.getRete().run();

			res.getRete().setFocus("HARD-CONSTRAINTS");
			res.getRete().run();
			
			List<Fact> tmp;
			
			//Create list of architectures
			tmp = res.getQueryBuilder().makeQuery("MANIFEST::ARCHITECTURE (id ?id&~nil)");
			population = new ArrayList<Architecture>();
			for(int i=0; i<tmp.size(); i++)
				population.add(new Architecture(tmp.get(i)));

			System.out.println("The full factorial tradespace contains "+tmp.size()+" architectures");

		} catch (Exception e) {
			// Any exception is rethrown as an unchecked one with the cause attached, so the method
			// declares no throws clause.
			throw new IllegalStateException("The full factorial tradespace could not be generated", e);
		}
		return population;
	}

    public List<Architecture> generateRandomPopulation(Resource res, int size) throws Exception {
        List<Architecture> archs = new ArrayList<Architecture>();
		for(int i = 0; i < size; i++) {
            Architecture arch = new Architecture();
            buildRandomArchitecture(arch, DecisionTree.getInstance().getRoot());
            // The counter lives in the explorer singleton, so numbering continues across calls.
            // For example, from a fresh counter, a call of size 3 yields sm1 to sm3, and a
            // following call of size 2 yields sm4 and sm5.
            int narchs = ArchTradespaceExplorer.getInstance().incArchCount();
            arch.setVariable("id", "sm" + narchs);
            if(!arch.checkConsistency()) {
                System.err.println("Inconsistent random architecture: " + arch.toFactString());
                // Ends the JVM with status 1 instead of throwing, so the caller never sees the
                // inconsistent architecture.
                System.exit(1);
            }
            else
                archs.add(arch);
        }
        return archs;
    }

    /*
     * Half the population gets random empty orbits and is then repaired through the
     * payload-assignment decision; the other half is kept as randomly built
     */
    public List<Architecture> generatePseudoRandomPopulation(int size) throws Exception {
        List<Architecture> archs = new ArrayList<Architecture>();
		// Integer division splits the work. For size 5, this loop makes 2 repaired architectures
		// and the second loop makes 3 plain ones.
		for(int i = 0; i < size/2; i++) {
            Architecture arch = new Architecture();
            buildRandomArchitecture(arch, DecisionTree.getInstance().getRoot());
            arch.setRandomEmptyOrbits(1);
            // The repair runs after the empty orbits are set, and before the id is assigned and
            // consistency is checked.
            DecisionTree.getInstance().getDecision("payload-assignment").recursiveRepair(arch);

            int narchs = ArchTradespaceExplorer.getInstance().incArchCount();
            arch.setVariable("id", "sm" + narchs);
            if(!arch.checkConsistency()) {
                System.err.println("Inconsistent random architecture: " + arch.toFactString());
                System.exit(1);
            }
            else
                archs.add(arch);
        }

        for(int i = 0; i < size - size/2; i++) {
            Architecture arch = new Architecture();
            buildRandomArchitecture(arch, DecisionTree.getInstance().getRoot());
            int narchs = ArchTradespaceExplorer.getInstance().incArchCount();
            arch.setVariable("id", "sm" + narchs);
            if(!arch.checkConsistency()) {
                System.err.println("Inconsistent random architecture: " + arch.toFactString());
                System.exit(1);
            }
            else
                archs.add(arch);
        }
        return archs;
    }
	

    /**
     * Depth-first: each decision draws its value on arch before its post-decisions are visited in
     * list order.
     */
    private void buildRandomArchitecture(Architecture arch, Decision d) throws  Exception {
        d.getRandomValue(arch);
        for(Decision d2 : d.getPostDecisions())
            buildRandomArchitecture(arch, d2);
    }


	
	public List<Architecture> generateTestPopulation(Resource res) throws Exception{
		List archs = new ArrayList<Architecture>();
		// Gets only an id; every other variable keeps whatever the Architecture constructor gives
		// it.
		Architecture arch = new Architecture();
        arch.setVariable("id", "test");
        if(!arch.checkConsistency()) {
            System.err.println("Inconsistent test architecture");
            // Unlike the random generators, this path exits with status -1.
            System.exit(-1);
        }
		archs.add(arch);
		return archs;
	}
	
	public List<Architecture> getPopulation(){ return population; }
	
	public void setPopulation(List<Architecture> population){ this.population = population; }
	
	/**
	 * Batches the files in Params.stk_path whose extension is txt in any case. For example,
	 * orbits.TXT is loaded and data.csv is skipped. If the path is not a directory, listFiles
	 * returns null and the loop throws NullPointerException.
	 */
	private void load_constellation_facts(Rete r) throws Exception{
		File folder = new File(Params.stk_path);
		File[] listOfFiles = folder.listFiles();

		for (int i = 0; i < listOfFiles.length; i++) {
			
			String path = listOfFiles[i].getAbsolutePath();
			String file_name = listOfFiles[i].getName();
			
			//Get the file's extension (e.g., csv)
			String[] tmp = file_name.split("\\.");
			// A name without a dot is returned whole by split, so a file named exactly txt is also
			// batched.
			String extension = tmp[tmp.length-1];
			
			//Load file only if it's a .txt file
			if(extension.equalsIgnoreCase("txt"))
				r.batch(path);
		}
	}
}
