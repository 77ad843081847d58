package scan.decisions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jess.Fact;

import scan.elements.Architecture;
import scan.utils.NumArray;

/**
 * Extension of the Decision class to support selection of the type of
 * communication network: bent pipe, packet-switched, circuit-switched. There
 * is one network type per orbital slot, consistent with the payload
 * assignment. Therefore, there are repairing and mutation functions
 * implemented in order to guarantee contract modalities.
 * 
 */
public class NetworkTypeDecision extends Decision {

	/**
	 * Filled only by initializeValues; checkIndConsistency reads it, so until then every nonzero
	 * slot counts as inconsistent.
	 */
	private final List<String> network_types;

	public NetworkTypeDecision(Fact f) throws Exception {
		super(f);

		this.network_types = new ArrayList<String>();
	}

	@Override
	public void initializeValues(Architecture ref_arch) throws Exception {
		network_types.add("bent-pipe");
		network_types.add("circuit-switched");
		network_types.add("packet-switched");
	}

	@Override
	public void getRandomValue(Architecture arch) throws Exception {

		// get the payload assignment
		List<Integer> pay_assign = (ArrayList<Integer>) arch
				.getVariable("payload-assignment");

		// select one type of network per payload orbital slot considering
		// restrictions

		List nt = new ArrayList<Integer>();

		for (int p : pay_assign)
			nt.add(getIndividualRandomValue(p));

		arch.setVariable(name, nt);

	}

