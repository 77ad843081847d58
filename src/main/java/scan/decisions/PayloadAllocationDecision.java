/*
 * Builds, mutates, repairs, checks and recombines the per-orbital-slot payload allocation, a Long
 * whose decimal digits give, for each payload set in that slot's payload-assignment bitmask, the
 * satellite label (1, 2, ...) that carries it. Each operation reads the "payload-assignment"
 * variable, so that decision must already hold one entry per orbital slot. Random generation and
 * mutation keep labels in first-appearance order and at most Nmax_sat distinct. Crossover recasts
 * each parent's slot as a pairwise same/different-satellite matrix, merges the parents' matrices,
 * spreads the rule that two payloads sharing a satellite with a third share it with each other,
 * and turns the result back into digits.
 */
package scan.decisions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jess.Fact;

import scan.elements.Architecture;
import scan.utils.BitString;
import scan.utils.NumArray;

public class PayloadAllocationDecision extends Decision {

    /**
     * Upper bound on distinct satellite labels per slot: mutation draws MAXSAT below it, and
     * buildAllocationFromMatrix never issues a label above it.
     */
    private final int Nmax_sat = 2;

    public PayloadAllocationDecision(Fact f) throws Exception {
        super(f);
    }

    @Override
    public void initializeValues(Architecture ref_arch) throws Exception {
        return;
    }

    @Override
    public void getRandomValue(Architecture arch) throws Exception {
        ArrayList<String> orbital_slots = (ArrayList<String>) arch.getVariable("orbital-slots");
        ArrayList<Integer> pay_assign = (ArrayList<Integer>) arch.getVariable("payload-assignment");
        ArrayList<Long> pay_alloc = new ArrayList<Long>();

        for (int i = 0; i < orbital_slots.size(); i++) {
            
            // number of payloads assigned to current satellite
            int np = Integer.bitCount(pay_assign.get(i));
            // A slot with no payloads gets 0; otherwise it gets np digits, keeping
            // checkIndConsistency's digit-count rule.
            pay_alloc.add(getIndividualRandomValue(np));
        }
        arch.setVariable(this.name, pay_alloc);
    }

