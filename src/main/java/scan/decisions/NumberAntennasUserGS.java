package scan.decisions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jess.Fact;

import scan.ArchTradespaceExplorer;
import scan.elements.Architecture;
import scan.elements.Element;
import scan.utils.QueryBuilder;

/**
 * Extension of the Decision class. 
 *
 */
public class NumberAntennasUserGS extends Decision {
	
	/**
	 * The number of antennas in each ground station given its id
	 */
	private HashMap<String, Integer> n_antennas_available; 
	
	/**
	 * Max number of antennas that can be selected per antenna slot of a ground station. 
	 */
	private int max_N_antennas;

	/**
	 * Basic constructor
	 * @param f
	 * @throws Exception
	 */
	public NumberAntennasUserGS(Fact f) throws Exception {
		super(f);
		n_antennas_available = new HashMap<String, Integer>(); 
	}

	@Override
	public void initializeValues(Architecture ref_arch) throws Exception {
		
		// get list of available ground stations
		List<String> gs_list = (List<String>) ref_arch.getVariable("available-user-ground-stations");
		
		// Each listed station must exist in the database: el.get(0) takes the first match and
		// throws if there is none.
		QueryBuilder qb = ArchTradespaceExplorer.getInstance().getResource().getQueryBuilder();
		
		for ( String gs : gs_list ){
			// look up the ground station in the database
			List<Element> el = qb.query("DATABASE::GROUND-STATION (id " + gs + ")");
			
			// count number of antennas
			int n_ant = ((List)el.get(0).getVariable("antennas")).size();
			
			// The antenna count sets the length of that station's encoded string, one character
			// per antenna slot.
			this.n_antennas_available.put(gs, n_ant);
		}
		
		
		// get the max-antennas-user-ground-stations from ref-arch
		this.max_N_antennas = (Integer) ref_arch.getVariable("max-antennas-user-ground-stations");
		
	}

	@Override
	public void getRandomValue(Architecture arch) throws Exception {
		
		List<String> ret = new ArrayList<String>();
		
		ArrayList<String> user_gs = (ArrayList<String>) arch.getVariable("user-ground-stations");
		
		// populate the list of selected antennas
		for ( String gs : user_gs ){
			// get the number of antennas 
			char[] nAnt = new char[this.n_antennas_available.get(gs)];
			// set randomly
			for ( int i = 0 ; i < this.n_antennas_available.get(gs); i++ ){
				// The encoding holds one digit per antenna slot, from 0 to max_N_antennas. It is
				// exact only while max_N_antennas is at most 9, since a draw of 10 stores '1'.
				// With 3 antennas and a max of 2, a result might be "021".
				nAnt[i] = (""+rnd.nextInt(this.max_N_antennas+1)).charAt(0);
			}
			
			// Every station ends with at least one antenna selected.
			ret.add(new String(repairZeros(nAnt)));
		}
		// set the value
		arch.setVariable(name, ret);
	}

	

	/**
	 * Mutates one element of the antennas array of a random ground station
	 * @param arch the architecture that will be mutated
	 */
	@Override
	protected void mutateDecisionValue(Architecture arch) throws Exception {
		
		// get the current antennas list (one string per ground station)
		ArrayList res = (ArrayList) arch.getVariable(name);
		ArrayList<String> user_gs = (ArrayList<String>) arch.getVariable("user-ground-stations");
		
		// select one value at random
		if (res.size() > 0){ // if not empty
			// The index is drawn over user_gs, so this relies on both lists having the same
			// length.
			int index = rnd.nextInt(user_gs.size());
			
			// A stored value may come back as a number, losing leading zeros: "012" reads as "12"
			// and is padded back below.
			char[] antenna = (res.get(index) + "").toCharArray();
			
			// pad with zeros if the length does not match the ground station
			if ( antenna.length != this.n_antennas_available.get(user_gs.get(index))){
				antenna = fixWithZeros (antenna, this.n_antennas_available.get(user_gs.get(index)) );
			}
			
			
			// change this value at random
			antenna[rnd.nextInt(antenna.length)] = 
					(""+rnd.nextInt(this.max_N_antennas+1)).charAt(0);

			res.set(index, new String(repairZeros(antenna)));
			
			arch.setVariable(name, res);
			
		}// end if not empty
		
		// repair 
		recursiveRepair(arch);
	}