	/**
	 * Static form for callers with no Decision instance. It writes "network-type" rather than
	 * name, and returns null after printing the trace if anything throws.
	 */
	public static ArrayList<String> getRandomValueADG(Architecture arch) {
		try {
			// get the payload assignment
			List<Integer> pay_assign = (ArrayList<Integer>) arch
					.getVariable("payload-assignment");

			// select one type of network per payload orbital slot considering
			// restrictions

			List nt = new ArrayList<Integer>();
			
			ArrayList<String> net_ty = new ArrayList<String>();

			for (int p : pay_assign){
				String rand_val = getIndividualRandomValue(p);
				nt.add(rand_val);
				net_ty.add(rand_val);
			}

			arch.setVariable("network-type", nt);
			
			return net_ty;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * A zero payload slot always maps to "0"; any other value picks one of the three types
	 * uniformly. These names must match initializeValues, or checkIndConsistency rejects what this
	 * returns.
	 */
	public static String getIndividualRandomValue(int p) throws Exception {
		Random rnd = new Random();
		ArrayList<String> network_types = new ArrayList<String>();

		network_types.add("bent-pipe");
		network_types.add("circuit-switched");
		network_types.add("packet-switched");

		// select a random network type according to the payload
		// assignment
		if (p != 0) {
			return network_types.get(rnd.nextInt(network_types.size()));
		} else {
			return "0";
		}
	}

	@Override
	public void mutateDecisionValue(Architecture arch) throws Exception {

		// get the payload assignment
		NumArray pay_assign = new NumArray(
				(ArrayList<Integer>) arch.getVariable("payload-assignment"));

		// select one type of network per payload orbital slot considering
		// restriction
		List<String> nt = (List<String>) arch.getVariable(name);

		// if no payload is assigned, set all values to "0"
		if (pay_assign.sum().intValue() == 0) {
			// The existing list is cleared and refilled so that it keeps one "0" per payload slot.
			nt.clear();
			for (Number n : pay_assign) {
				nt.add("0");
			}

			arch.setVariable(name, nt);
			return;
		}

		int n;
		// This ends because a nonzero sum guarantees at least one nonzero payload slot.
		do {
			n = rnd.nextInt(pay_assign.size());
		} while (((Integer) pay_assign.get(n)).intValue() == 0);

		// The redraw may return the same type the slot already had.
		nt.set(n, getIndividualRandomValue((Integer) pay_assign.get(n)));

		arch.setVariable(name, nt);

	}

	@Override
	protected void repairDecisionValue(Architecture arch) throws Exception {

		// get the payload assignment
		NumArray pass = new NumArray((List<Integer>) arch
				.getVariable("payload-assignment"));

		// if the payload assignment is inconsistent with the type of
		// network selected, repair it
		ArrayList<String> nt = (ArrayList<String>) arch.getVariable(name);
		// n counts the inconsistent slots. Because the test reads n before incrementing, the first
		// two are repaired and the third ends the process.
		int n = 0;
		for (int i = 0; i < pass.size(); i++) {
			if (!checkIndConsistency((Integer) pass.get(i), nt.get(i).toString())) {
				if ((((Integer) pass.get(i)).intValue() == 0) && (!nt.get(i).equalsIgnoreCase("0"))) {
					nt.set(i, "0");
				}
				if (n++ > 1) {
					System.err
							.println("Contract Modalities: Architecture with more than one repair");
					System.exit(1);
				}
				// For a zero payload slot this yields "0" again; otherwise a fresh random type
				// replaces the unknown one.
				nt.set(i, getIndividualRandomValue((Integer) pass.get(i)));
			}
		}

		arch.setVariable(name, nt);
	}

	@Override
	public void crossover(Architecture father, Architecture mother,
			List<Architecture> children) throws Exception {

		// get the payload assignment of the parents
		ArrayList<Integer> father_pay_assign = (ArrayList<Integer>) father
				.getVariable("payload-assignment");
		ArrayList<Integer> mother_pay_assign = (ArrayList<Integer>) mother
				.getVariable("payload-assignment");

		// generate a joint type of network taking into account the payload
		// assignment. This must yield a consistent type of network from both
		// the father and the mother
		int N_orb_slots = ((List) father.getVariable("orbital-slots")).size();

		// Each child's network list is appended to, so it must start empty to stay aligned with
		// orbital slots.
		for (Architecture c : children) {

			// get the payload assignment of the child to cross-over
			// consistently the network type
			ArrayList<Integer> child_pay_assign = (ArrayList<Integer>) c
					.getVariable("payload-assignment");
			ArrayList<String> child_net_type = (ArrayList<String>) c
					.getVariable(name);

			// The slot count comes from the father; all payload and network lists are indexed up
			// to it.
			for (int i = 0; i < N_orb_slots; i++) {// these must be consistent
													// regardless of which one
													// is chosen
				if (child_pay_assign.get(i) != 0) {
					// if the payload is available for both then choose
					// randomly from the two available
					if ((father_pay_assign.get(i) != 0)
							&& (mother_pay_assign.get(i) != 0)) {

						if (rnd.nextBoolean()) {
							child_net_type.add(((ArrayList<String>) father
									.getVariable(name)).get(i));
						} else {
							child_net_type.add(((ArrayList<String>) mother
									.getVariable(name)).get(i));
						}
						// if only the existence is present at one parent, then
						// it must be the other one that will cross-over
					} else if ((father_pay_assign.get(i) == 0)
							&& (mother_pay_assign.get(i) != 0)) {
						child_net_type
								.add(((ArrayList<String>) mother.getVariable(name))
										.get(i));
					} else if ((father_pay_assign.get(i) != 0)
							&& (mother_pay_assign.get(i) == 0)) {
						child_net_type
								.add(((ArrayList<String>) father.getVariable(name))
										.get(i));
						// neither parent has the payload, so a random
						// network type is chosen for the child
					} else {
						// No parent has a value for this slot, so one is drawn from the child's
						// own payload.
						child_net_type
								.add(getIndividualRandomValue(child_pay_assign
										.get(i)));
					}
				} else {// child_pay_assign.get(i) == 0
					// A slot with no payload is always "0", whatever the parents hold.
					child_net_type.add("0");
				}
			}

			c.setVariable(name, child_net_type);

			// check consistency of network type and payload assignment
			repairDecisionValue(c);
		}

	}

	@Override
	protected List<DecisionOption> listDecisionOptions(Architecture arch) throws Exception {
		// there is no other value
		return new ArrayList<DecisionOption>();
	}

	@Override
	public void distance(Architecture arch, DecisionOption option) throws Exception {
		// no option defined
	}

	@Override
	public boolean checkConsistency(Architecture arch) throws Exception {

		// check the payload assignment
		List<Integer> pay_assign = (List<Integer>) arch
				.getVariable("payload-assignment");
		ArrayList<String> nt = (ArrayList<String>) arch.getVariable(name);
		int norb_slots = ((List) arch.getVariable("orbital-slots")).size();

		// check the size of the type of network
		if (nt.size() != norb_slots) {
			// A list length other than the orbital slot count is rejected before any slot is read.
			return false;
		}
		// check individual consistency
		for (int i = 0; i < pay_assign.size(); i++) {
			if (!checkIndConsistency(pay_assign.get(i), String.valueOf(nt
					.get(i)))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A zero payload is consistent only with "0". A nonzero payload needs a known type, compared
	 * case-insensitively, so "0" fails there.
	 */
	private boolean checkIndConsistency(int pay_assign, String nt) {
		// check individual payload assignment and network type
		if ((pay_assign == 0) && (!nt.equalsIgnoreCase("0"))) {
			return false;
		} else if ((pay_assign == 0) && (nt.equalsIgnoreCase("0"))) {
			return true;
		}
		boolean ret = false;
		for (String network_type : network_types) {
			ret = ret || network_type.equalsIgnoreCase(nt);
		}
		return ret;
	}
}
