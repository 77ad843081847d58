/*
 * Generates, mutates, recombines and measures the per-orbital-slot payload assignment, one int per
 * slot whose bits say which payloads that slot carries. Random generation and mutation both pick a
 * ground station from the reference architecture when no slot carries any payload. Crossover is
 * uniform per bit and fills exactly two children with complementary picks. Distance sums Hamming
 * distances between slot bitmasks and an option's bits.
 */
package scan.decisions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jess.Fact;

import scan.elements.Architecture;
import scan.utils.BitString;
import scan.utils.NumArray;

public class PayloadAssignmentDecision extends Decision {
    
    public PayloadAssignmentDecision(Fact f) throws Exception {
        super(f);
    }

    @Override
    public void initializeValues(Architecture ref_arch) throws Exception {
        
        return;
    }

    @Override
    public void getRandomValue(Architecture arch) throws Exception {

	List orbital_slots = (ArrayList) arch.getVariable("orbital-slots");
        List payloads = (ArrayList) arch.getVariable("payloads");
        NumArray payload_assignment = new NumArray();

        payload_assignment.clear();
            for (int i = 0; i < orbital_slots.size(); i++) {
                // Each slot draws uniformly from every subset of payloads. For example, 3 payloads
                // give nextInt(8), a value in 0..7.
                payload_assignment.add(rnd.nextInt((int) (Math.pow(2, payloads.size()))));
            }

    
	// When no slot carries a payload, a one-element ground-station list is assigned.
	if(payload_assignment.sum() == 0){
            arch.setVariable("ground-stations", getRandomGSList());
        }

        if(payload_assignment.isEmpty())
	System.out.print("hey");
        arch.setVariable(this.name, payload_assignment);
    }
    