    /**
     * Same generation as getRandomValue, but static. It writes under the fixed key
     * "payload-allocation" and returns the list; any exception is printed and null is returned.
     */
    public static ArrayList<Long> getRandomValueADG(Architecture arch) 
    {
        try
        {
            ArrayList<String> orbital_slots = (ArrayList<String>) arch.getVariable("orbital-slots");
            ArrayList<Integer> pay_assign = (ArrayList<Integer>) arch.getVariable("payload-assignment");
            ArrayList<Long> pay_alloc = new ArrayList<Long>();

            for (int i = 0; i < orbital_slots.size(); i++) {

                // number of payloads assigned to current satellite
                int np = Integer.bitCount(pay_assign.get(i));
                pay_alloc.add(getIndividualRandomValue(np));
            }
            System.out.println("--> payload allocation: " +pay_alloc);
            arch.setVariable("payload-allocation", pay_alloc);
            return pay_alloc;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Draws a random allocation for np payloads. The first payload always gets label 1. Each later
     * one gets at most one more than the largest label so far, capped at MAXSAT+1, so labels
     * appear in order. Example with np=3 and MAXSAT=1: 1, then min(nextInt(2)+1, 2) = 2, then
     * min(nextInt(3)+1, 2) = 1, giving 121.
     */
    public static Long getIndividualRandomValue(long np) throws Exception 
    {
        Random rnd = new Random();

	if (np == 0) {
            return 0L;            
	} 
		
	NumArray tmp = new NumArray();
		
	tmp.add(1);
		
	// nextInt(min(np,2)) is 0 for a single payload and 0 or 1 otherwise. MAXSAT=0 forces every
	// digit to 1, which puts all payloads on one satellite.
	int MAXSAT = rnd.nextInt(Math.min(((Long) np).intValue(),2));
		
        int max = 1;

        for (int j = 1; j < np; j++) {
                tmp.add(Math.min(rnd.nextInt(max+1)+1, MAXSAT + 1)); //If it generates a new sat number the MAXSAT+1 number is taken

            if ((Integer) tmp.get(j) > max) {
                max = (Integer) tmp.get(j);
            }
	}

	// Digit j of the result is the satellite label of the slot's j-th assigned payload.
	return tmp.intArray2LongDec();
        
    }

    /**
     * Mutates only the first slot holding two or more payloads, by relabelling one digit other
     * than the first. It then closes any label gap and runs the shared recursive repair.
     */
    @Override
    public void mutateDecisionValue(Architecture arch) throws Exception {
        
        // retrieving from the architecture the values 
        // for payload assignment 
        // and payload allocation
	NumArray pay_assign = new NumArray((List) arch.getVariable("payload-assignment"));
	NumArray pay_alloc = new NumArray((List) arch.getVariable(this.name));
        // Identity index map, so pay_alloc.get(orbs.get(i)) reads slot i.
        List<Integer> orbs = new ArrayList<Integer>();
        for (int i=0; i<pay_assign.size(); i++)
            orbs.add(i);

        // looking for a satellite with at least two payloads
	for (int i=0; i<pay_assign.size(); i++) {
		
            // number of payloads assigned to current orbital slot
            int np = Long.bitCount((Integer) pay_assign.get(i));
            if (np != 0 && np != 1) {
                
                // member of the pay_alloc array relative to the chosen orbital slot
                NumArray pa = new NumArray((Long) (pay_alloc.get(orbs.get(i))));		
                // As in getIndividualRandomValue, 0 allows only label 1 and 1 allows labels 1 and
                // 2.
                int MAXSAT = rnd.nextInt(Math.min(np, Nmax_sat));
                int j,k; // counter
                Long num;
                int num2;
                
                    // Index 0 is never picked, so the first payload keeps label 1. pa.size() >= 2
                    // here because np >= 2.
                    j = rnd.nextInt(pa.size() - 1) + 1;

                    // Draws k from 1 to one more than the largest label before position j, so a
                    // new label is at most the next unused one. Draws repeat while k exceeds
                    // MAXSAT+1, or while k equals the current label and MAXSAT > 0. With MAXSAT=0
                    // the loop ends only once k=1.
                    do
                    {
                         num = pa.subList(0, j).maxLongArray() + 1;
                         num2=num.intValue();
                         k = rnd.nextInt(num2) + 1;
                    } while ((k == (Integer) pa.get(j) && MAXSAT > 0)|| k > (MAXSAT + 1));  

                    pa.set(j, k);
		
                    // storing the new payload allocation
                    pay_alloc.set(i, repairMutation(pa.intArray2LongDec()));

                    break;  //Only one satellite is mutated
                
            }
        }
        arch.setVariable(this.name, pay_alloc);
        recursiveRepair(arch);

    }

    /**
     * Renumbers satellite labels to remove the smallest missing label. It finds the first label in
     * 1..max absent from the digits, then replaces each higher label i+1 with i in ascending
     * order. Example: 13 has max 3 and missing 2, so 3 becomes 2, giving 12. With no gap the value
     * is returned unchanged.
     */
    private Long repairMutation(Long pa) 
    {
        
        String pa_str = pa.toString();
        NumArray pa2 = new NumArray(pa_str);
        int max = pa2.subList(0, pa2.size()).maxIntArray();
        int missing = 0;
    
        for (int i=1; i<=max; i++) {
            if (!pa_str.contains(i+"")) {
                missing = i;
                break;
            }
        }

        String ret = pa_str;
        if (missing != 0) {

            for (int i=missing; i<max; i++) {
                ret = ret.replace((i+1)+"",i+"");
            }

        }

        return Long.parseLong(ret);
    }
    
    /**
     * Regenerates the allocation of each slot whose digit count disagrees with its assignment. It
     * terminates the JVM when it meets a third such slot, since n is 0 and then 1 on the first
     * two.
     */
    @Override
    public void repairDecisionValue(Architecture arch) throws Exception {
        
	NumArray pass = new NumArray((List) arch.getVariable("payload-assignment"));
	NumArray pall = new NumArray((List) arch.getVariable("payload-allocation"));

	int n = 0;

	// for all orbital slots
	for (int i=0; i<pass.size(); i++) {
            // if the generic pair <n payloads, payload allocation> is not consistent
            if (!checkIndConsistency(pass.get(i).intValue(), (Long) pall.get(i))) {
                if (n++ > 1) {
                    System.err.println("Payload Allocation: Architecture with more than one repair");
                    System.exit(1);    
                }
				
                // fix pair <n payloads, payload allocation>
                pall.set(i, getIndividualRandomValue(Integer.bitCount((Integer) pass.get(i))));
            }
        }
	arch.setVariable(this.name, pall);
    }

        /**
         * Each child must already hold its own payload-assignment. For every slot with payloads,
         * both parents' allocations are reduced to constraints on the child's payload set, merged,
         * and decoded. Parents are indexed by the same slot i, so all three lists must have at
         * least the child's length.
         */
        @Override
	protected void crossover(Architecture father, Architecture mother, 
                                 List<Architecture> children) throws Exception 
        {

            List<Integer> father_pay_assign = (ArrayList) father.getVariable("payload-assignment");
            List<Integer> mother_pay_assign = (ArrayList) mother.getVariable("payload-assignment");
            List<Long> father_pay_alloc = (ArrayList) father.getVariable(this.name);
            List<Long> mother_pay_alloc = (ArrayList) mother.getVariable(this.name);
            int Npayloads = ((List) father.getVariable("payloads")).size();

            for (Architecture c : children) {
                List<Integer> child_pay_assign = (ArrayList) c.getVariable("payload-assignment");
                List<Long> child_alloc = new ArrayList<Long>();

                for (int i = 0; i < child_pay_assign.size(); i++) {
                    int p = child_pay_assign.get(i);
                    if (p != 0) {
                        int[][] father_M = buildConstraintMatrix(father_pay_assign.get(i), father_pay_alloc.get(i), p, Npayloads);
                        int[][] mother_M = buildConstraintMatrix(mother_pay_assign.get(i), mother_pay_alloc.get(i), p, Npayloads);
                        int[][] child_M = crossoverMatrixes(p, father_M, mother_M, Npayloads);
                        child_alloc.add(buildAllocationFromMatrix(child_M, p));
                    } else {
                        // An empty slot gets 0, the only allocation checkIndConsistency accepts
                        // for it.
                        child_alloc.add(0L);
                    }
                }

                c.setVariable(this.name, child_alloc);
            }
        }
    
	@Override
	protected List<DecisionOption> listDecisionOptions(Architecture arch) throws Exception {
		return new ArrayList<DecisionOption>();
	}
	
	@Override
	public void distance(Architecture arch, DecisionOption option) throws Exception {
		return;
	}
	
	/**
	 * Inconsistent when the allocation list length differs from the number of orbital slots, or
	 * when any slot fails checkIndConsistency. Entries may be boxed as Integer or Long, so both
	 * are unboxed explicitly.
	 */
	@Override
	public boolean checkConsistency(Architecture arch) throws Exception 
        {
            List pay_assign = (List) arch.getVariable("payload-assignment");
            List pay_alloc = (List) arch.getVariable(name);

            int norb_slots = ((List) arch.getVariable("orbital-slots")).size();
            if (pay_alloc.size() != norb_slots) {
                return false;
            }

            // for each orbital slot, check the <npay, pay_alloc> pair
            for (int i = 0; i < pay_assign.size(); i++) 
            {
                
                int a = (pay_assign.get(i) instanceof Integer) ? 
                    (Integer) pay_assign.get(i) : ((Long) pay_assign.get(i)).intValue();
                
                long b = (pay_alloc.get(i) instanceof Integer) ? 
                    (Integer) pay_alloc.get(i) : ((Long) pay_alloc.get(i)).longValue();
                
                if (!checkIndConsistency(a, b)) 
                    return false;
            }
            return true;
	}
        
        /**
         * Zero assignment must pair with zero allocation. Otherwise the bitmask's popcount must
         * equal the number of digits NumArray reads from the allocation, for example assignment
         * 0b101 (2 payloads) with allocation 12.
         */
        private boolean checkIndConsistency(int pay_assign, long pay_alloc) 
        {
            if (pay_assign == 0 && pay_alloc == 0)
            {
                return true;
            }
            else if ( (pay_assign == 0 && pay_alloc != 0) || (pay_assign != 0 && pay_alloc == 0)) 
            {
                return false;
            }
            
            int npay1 = Long.bitCount(pay_assign);
            int npay2 = (new NumArray(pay_alloc)).size();
            
            return ((npay1 == npay2));        
        }
        
        // entries: 1 same satellite, 0 different satellites, -1 undefined
        private int[][] buildConstraintMatrix(
            int ant_pay_assign, long ant_pay_alloc, 
            int child_pay_assign, int Npayloads) 
        {
            
            // Only the upper triangle, j >= i, is filled. Lower entries stay at Java's default 0
            // and are never read by crossoverMatrixes.
            int[][] ret = new int[Npayloads][Npayloads];
            BitString child_s = new BitString(child_pay_assign,Npayloads);
            BitString ant_s = new BitString(ant_pay_assign,Npayloads);
            // Spreads the parent's digits onto payload positions: the i_c-th set bit receives the
            // i_c-th digit, and unassigned payloads get '0'. Example: bits 1011 with allocation
            // 121 gives 1021.
            String ant_pay_alloc_s = String.valueOf(ant_pay_alloc);
            char[] tmp_alloc_s = new char[Npayloads];
            int i_c = 0;
            for (int i=0; i<ant_s.length(); i++) {
                if (ant_s.getBit(i) == '1') {
                    tmp_alloc_s[i] = ant_pay_alloc_s.charAt(i_c);
                    i_c++;
                } else {
                    tmp_alloc_s[i] = '0';
                }
            }
            String alloc_s = new String(tmp_alloc_s);

            for (int i=0; i<Npayloads; i++) {
                for (int j=i; j<Npayloads; j++) {

                    // A pair is defined only when both payloads are carried by this parent and
                    // wanted by the child. Every other pair is -1, meaning this parent gives no
                    // constraint.
                    if (ant_s.getBit(i) == '1' && child_s.getBit(i) == '1') {
                        if (ant_s.getBit(j) == '1' && child_s.getBit(j) == '1') {
                        
                            if (alloc_s.charAt(i) == alloc_s.charAt(j)) {
                                ret[i][j] = 1;
                            } else {
                                ret[i][j] = 0;
                            }

                        } else {
                            ret[i][j] = -1;
                        }
                    } else {
                        ret[i][j] = -1;
                    }
                    
                }
            }

            return ret;
        }


    /**
     * Decodes a k-by-k same-satellite matrix, k being the child's payload count, into k digits.
     * Each still-unlabelled payload i starts a group with the next label and pulls in every later
     * j with m[i][j] == 1. Example: m[0][1]=0 and m[0][2]=1 label payloads 0 and 2 as 1 and
     * payload 1 as 2, giving 121.
     */
    private long buildAllocationFromMatrix(int[][] m, int child_pay_assign) {

		int Npayloads = m.length;
		BitString child_s = new BitString(child_pay_assign,Npayloads);
		char[] pay_alloc = new char[Long.bitCount(child_pay_assign)];
		for (int i=0; i<pay_alloc.length; i++)
			pay_alloc[i] = '0';

		char num = '1';
		for (int i=0; i<Npayloads; i++) {

			if (pay_alloc[i] == '0') {

				pay_alloc[i] = num;
				for (int j=(i+1); j<Npayloads; j++) {

					if (m[i][j] == 1) {
						pay_alloc[j] = num;
					}
				}
				// The next label is capped at Nmax_sat, so every group after the first shares
				// label 2.
				num = String.valueOf(Math.min((Integer.parseInt(Character.toString(num))+1),Nmax_sat)).charAt(0);
			}
		}

		
		// Every position gets a label during the loop, so the replace only clears placeholders and
		// the digit count stays k.
		return Long.parseLong((new String(pay_alloc)).replace("0", ""));
	}

	/**
	 * Merges two parents' constraint matrices into a full Npayloads matrix and then keeps the rows
	 * and columns of payloads set in the child's mask. Pairs defined by both parents are settled
	 * first, then pairs defined by one, then undefined pairs, each in random order. Propagation
	 * after each choice can settle later pairs in advance.
	 */
	private int[][] crossoverMatrixes(int chil_pay_assign, int[][] father_m, int[][] mother_m, int Npayloads) {

		Random rnd = new Random();
		BitString child_s = new BitString(chil_pay_assign,Npayloads);
		int[][] ret = new int[Npayloads][Npayloads];
		// The result is square, sized by the number of payloads in the child's mask.
		int[][] res = new int[org.apache.commons.lang.StringUtils.countMatches(child_s.getBits(), "1")][
									org.apache.commons.lang.StringUtils.countMatches(child_s.getBits(), "1")];

		ArrayList<String> both_present = new ArrayList<String>();
		ArrayList<String> one_present = new ArrayList<String>();
		ArrayList<String> none_present = new ArrayList<String>();

		for (int i=0; i<Npayloads; i++) {
			for (int j=0; j<Npayloads; j++) {
                            
                            // Each unordered pair i<j is queued once, by how many parents define
                            // it.
                            if(j>i){
				String str = new String(i+","+j);
				if (father_m[i][j] != -1 && mother_m[i][j] != -1) {
					both_present.add(str);
				} else if (father_m[i][j] == -1 && mother_m[i][j] == -1) {
					none_present.add(str);
				} else {
					one_present.add(str);
				}
                            }

				// -1 marks an unsettled pair. The diagonal is 1 because a payload shares a
				// satellite with itself.
				if (i != j) {
					ret[i][j] = -1;
				} else {
					ret[i][j] = 1;
				} 
			}
		}

		int rnd_i, rnd_j;
		pairs:
		while (both_present.size() + one_present.size() + none_present.size() > 0) {

			// Pops queued pairs until it finds one that is still unsettled. When every queue is
			// empty, the labelled break ends the whole merge.
			do {
				String str;
				if (both_present.size() > 0) {
					str = both_present.remove(rnd.nextInt(both_present.size()));

					rnd_i = Integer.parseInt(str.split(",")[0]);
					rnd_j = Integer.parseInt(str.split(",")[1]);

				} else if (one_present.size() > 0) {
					str = one_present.remove(rnd.nextInt(one_present.size()));

					rnd_i = Integer.parseInt(str.split(",")[0]);
					rnd_j = Integer.parseInt(str.split(",")[1]);

				} else if (none_present.size() > 0) {
					str = none_present.remove(rnd.nextInt(none_present.size()));

					rnd_i = Integer.parseInt(str.split(",")[0]);
					rnd_j = Integer.parseInt(str.split(",")[1]);

				} else {
					break pairs;
				}

			} while (ret[rnd_i][rnd_j] != -1);

			// A pair defined by both parents copies one parent, chosen at random. A pair defined
			// by one copies that parent. A pair defined by neither gets a random 0 or 1. Each
			// value is written symmetrically.
			if (mother_m[rnd_i][rnd_j] != -1 && father_m[rnd_i][rnd_j] != -1) {

				if (rnd.nextBoolean()) {
					ret[rnd_i][rnd_j] = mother_m[rnd_i][rnd_j];
					ret[rnd_j][rnd_i] = mother_m[rnd_i][rnd_j];
				} else {
					ret[rnd_i][rnd_j] = father_m[rnd_i][rnd_j];
					ret[rnd_j][rnd_i] = father_m[rnd_i][rnd_j];
				} 

			} else if (mother_m[rnd_i][rnd_j] != -1 && father_m[rnd_i][rnd_j] == -1) {
				ret[rnd_i][rnd_j] = mother_m[rnd_i][rnd_j];
				ret[rnd_j][rnd_i] = mother_m[rnd_i][rnd_j];
			} else if (mother_m[rnd_i][rnd_j] == -1 && father_m[rnd_i][rnd_j] != -1) {
				ret[rnd_i][rnd_j] = father_m[rnd_i][rnd_j];
				ret[rnd_j][rnd_i] = father_m[rnd_i][rnd_j];
			} else {
				ret[rnd_i][rnd_j] = rnd.nextInt(2);
				ret[rnd_j][rnd_i] = ret[rnd_i][rnd_j];
			}

			// Settling one pair can imply others through shared satellites, so those are filled
			// before the next pair is drawn. Pairs already settled this way are skipped by the
			// do-while above.
			fixDecisions(ret,rnd_i,rnd_j,Npayloads);

		}

		// Compacts the matrix by walking the child's set bits in order, so row and column r of res
		// belong to the child's r-th payload, matching digit r in buildAllocationFromMatrix.
		int i_r = 0, j_r = 0;
		for (int i=0; i<Npayloads; i++) {
			if  (child_s.getBit(i) == '1') {
				for (int j=0; j<Npayloads; j++) {
					if  (child_s.getBit(j) == '1') {
						res[i_r][j_r] = ret[i][j];
						j_r++;
					}
				}
				j_r = 0;
				i_r++;
			}
		}

		return res;

	}

	/**
	 * Applies transitivity around a just-settled pair. Any two rows with 1 in column rnd_j, and
	 * any two columns with 1 in row rnd_i, exchange their known entries through copy_row and
	 * copy_col.
	 */
	private void fixDecisions(int[][] m, int rnd_i, int rnd_j, int Npayloads) {

		for (int i=0; i<Npayloads; i++) {
			for (int other=i+1; other<Npayloads; other++) {
				if (m[other][rnd_j] == 1 && m[i][rnd_j] == 1 && other != i) {
					copy_row(m,other,i,m[other][rnd_j] == m[i][rnd_j],Npayloads);
					copy_row(m,i,other,m[other][rnd_j] == m[i][rnd_j],Npayloads);
				}
			}
		}

		for (int j=0; j<Npayloads; j++) {
			for (int other=j+1; other<Npayloads; other++) {
				if (m[rnd_i][other] == 1 && m[rnd_i][j] == 1 && other != j) {
					copy_col(m,other,j,m[rnd_i][other] == m[rnd_i][j],Npayloads);
					copy_col(m,j,other,m[rnd_i][other] == m[rnd_i][j],Npayloads);
				}
			}
		}

	}

	/**
	 * Fills each unsettled entry of column j from column rnd_j. With b it copies the value;
	 * otherwise it writes 0 where the source is 1. Every filled entry is propagated through
	 * fixDecisions in turn. Only m[i][j] is written, not its mirror.
	 */
	private void copy_col(int[][] m, int rnd_j, int j, boolean b, int npayloads) {

		for (int i=0; i<m.length; i++) {


			if (m[i][j] == -1 && m[i][rnd_j] != -1 && i != j) {

				if (b) {
					m[i][j] = m[i][rnd_j];
				} else if (m[i][rnd_j] == 1) {
					m[i][j] = 0;
				}

				fixDecisions(m,i,j,npayloads);
			}
		}

	}

	/**
	 * Row counterpart of copy_col: unsettled entries of row i are taken from row rnd_i and
	 * propagated through fixDecisions.
	 */
	private void copy_row(int[][] m, int rnd_i, int i, boolean b, int npayloads) {

		for (int j=0; j<m.length; j++) {
			if (m[i][j] == -1 && m[rnd_i][j] != -1 && i != j) {

				if (b) {
					m[i][j] = m[rnd_i][j];
				} else if (m[rnd_i][j] == 1) {
					m[i][j] = 0;
				} 

				fixDecisions(m,i,j,npayloads);
			}
		}
	}


}
