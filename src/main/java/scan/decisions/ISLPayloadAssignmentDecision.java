/*
 * Holds one integer per orbital slot, parallel to "payload-assignment": 0 for a slot with payload
 * 0, and 0 or 1 otherwise, where 1 can only be drawn for a payload value with at least two set
 * bits. Mutation redraws one occupied slot, crossover builds a fresh list for each child from the
 * parents' slots and then repairs it, and repair redraws slots that fail checkIndConsistency. That
 * check rejects only a nonzero value on a zero-payload slot, so a 1 on a one-bit payload passes.
 */
package scan.decisions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jess.Fact;

import scan.elements.Architecture;
import scan.utils.NumArray;

public class ISLPayloadAssignmentDecision extends Decision
{
	public ISLPayloadAssignmentDecision(Fact f) throws Exception
	{
		super(f);
	}

	@Override
	public void initializeValues(Architecture ref_arch) throws Exception 
	{

	}

	@Override
	public void getRandomValue(Architecture arch) throws Exception
	{
		List<Integer> pay_assign = (ArrayList<Integer>) arch.getVariable("payload-assignment");
		List isl_pay = new ArrayList<>();
		for (Integer p:pay_assign) 
			isl_pay.add(getIndividualRandomValue(p));
		arch.setVariable(name, isl_pay);
	}
	
	public static ArrayList<Integer> getRandomValueADG(Architecture arch) throws Exception 
	{
		List<Integer> pay_assign = (ArrayList<Integer>) arch.getVariable("payload-assignment");
		List isl_pay = new ArrayList<>();
		ArrayList<Integer> isl_list = new ArrayList<>();
		for (Integer p:pay_assign)
		{
			Integer val = getIndividualRandomValue(p);
			isl_pay.add(val);
			isl_list.add(val);
		}
		arch.setVariable("isl-payloads", isl_pay);
		return isl_list;
	}
	
	/**
	 * nextInt(1) is always 0, so a payload with at most one set bit gives 0; payload 5 (binary
	 * 101) has two bits and gives 0 or 1 with equal chance, while payload 4 gives 0.
	 */
	public static Integer getIndividualRandomValue(int pay_assign) throws Exception
	{
		Random rnd = new Random();
		return rnd.nextInt(Integer.bitCount(pay_assign)<=1?1:2);
	}

	@Override
	// change the ISL value of a random assigned payload
	public void mutateDecisionValue(Architecture arch) throws Exception
	{
		// Initialize
		NumArray pay_assign = new NumArray((ArrayList<Integer>) arch.getVariable("payload-assignment"));
		NumArray isl_pay = new NumArray((ArrayList<Integer>) arch.getVariable(name));
		int n;
		
		// Check if there are no payloads to begin with
		if(pay_assign.sum().intValue() == 0)
		{
			// When the payload values sum to 0, the list is refilled with one 0 per slot, and this
			// branch ends without calling setVariable.
			isl_pay.clear();
			for (Number x: pay_assign)
			{
				isl_pay.add(0);
			}
		}
		else 
		{
			// Pick a random payload and choose its value
			do {
				n = rnd.nextInt(pay_assign.size());	
			} while (((Integer) pay_assign.get(n)).intValue() == 0);
			// The chosen slot is redrawn rather than flipped, so a multi-bit slot keeps its old
			// value half the time, and a one-bit slot is set to 0.
			isl_pay.set(n, Integer.bitCount(((Integer) pay_assign.get(n)).intValue())<=1?0:rnd.nextInt(2));
			arch.setVariable(name, isl_pay);
		}
	}

	@Override
	protected void repairDecisionValue(Architecture arch) throws Exception
	{
		// Initialize
		NumArray pass = new NumArray((List) arch.getVariable("payload-assignment"));
		NumArray isl = new NumArray((List) arch.getVariable(name));
		int n = 0;
		
		// The ISL list must be at least as long as payload-assignment; n is tested before it is
		// incremented, so the third inconsistent slot ends the process with status 1.
		for(int i = 0; i < pass.size(); i++)
		{
			if(!checkIndConsistency((Integer) pass.get(i), (Integer) isl.get(i)))
			{
				if(n++ > 1)
				{
					System.err.println("ISL Payload Assignment: Architecture with more than one repair");
					System.exit(1);
				}
				isl.set(i, getIndividualRandomValue((Integer) pass.get(i)));

			}
		}
		arch.setVariable(name, isl);
	}

	@Override
	public void crossover(Architecture father, Architecture mother, List<Architecture> children) throws Exception
	{
		// Initialize
		ArrayList<Integer> father_pay_assign = (ArrayList<Integer>) father.getVariable("payload-assignment");
		ArrayList<Integer> mother_pay_assign = (ArrayList<Integer>) mother.getVariable("payload-assignment");
		ArrayList<Integer> child_pay_assign;
		List child_isl_pay;
		int N_orb_slots = (((List) father.getVariable("orbital-slots"))).size();

		// Go through each child
		for (Architecture c : children) 
		{
			// Initialize
			child_pay_assign = (ArrayList<Integer>) c.getVariable("payload-assignment");
			// A new list is built for each child, with one entry per slot below the father's
			// "orbital-slots" count and 0 for every empty child slot.
			child_isl_pay = new ArrayList<>();
			
			// Set payload values for child
			for (int i = 0; i < N_orb_slots; i++) 
			{
				if (child_pay_assign.get(i) != 0) 
				{
					// If both parents are occupied one is picked at random, if only one is
					// occupied it is copied, and if neither is, a fresh value is drawn from the
					// child's payload.
					if (father_pay_assign.get(i) != 0 && mother_pay_assign.get(i) != 0) 
						if (rnd.nextBoolean())
							child_isl_pay.add(((ArrayList<Integer>) father.getVariable(name)).get(i));
						else 
							child_isl_pay.add(((ArrayList<Integer>) mother.getVariable(name)).get(i));
					else if (father_pay_assign.get(i) == 0 && mother_pay_assign.get(i) != 0) 
						child_isl_pay.add(((ArrayList<Integer>) mother.getVariable(name)).get(i));
					else if (father_pay_assign.get(i) != 0 && mother_pay_assign.get(i) == 0) 
						child_isl_pay.add(((ArrayList<Integer>) father.getVariable(name)).get(i));
					else 
						child_isl_pay.add(getIndividualRandomValue(child_pay_assign.get(i)));
				}
				else 
					child_isl_pay.add(0);
			}

			// Save parameters and repair
			c.setVariable(name, child_isl_pay);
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
		List isl_pay = (List) arch.getVariable(name);
		int norb_slots = ((List) arch.getVariable("orbital-slots")).size();
		// The length must match "orbital-slots" before the slots are compared one by one.
		if(isl_pay.size() != norb_slots)
			return false;
		for(int i = 0; i < pay_assign.size(); i++)
		{
			if(!checkIndConsistency((Integer) pay_assign.get(i), (Integer) isl_pay.get(i)))
				return false;
		}
		return true;
	}
	
	private boolean checkIndConsistency(int pay_assign, int isl_pay_assign)
	{
		if(pay_assign == 0 && isl_pay_assign != 0)
			return false;
		return true;
	}
	
}
