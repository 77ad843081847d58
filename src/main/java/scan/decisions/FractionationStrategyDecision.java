/*
 * Holds a single fractionation strategy string, either "all-mothers" or "mother-daughter".
 * Mutation, repair and the consistency check test against the frac_strategies field, which stays
 * empty until initializeValues runs, while the static generators build their own two-value list.
 * Crossover copies a parent's strategy only when the child's payload allocation has a qualifying
 * slot; otherwise it sets "all-mothers".
 */
package scan.decisions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jess.Fact;

import scan.elements.Architecture;

public class FractionationStrategyDecision extends Decision
{
	/**
	 * A container with the possible values of the decision
	 */
	private final List<String> frac_strategies = new ArrayList<>();
	
	public FractionationStrategyDecision(Fact f) throws Exception
	{
		super(f);
	}

	/**
	 * Initializes the possible values that this decision can take
	 */
	@Override
	public void initializeValues(Architecture ref_arch) throws Exception
	{
		frac_strategies.add("all-mothers");
		frac_strategies.add("mother-daughter");
	}

	/**
	 * Provides a new random value to the decision
	 */
	@Override
	public void getRandomValue(Architecture arch) throws Exception
	{
		arch.setVariable(name, getIndividualRandomValue());
	}
	
	public static String getRandomValueADG(Architecture arch) throws Exception 
	{
		String strategy = getIndividualRandomValue();
		arch.setVariable("fractionation-strategy", strategy);
		return strategy;
	}
	
	public static String getIndividualRandomValue() throws Exception 
	{
		Random rnd = new Random();
		ArrayList<String> frac_strategies = new ArrayList<>();
		frac_strategies.add("all-mothers");
		frac_strategies.add("mother-daughter");
		return frac_strategies.get(rnd.nextInt(frac_strategies.size()));
	}

	/**
	 * Changes the fractionation strategy in the given architecture
	 */
	@Override
	public void mutateDecisionValue(Architecture arch) throws Exception
	{
		// Initialize
		String fs = (String) arch.getVariable("fractionation-strategy");
		int n;
		
		// Keep trying to get a different strategy
		do {
			// Redraws until the choice differs, case-insensitively, from the current value, and a
			// current value not in the list is replaced on the first draw; with an empty
			// frac_strategies, nextInt(0) throws IllegalArgumentException.
			n = rnd.nextInt(frac_strategies.size());	
		} while (frac_strategies.get(n).equalsIgnoreCase(fs));
		
		// Now store
		arch.setVariable(name, frac_strategies.get(n));
	}

	@Override
	protected void repairDecisionValue(Architecture arch) throws Exception
	{
		// Reads the fixed key but writes under name; a valid value is left untouched, and an
		// invalid one is replaced with a random strategy.
		String fs = (String) arch.getVariable("fractionation-strategy");
		if(checkIndConsistency(fs))
			return;
		else
			arch.setVariable(name, getIndividualRandomValue());
	}

	@Override
	public void crossover(Architecture father, Architecture mother, List<Architecture> children) throws Exception
	{
		// Loop through the children
		for(Architecture c: children)
		{
			// Initialize
			ArrayList<Long> child_pay_alloc = (ArrayList<Long>) c.getVariable("payload-allocation");
			int N_orb_slots = ((ArrayList<Integer>) c.getVariable("orbital-slots")).size();
			boolean exists_cons_more_one_sat = false;
			
			// Check if the child has more than 1 satellite
			for(int i = 1; i < N_orb_slots; i++)
			{
				// Scanning starts at index 1, so the first slot is never tested; an allocation
				// qualifies when its decimal text contains the digit 2, so 2, 12 and 20 all
				// qualify.
				if (child_pay_alloc.get(i).toString().contains("2"))
				{
					exists_cons_more_one_sat = true;
					break;
				}
			}
			if(exists_cons_more_one_sat)
			{
				// Each child gets its own coin flip between the father's strategy and the
				// mother's.
				if(rnd.nextInt(2) == 1)
					c.setVariable(name, father.getVariable(name));
				else 
					c.setVariable(name, mother.getVariable(name));
			}
			else 
			{
				c.setVariable(name, "all-mothers");
			}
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
		String fs = (String) arch.getVariable("fractionation-strategy");
		return checkIndConsistency(fs);
	}
	
	/**
	 * Checks case-insensitive membership in frac_strategies, so it returns false for every value
	 * until initializeValues has run.
	 */
	private boolean checkIndConsistency(String fs)
	{
		boolean ret = false;
		for(String frac_strategy:frac_strategies)
			ret = ret || frac_strategy.equalsIgnoreCase(fs);
		return ret;
	}
}
