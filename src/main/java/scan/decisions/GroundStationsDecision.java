/*
 * Chooses a subset of ground stations from the list taken from the reference architecture's
 * "available-ground-stations". Mutation, crossover and distance turn a station list into a BitSet
 * whose bit i means ground_stations.get(i), work on the bits, and turn them back with
 * updateGroundList. getRandomValue shuffles that shared list, so the bit-to-station mapping holds
 * only within a single call. Repair adds a station when the payload sum is positive and the list
 * is empty, and hands a zero sum to getEmptyValue.
 */
package scan.decisions;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jess.Fact;

import scan.elements.Architecture;
import scan.utils.NumArray;

public class GroundStationsDecision extends Decision
{	
	/**
	 * A container with the values of the list of ground stations
	 */
	public final List<String> ground_stations = new ArrayList<>();
	
	public GroundStationsDecision(Fact f) throws Exception
	{
		super(f);
	}

	/**
	 * Initializes the list of ground stations with all possible values from the reference architecture
	 * @param ref_arch This architecture contains the list of available ground stations
	 */
	@Override
	public void initializeValues(Architecture ref_arch) throws Exception
	{
		ground_stations.addAll((List<String>)ref_arch.getVariable("available-ground-stations"));
	}

	/**
	 * Change this decision in the given architecture randomly
	 */
	@Override
	public void getRandomValue(Architecture arch) throws Exception
	{
		Collections.shuffle(ground_stations);
		// The sublist length is drawn from 0 up to the full count, so the value may be empty; the
		// repair call below then supplies a station if payloads are assigned.
		arch.setVariable(name, new ArrayList<String>(ground_stations.subList(0, rnd.nextInt(ground_stations.size() + 1))));
		repairDecisionValue(arch);
	}
	
	public static ArrayList<String> getRandomValueADG(Architecture arch) throws Exception 
	{
		Random rnd = new Random();
		List<String> ground_stations = new ArrayList<>();
		ground_stations.add("White-Sands");
		ground_stations.add("Guam");
		Collections.shuffle(ground_stations);
		ArrayList<String> selected_gs = new ArrayList<>();
		// Each draw gives 0, 1 or 2 stations with equal chance, and the loop repeats on 0, so the
		// result holds one or two stations.
		while(selected_gs.isEmpty())
		{
			selected_gs = new ArrayList<String>(ground_stations.subList(0, rnd.nextInt(ground_stations.size() + 1)));
		}
		arch.setVariable("ground-stations", selected_gs);
		return selected_gs;
	}

	@Override
	public void mutateDecisionValue(Architecture arch) throws Exception
	{
		// Initialize
		List<String> gs = (List<String>) arch.getVariable(name);
		BitSet GS = initializeBitSet(gs);
		
		// Change a random value
		int pos = rnd.nextInt(ground_stations.size());
		GS.flip(pos);
		gs = updateGroundList(GS);
		arch.setVariable(name, gs);
		
		// Repair
		repairDecisionValue(arch);
	}

	@Override
	protected void repairDecisionValue(Architecture arch) throws Exception
	{
		// Initialize
		ArrayList<String> gs = (ArrayList<String>) arch.getVariable(name);
		NumArray pay_assign = new NumArray((List) arch.getVariable("payload-assignment"));
		// A zero payload sum hands the decision to getEmptyValue; a positive sum with no stations
		// gets one random station from the full list.
		if(pay_assign.sum().intValue() == 0)
		{
			getEmptyValue(arch);
			return;
		}
		else if (pay_assign.sum().intValue() > 0 && gs.isEmpty())
			gs.add(ground_stations.get(rnd.nextInt(ground_stations.size())));
		int n = 0;
		for(String gs_string: gs)
		{
			// Short-circuit evaluation counts only unknown names; the third unknown name ends the
			// process with status 1, and unknown names are never removed.
			if(!checkIndConsistency(gs_string) && n++ > 1)
			{
				System.err.println("Ground Stations Decision: Architecture with more than one repair");
				System.exit(1);
			}
		}
		arch.setVariable(name, gs);
	}

