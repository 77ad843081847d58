/*
 * Keeps one contract modality per orbital slot, parallel to the architecture's
 * "payload-assignment" list: a slot whose payload value is 0 holds "N/A", and any other slot holds
 * "procurement" or "hosted-payloads". Random generation, mutation, crossover and repair all read
 * "payload-assignment" first, so that variable must already be set on the architecture. Mutation
 * toggles the contract of one occupied slot, and crossover fills each child slot from whichever
 * parents had a payload there. Repair redraws slots that break the per-slot rule in
 * checkIndConsistency, and checkConsistency also requires the list length to equal the size of
 * "orbital-slots".
 */
package scan.decisions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jess.Fact;

import scan.elements.Architecture;
import scan.utils.NumArray;

public class ContractModalitiesDecision extends Decision
{
	/**
	 * This list contains the possible values that the decision can take
	 */
	private final List<String> contract_modalities = new ArrayList<>();
	
	public ContractModalitiesDecision(Fact f) throws Exception
	{
		super(f);
	}

	/**
	 * Initializes the list of accessible values. These values were pre-coded as a part of scan
	 * @param ref_arch This architecture that contains the reference decisions
	 */
	@Override
	public void initializeValues(Architecture ref_arch) throws Exception
	{
		contract_modalities.add("procurement");
		contract_modalities.add("hosted-payloads");
	}

	/**
	 * Delivers a new valid random value for this decision
	 */
	@Override
	public void getRandomValue(Architecture arch) throws Exception
	{
		// Draws one value per payload-assignment entry, so the stored list has the same length and
		// order as that list, with "N/A" wherever the payload is 0.
		List<Integer> pay_assign = (ArrayList<Integer>) arch.getVariable("payload-assignment");
		List cm = new ArrayList<>();
		for (Integer p:pay_assign) 
			cm.add(getIndividualRandomValue(p));
		arch.setVariable(name, cm);
	}
	
	/**
	 * Does the same draw without an instance, stores it under the literal key
	 * "contract-modalities", and returns a second, typed list holding the same strings.
	 */
	public static ArrayList<String> getRandomValueADG(Architecture arch) throws Exception 
	{
		List<Integer> pay_assign = (ArrayList<Integer>) arch.getVariable("payload-assignment");
		List cm = new ArrayList<>();
		ArrayList<String> con_mods = new ArrayList<>();
		for (Integer p:pay_assign) 
		{
			String mod = getIndividualRandomValue(p);
			con_mods.add(mod);
			cm.add(mod);
		}
		arch.setVariable("contract-modalities", cm);
		return con_mods;
	}
	
	/**
	 * A payload value of exactly 0 gives "N/A"; any other value, negative included, gives one of
	 * the two contracts with equal chance, using a new Random on each call.
	 */
	public static String getIndividualRandomValue(int pay_assign) throws Exception 
	{
		Random rnd = new Random();
		ArrayList<String> contract_modalities = new ArrayList<>();
		contract_modalities.add("procurement");
		contract_modalities.add("hosted-payloads");
		if(pay_assign == 0)
			return "N/A";
		else
			return contract_modalities.get(rnd.nextInt(contract_modalities.size()));
	}

	@Override
	// switch the contract of a random assigned payload
	public void mutateDecisionValue(Architecture arch) throws Exception
	{
		// Initialize
		NumArray pay_assign = new NumArray((ArrayList<Integer>) arch.getVariable("payload-assignment"));
		List<String> cm = (List<String>) arch.getVariable("contract-modalities");
		int n;
		
		// Check if there are no payloads to begin with
		if(pay_assign.sum().intValue() == 0)
		{
			// When the payload values sum to 0, the list is refilled in place with one "N/A" per
			// slot, and the method returns without calling setVariable.
			cm.clear();
			for (Number x: pay_assign)
			{
				cm.add("N/A");
			}
			return;
		}
		
		// Pick a random payload
		do {
			// A nonzero sum means at least one entry is nonzero, so this loop ends; for payloads
			// [0, 3, 0] only index 1 is accepted.
			n = rnd.nextInt(pay_assign.size());	
		} while (((Integer) pay_assign.get(n)).intValue() == 0);
		
		// Change contract
		cm.set(n, cm.get(n).equalsIgnoreCase("procurement")?"hosted-payloads":"procurement");
		// The toggle above maps "procurement" to "hosted-payloads" and maps any other value, "N/A"
		// included, to "procurement", comparing case-insensitively.
		arch.setVariable(name, cm);
	}