	@Override
	protected void repairDecisionValue(Architecture arch) throws Exception {
		
		ArrayList<String> user_gs = (ArrayList<String>) arch.getVariable("user-ground-stations");
		ArrayList<String> an_gs = (ArrayList<String>) arch.getVariable(name);

		// check the length of the array first
		if ( an_gs.size() != user_gs.size() ){
			// generate a new random list 
			getRandomValue(arch);
			return;
		}
		
		// check number of deployed antennas per ground station
		for ( int i = 0 ; (i < an_gs.size()); i++ ){

			// Any station whose string length differs from its antenna count causes the whole list
			// to be regenerated.
			if ((an_gs.get(i) +"").length() != this.n_antennas_available.get(user_gs.get(i)))
			{
				// generate a new random list
				getRandomValue(arch);
			}
		}
		
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void crossover(Architecture father, Architecture mother, List<Architecture> children) throws Exception {
		
		// get father ground stations 
		ArrayList<String> father_gs = (ArrayList<String>) father.getVariable("user-ground-stations");
		
		// get mother ground stations
		ArrayList<String> mother_gs = (ArrayList<String>) mother.getVariable("user-ground-stations");
		
		
		// for every child crossover the antenna selection 
		for ( Architecture c : children){
			
			ArrayList<String> child_gs = (ArrayList<String>) c.getVariable("user-ground-stations");
			ArrayList<String> res = new ArrayList<String>();

			// for every user gs in child
			for ( int i = 0; i < child_gs.size(); i++ ){
				
				// The child's stations are matched to each parent by name, ignoring case; -1 means
				// that parent lacks the station.
				int mother_i = index(mother_gs, child_gs.get(i));
				int father_i = index(father_gs, child_gs.get(i));
				
				char[] father_an = new char[0];
				char[] mother_an = new char[0];

				
				if (father_i>-1){
					// get father antennas
					father_an = (((ArrayList) father.getVariable(name)).get(father_i) +"").toCharArray();
					// fix antennas if necessary 
					if (father_an.length !=  this.n_antennas_available.get(child_gs.get(i))){
						father_an = fixWithZeros (father_an, this.n_antennas_available.get(child_gs.get(i)));
					}
				}
				
				if (mother_i>-1){
					// get mother antennas
					mother_an = (((ArrayList) mother.getVariable(name)).get(mother_i) +"").toCharArray();
					// fix antennas if necessary 
					if (mother_an.length !=  this.n_antennas_available.get(child_gs.get(i))){
						mother_an = fixWithZeros (mother_an, this.n_antennas_available.get(child_gs.get(i)));
					}
				}
				

				
				// if both parents have
				if ( (mother_i!=-1) && (father_i!=-1) ) {// both parents have this ground station
					// get the number of antennas for the 
					char[] child_an = new char[this.n_antennas_available.get(child_gs.get(i))];
					// instantiate the number of available antennas
					for ( int j = 0; j < this.n_antennas_available.get(child_gs.get(i)); j++ ){
						// Both parent arrays were fitted to this station's length above, so
						// indexing by j is in range. Each slot comes from either parent with equal
						// chance.
						child_an[j] = 
								(rnd.nextBoolean())? father_an[j]:mother_an[j];
						
					}
					
					res.add(new String(repairZeros(child_an)));
				} else if ( (mother_i!=-1) && (father_i==-1) ){
					// simply copy the value from the mother
					res.add(new String(mother_an));
				} else if ( (mother_i==-1) && (father_i!=-1) ){
					// simply copy the value from the father
					res.add(new String(father_an));
				} else { // node available in none of the parents, create random 
					char[] child_an = new char[this.n_antennas_available.get(child_gs.get(i))];
					// instantiate randomly
					for ( int j = 0; j < this.n_antennas_available.get(child_gs.get(i)); j++ ){
						child_an[j] = (""+rnd.nextInt(this.max_N_antennas+1)).charAt(0);
					}
					res.add(new String(repairZeros(child_an)));
				}
			}
			
			// set into the child
			c.setVariable(name, res);
		}
		
	}

	/**
	 * Returns the first case-insensitive match, or -1.
	 */
	private int index(ArrayList<String> arr, String string) {
		for ( int i = 0; i < arr.size(); i++ ){
			if (arr.get(i).equalsIgnoreCase(string)){
				return i;
			}
		}
		
		return -1;
		
	}

	@Override
	protected List<DecisionOption> listDecisionOptions(Architecture arch) throws Exception {
		return new ArrayList<DecisionOption>();
	}

	@Override
	public void distance(Architecture arch, DecisionOption option) throws Exception {
		
		
	}

	@Override
	public boolean checkConsistency(Architecture arch) throws Exception {
		// 1: check the length of the ground station array vs. the set of selected antennas
		ArrayList<String> user_gs = (ArrayList<String>) arch.getVariable("user-ground-stations");
		ArrayList<String> an_gs = (ArrayList<String>) arch.getVariable(name);
		
		if ( user_gs.size() != an_gs.size()){
			return false;
		}
		
		// 2: check array of antennas per ground station
		for ( int i = 0; i < an_gs.size(); i++ ){
			char[] an_sel = 
					(an_gs.get(i) + "").toCharArray();
			// fix the node if necessary (leading zeros lost)
			if ( an_sel.length < this.n_antennas_available.get(user_gs.get(i)))
				an_sel = fixWithZeros (an_sel, this.n_antennas_available.get(user_gs.get(i)));
			// check the length 
			if ( an_sel.length != this.n_antennas_available.get(user_gs.get(i))){
				return false;
			}// check the selection parameter 
			else {
				for ( int j = 0; j < an_sel.length; j++ ){
					// Any non-digit character makes parseInt throw instead of returning false.
					if ( Integer.parseInt(an_sel[j]+"") > this.max_N_antennas)
						return false;
				}
				
			}
		}
		
		// 3 : finish and return true
		
		return true;
	}


	/**
	 * If every slot is zero, one random slot becomes '1'. An empty array makes nextInt(0) throw.
	 */
	private char[] repairZeros(char[] numAnts) {
		int sum = 0;
		for (int i = 0; i < numAnts.length; i++) {
			sum += Integer.parseInt(Character.toString(numAnts[i]));
		}
		// make sure at least one antenna is selected
		if (sum == 0) {
			numAnts[rnd.nextInt(numAnts.length)] = '1';
		}
		return numAnts;
	}
	
	/**
	 * A shorter input is left-padded with zeros ("12" to length 3 gives "012"). A longer one keeps
	 * its rightmost characters ("0012" to length 3 gives "012").
	 */
	private char[] fixWithZeros(char[] antennas, Integer length) {
		// fix arrays
		char[] ret = new char[length];
		// number of leading zeros to pad
		int zeros = length - antennas.length;
		for ( int i = 0; i < ret.length; i++ ){
			if (i<zeros){
				ret[i] = '0';
			} else {
				ret[i] = antennas[i-zeros];
			}
		}
		return ret;
	}

	

}