	@Override
	public void crossover(Architecture father, Architecture mother, List<Architecture> children) throws Exception
	{
		// Initialize
		List<String> f_gs = (ArrayList<String>) father.getVariable(name);
		List<String> m_gs = (ArrayList<String>) mother.getVariable(name);
		BitSet fatherGS = initializeBitSet(f_gs);
		BitSet motherGS = initializeBitSet(m_gs);
		// BitSet.size() is the allocated capacity, a multiple of 64, so the loop covers bits past
		// the station count; those bits are clear in both parents, and updateGroundList ignores
		// them.
		BitSet childGS = new BitSet(fatherGS.size());
		BitSet invChildGS = new BitSet(fatherGS.size());
		
		// Randomly get parts of both to make two children
		for(int i = 0; i < childGS.size(); i++)
		{
			// Each position goes from one parent to the first child and from the other parent to
			// the second, so the two children are complementary.
			if(rnd.nextBoolean())
			{
				childGS.set(i, fatherGS.get(i));
				invChildGS.set(i, motherGS.get(i));
			}
			else 
			{
				childGS.set(i, motherGS.get(i));
				invChildGS.set(i, fatherGS.get(i));
			}
		}
		
		// Add both children to the list
		children.get(0).setVariable(name, updateGroundList(childGS));
		// Needs at least two children; any children beyond the second are left unchanged.
		children.get(1).setVariable(name, updateGroundList(invChildGS));
		repairDecisionValue(children.get(0));
		repairDecisionValue(children.get(1));
	}
	
	// Function to update the list of ground stations based on the given bit set
	private List<String> updateGroundList(BitSet GS)
	{
		// Initialize
		List<String> result = new ArrayList<>();
		
		// Go through the potential values
		for(int i = 0; i < ground_stations.size(); i++)
		{
			if(GS.get(i))
				result.add(ground_stations.get(i));
		}
		return result;
	}
	
	/**
	 * Names are matched case-insensitively; a name not in ground_stations sets no bit, and
	 * duplicate names set the same bit.
	 */
	private BitSet initializeBitSet(List<String> gs)
	{
		BitSet myBitSet = new BitSet(ground_stations.size());
		myBitSet.clear(0,ground_stations.size());
		int index = 0;
		for(String all_GS: ground_stations)
		{
			for(String ground_station: gs)
			{
				if(all_GS.equalsIgnoreCase(ground_station))
				{
					myBitSet.set(index);
					break;
				}
			}
			index++;
		}
		return myBitSet;
	}

	@Override
	protected List<DecisionOption> listDecisionOptions(Architecture arch) throws Exception
	{
		return new ArrayList<>();
	}

	@Override
	public void distance(Architecture arch, DecisionOption option) throws Exception
	{
		List<String> gs = (List<String>) arch.getVariable(name);
		BitSet GS = initializeBitSet(gs);
		BitSet OtherGS = initializeBitSet((List<String>) option.getValue());
		// The XOR count is the number of stations in exactly one of the two lists: {A, B} against
		// {B, C} gives 2.
		GS.xor(OtherGS);
		option.setDistance(GS.cardinality());
	}

	@Override
	public boolean checkConsistency(Architecture arch) throws Exception
	{
		NumArray pay_ass = new NumArray((ArrayList) arch.getVariable("payload-assignment"));
		ArrayList<String> gs =  (ArrayList<String>) arch.getVariable(name);
		// An empty list passes only when the payload sum is not positive, and every listed name
		// must be a known station.
		if(pay_ass.sum().intValue() > 0 && gs.isEmpty())
			return false;
		for (String s:gs)
		{
			if(!checkIndConsistency(s))
				return false;
		}
		return true;
	}
	
	private boolean checkIndConsistency(String gs)
	{
		boolean ret = false;
		for(String ground_station:ground_stations)
			ret = ret || ground_station.equalsIgnoreCase(gs);
		return ret;
	}
}