	/**
	 * Walks every slot of payload-assignment, so the contract list must be at least that long;
	 * each failing slot is redrawn by getIndividualRandomValue, which yields "N/A" for a zero
	 * payload.
	 */
	@Override
	protected void repairDecisionValue(Architecture arch) throws Exception
	{
		NumArray pass = new NumArray((List) arch.getVariable("payload-assignment"));
		ArrayList<String> cm = (ArrayList<String>) arch.getVariable(name);		
		int n = 0;
		for(int i = 0; i < pass.size(); i++)
		{
			if(!checkIndConsistency((Integer) pass.get(i), cm.get(i)))
			{
				if (((Integer) pass.get(i)).intValue() == 0 && !cm.get(i).equalsIgnoreCase("N/A"))
					cm.set(i, "N/A");
				// n is tested before it is incremented, so the first two failing slots pass and
				// the third prints a message and ends the process with status 1.
				if(n++ > 1)
				{
					System.err.println("Contract Modalities: Architecture with more than one repair");
					System.exit(1);
				}
				cm.set(i, getIndividualRandomValue((Integer) pass.get(i)));

			}
		}
		arch.setVariable(name, cm);
	}

	/**
	 * The children must already carry "payload-assignment"; for each slot below the father's
	 * "orbital-slots" count, an entry is appended to the child's existing list under this name,
	 * and then the child is repaired.
	 */
	@Override
	public void crossover(Architecture father, Architecture mother, List<Architecture> children) throws Exception
	{
		// Initialize
		ArrayList<Integer> father_pay_assign = (ArrayList<Integer>) father.getVariable("payload-assignment");
		ArrayList<Integer> mother_pay_assign = (ArrayList<Integer>) mother.getVariable("payload-assignment");
		ArrayList<Integer> child_pay_assign;
		ArrayList<String> child_contract;
		int N_orb_slots = (((List) father.getVariable("orbital-slots"))).size();

		// Go through each child
		for (Architecture c : children) 
		{
			// Initialize
			child_pay_assign = (ArrayList<Integer>) c.getVariable("payload-assignment");
			child_contract =  (ArrayList<String>) c.getVariable(name);
			
			// Set payload values for child
			for (int i = 0; i < N_orb_slots; i++) 
			{
				// Comparing an Integer with 0 unboxes it, so these are numeric tests; if both
				// parents are occupied one is picked at random, if one is occupied it is copied,
				// if neither is a fresh value is drawn, and an empty child slot gets "N/A".
				if (child_pay_assign.get(i) != 0) 
				{
					if (father_pay_assign.get(i) != 0 && mother_pay_assign.get(i) != 0) 
						if (rnd.nextBoolean())
							child_contract.add(((ArrayList<String>) father.getVariable(name)).get(i));
						else 
							child_contract.add(((ArrayList<String>) mother.getVariable(name)).get(i));
					else if (father_pay_assign.get(i) == 0 && mother_pay_assign.get(i) != 0) 
						child_contract.add(((ArrayList<String>) mother.getVariable(name)).get(i));
					else if (father_pay_assign.get(i) != 0 && mother_pay_assign.get(i) == 0) 
						child_contract.add(((ArrayList<String>) father.getVariable(name)).get(i));
					else 
						child_contract.add(getIndividualRandomValue(child_pay_assign.get(i)));
				}
				else 
					child_contract.add("N/A");
			}

			// Save parameters and repair
			c.setVariable(name, child_contract);
			repairDecisionValue(c);
		}
		
	}
	

	@Override
	protected List<DecisionOption> listDecisionOptions(Architecture arch) throws Exception
	{
		return new ArrayList<>();
	}

	@Override
	public void distance(Architecture arch, DecisionOption option) throws Exception {}

	@Override
	public boolean checkConsistency(Architecture arch) throws Exception
	{
		List pay_assign = (List) arch.getVariable("payload-assignment");
		List cm = (List) arch.getVariable(name);
		int norb_slots = ((List) arch.getVariable("orbital-slots")).size();
		if(cm.size() != norb_slots)
			return false;
		for(int i = 0; i < pay_assign.size(); i++)
		{
			if(!checkIndConsistency((Integer) pay_assign.get(i), cm.get(i)))
				return false;
		}
		return true;
	}
	
	/**
	 * An Integer value becomes its decimal text, which never matches "N/A" or either contract, so
	 * an Integer entry always fails; a zero payload accepts only "N/A", and a nonzero payload
	 * accepts only the two contracts, case-insensitively.
	 */
	private boolean checkIndConsistency(int pay_assign, Object value)
	{
		String cm;
		if(value instanceof Integer)
			cm = Integer.toString((Integer) value);
		else
			cm = (String) value;
		if(pay_assign == 0 && !cm.equalsIgnoreCase("N/A"))
			return false;
		else if (pay_assign == 0 && cm.equalsIgnoreCase("N/A"))
			return true;
		return cm.equalsIgnoreCase("procurement") || cm.equalsIgnoreCase("hosted-payloads");
	}
	
}