    /**
     * Static twin of getRandomValue that writes under the fixed key "payload-assignment" and
     * returns the array. Any exception is printed and null is returned.
     */
    public static NumArray getRandomValueADG(Architecture arch) 
    {
        try
        {
            Random rnd = new Random();	
            List orbital_slots = (ArrayList) arch.getVariable("orbital-slots");
            List payloads = (ArrayList) arch.getVariable("payloads");
            NumArray payload_assignment = new NumArray();

            payload_assignment.clear();
            for (int i = 0; i < orbital_slots.size(); i++) {
                payload_assignment.add(rnd.nextInt((int) (Math.pow(2, payloads.size()))));
            }


            if(payload_assignment.sum() == 0){
                arch.setVariable("ground-stations", getRandomGSList());
            }

            if(payload_assignment.isEmpty())
            System.out.print("hey");
            arch.setVariable("payload-assignment", payload_assignment);
            return payload_assignment;
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Flips one random payload bit in one random slot. This adds or removes a single payload there
     * before the shared recursive repair runs, which can change that slot's digit count for the
     * allocation.
     */
    @Override
    public void mutateDecisionValue(Architecture arch) throws Exception
    {
        ArrayList orbital_slots = (ArrayList) arch.getVariable("orbital-slots");
        ArrayList payloads = (ArrayList) arch.getVariable("payloads");
        NumArray pay_assign = new NumArray((List)arch.getVariable(this.name));
        int i = rnd.nextInt(orbital_slots.size());
		
	// having the int representing the payload assignment,
	// I consider it as a bitstring and flip a random bit
	BitString tmp = new BitString(((Integer) pay_assign.get(i)).intValue(), payloads.size());

        // flipping the bit
	tmp.flipbit(rnd.nextInt(tmp.length()));

	// The flipped bitstring is stored back as its decimal value through BitString.toDec.
	pay_assign.set(i, tmp.toDec());
	arch.setVariable(this.name, pay_assign);
        
        if(pay_assign.sum()==0){
            arch.setVariable("ground-stations", getRandomGSList());
        }
        recursiveRepair(arch);
    }
    
    @Override
    protected void repairDecisionValue(Architecture arch) throws Exception 
    {
       
    }

    // it returns the crossover of the payload assignment decisions of 
    // father and mother architectures
    @Override
    public void crossover(Architecture father, Architecture mother, 
	List<Architecture> child) throws Exception 
    {

	List<String> orb_slots = (List) father.getVariable("orbital-slots");
	int N = orb_slots.size();
	int N_pay = ((List) father.getVariable("payloads")).size();
	List<Integer> f_pay_assign = (List<Integer>) father.getVariable(this.name);
	List<Integer> m_pay_assign = (List<Integer>) mother.getVariable(this.name);
	NumArray child_pay_assign = new NumArray();
        NumArray inv_child_pay_assign = new NumArray();

	// iterating over orbital slots
	for (int i=0; i<N; i++) {

            // child payload assignment
            BitString new_assign = new BitString();
            // child payload assignment in complementary form
            BitString inv_new_assign = new BitString();
            
            // father and mother payload assignments in BitString format
            BitString f_assign = new BitString(f_pay_assign.get(i), N_pay);
            BitString m_assign = new BitString(m_pay_assign.get(i), N_pay);
		
            // going through the bit assignments for the current orbital slot
            for (int j=0; j<N_pay; j++) {
                // randomly choosing one of the bits
                boolean value = rnd.nextBoolean();
                
                new_assign.addBit(
                    (value) ? (f_assign.getBit(j)) : (m_assign.getBit(j)));

                    inv_new_assign.addBit(
                        (value) ? (m_assign.getBit(j)) : (f_assign.getBit(j)));
            }

            child_pay_assign.add(new_assign.toDec());
            inv_child_pay_assign.add(inv_new_assign.toDec());
	}

        if (child_pay_assign.isEmpty() || inv_child_pay_assign.isEmpty())
           System.out.print("hey");
        
	// At least two children are required. Only the first two receive a value.
	child.get(0).setVariable(this.name, child_pay_assign);
        child.get(1).setVariable(this.name, inv_child_pay_assign);

    }
    
    @Override
    protected List<DecisionOption> listDecisionOptions(
            Architecture arch) throws Exception 
    {

        List<DecisionOption> options = new ArrayList<DecisionOption>();
	List pays = (List) arch.getVariable("payloads");
	int N = pays.size();

	// One option per integer i below N, each holding the N-bit string of i.
	for (int i=0; i<N; i++) {
		options.add(new DecisionOption(new BitString(i, N)));
	}

	return options;

    }

    @Override
    public void distance(Architecture arch, DecisionOption option) throws Exception 
    {

	List orb_slots = (List) arch.getVariable("orbital-slots");
	List<Integer> pay_assign = (List<Integer>) arch.getVariable(this.name);
	int N = ((List) arch.getVariable("payloads")).size();
        Double distance = 0.0;


	// sum of hamming distances between the assignments performed
	// in the chromosome and the one corresponding to this option
	// (an option may hold another architecture's assignments, one per slot)
	for (int i=0; i<orb_slots.size(); i++) 
            distance += ((option.getValue() instanceof List) ? new BitString((Integer) ((List) option.getValue()).get(i), N)
                    : (BitString) option.getValue()).xor(
			new BitString(pay_assign.get(i), N)).sumBits();
        
	option.setDistance(distance);
    }

    // checks that the sum of the payload assignment values is not negative
    @Override
    public boolean checkConsistency(Architecture arch) throws Exception 
    {
        // Only the sum of all slot values is tested, and it must not be negative.
        NumArray tmp = new NumArray((ArrayList) arch.getVariable(this.name));
        return (tmp.sum() >= 0);
    }

	/**
	 * Returns a one-element list with a random entry of the reference architecture's
	 * "available-user-ground-stations". nextInt throws if that list is empty.
	 */
	public static List getRandomGSList() throws Exception{
		Random rnd = new Random();	
        	List list = new ArrayList<String>();
		Architecture ref_arch = Architecture.getRefArchitecture();
		List gs_list = (List) ref_arch.getVariable("available-user-ground-stations");
		list.add(gs_list.get(rnd.nextInt(gs_list.size())));
		return list;
	}

}
