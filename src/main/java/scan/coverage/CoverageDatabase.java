package scan.coverage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jess.JessException;
import jess.RU;
import jess.Value;
import jess.ValueVector;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealVector;

import scan.Params;

/**
 * Singleton holding the coverage networks and slot encodings. The fields are static, so the
 * instance and the static methods share them.
 */
public class CoverageDatabase {

	private static CoverageDatabase instance = null;
	private static NeuralNetwork db_ground_stations_NN;
	private static NeuralNetwork db_space_NN;
	private static NeuralNetwork db_space_overlap_ground;
	// Other attributes of the database
	private static List<String> GS_order;
	private static List<String> available_orb_pos;
	private static List<String> orb_pos_encoding;
	

	// ******************************** CONSTRUCTOR & GETTER *************************************
	// BUILD UP COVERAGE DATABASE (AS A SINGLETON)
	private CoverageDatabase() throws IOException {   
		// Get the orbital position encoding of the slots
		orb_pos_encoding = new ArrayList<String>();
		available_orb_pos = new ArrayList<String>();
		
		// The listing file holds keyword lines, each followed by one value line. Lines that match
		// no keyword are skipped.
		try (BufferedReader br = new BufferedReader(new FileReader(Params.neural_networs_paths))) {
			String line;
			while ((line = br.readLine()) != null) {
				switch (line) {
				    case "constellations":
				    	line = br.readLine();
				    	String[] str_orb = line.split(" ");
				    	available_orb_pos.addAll(Arrays.asList(str_orb));
				    	break;
				    case "encoding":
				    	line = br.readLine();
				    	String[] enc_str = line.split(" ");
				    	orb_pos_encoding.addAll(Arrays.asList(enc_str));
				    	break;
				    case "space":
				    	line = br.readLine();
						db_space_NN = new NeuralNetwork(Params.coverage_nn_path + line);
						break;
				    case "space_extra_coverage_gs":
				    	line = br.readLine();
				    	db_space_overlap_ground = new NeuralNetwork(Params.coverage_nn_path + line);
				    	break;
				}
			}
		}

		// This order fixes each station's bit in the ground-network key.
		GS_order = new ArrayList<String>();
		GS_order.add("Chile"); //1
		GS_order.add("Dongara"); //2
		GS_order.add("Fairbanks"); //4
		GS_order.add("Hartebeesthoek"); //8
		GS_order.add("Kiruna"); //16
		GS_order.add("McMurdo"); //32
		GS_order.add("North-Pole"); //64
		GS_order.add("Poker-Flat"); //128
		GS_order.add("South-Point"); //256
		GS_order.add("Svalbard"); //512
		GS_order.add("Wallops"); //1024
		GS_order.add("Weilheim"); //2048
		GS_order.add("White-Sands-NEN"); //4096
		
	}
	// GET THE INSTANCE (THE DATABASE)
	public static CoverageDatabase getInstance(){
		// The database is built on the first call. An IOException while reading the listing is
		// rethrown unchecked.
		if (instance == null) {
			try {
				instance = new CoverageDatabase();
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		}
		return instance;
	}

	// LOAD THE SUITABLE NEURAL NETWORK BASED ON THE GROUND STATIONS LIST
	public static void loadNNGroundStations(String[] list_gs) throws Exception {
		// Sums the bits of the listed stations: Chile and Kiruna give 1 + 16 = 17, so "ground_17"
		// is looked for. Unknown names add nothing, a name listed twice adds its weight twice, and
		// an empty list gives ground_0. GS_order is set by the constructor, so getInstance must
		// have run first.
		int n_gs = 0;
		for (String gs_arch: list_gs) {
			for (int i = 0; i < GS_order.size(); i++) {
				if (GS_order.get(i).equalsIgnoreCase(gs_arch)) {
					n_gs += Math.pow(2, i);
				}
			}
		}
		
		try (BufferedReader br = new BufferedReader(new FileReader(Params.neural_networs_paths))) {
		
			// scroll lines till the needed network file name
			String line;
			// If no line matches, the ground network is left as it was.
			while (((line = br.readLine()) != null)) {
				if (line.equalsIgnoreCase("ground_" + n_gs)) {
					db_ground_stations_NN = new NeuralNetwork(Params.coverage_nn_path + "Ground NN" + java.io.File.separator + br.readLine());
					break;
				}
			}
		}
	}
	
	// ******************************** GET INTERVALS *************************************
	// COVERAGE INTERVAL
	public static ValueVector getCoverageInterval(String[] orbital_slots, String[] sa_lims,
			String[] inc_lims, String[] ecc_lims, ValueVector ground_stations) throws JessException {
		return getParameterInterval(orbital_slots, sa_lims, inc_lims, ecc_lims, ground_stations, "coverage");
	}
	// LATENCY INTERVAL
	public static Value getLatencyInterval(String[] orbital_slots, String[] sa_lims,
			String[] inc_lims, String[] ecc_lims, ValueVector ground_stations) throws JessException {
		// Only the first element, the latency, is returned, as a float Value.
		double ret = getParameterInterval(orbital_slots, sa_lims, inc_lims, ecc_lims, ground_stations, "latency").get(0).floatValue(null);
		return new Value(ret, RU.FLOAT);
	}
	// REDUNDANCY INTERVAL
	public static ValueVector getRedundancyInterval(String[] orbital_slots, String[] sa_lims,
			String[] inc_lims, String[] ecc_lims, ValueVector ground_stations) throws JessException {
		return getParameterInterval(orbital_slots, sa_lims, inc_lims, ecc_lims, ground_stations, "redundancy");
	}
	
	// GENERIC INTERVAL
	public static ValueVector getParameterInterval(String[] orbital_slots, String[] sa_lims,
			String[] inc_lims, String[] ecc_lims, ValueVector ground_stations, String typeValue) throws JessException {
		// Samples a 10x10x10 grid starting at each lower limit, in steps of a tenth of the span,
		// so the upper limits are never reached. For example, a span of 7000 to 8000 gives 7000,
		// 7100, ..., 7900.
		int n_o_s = orbital_slots.length;
		int index = 0;
		// Coverage layout for n slots: [0,n) holds space output 0, [n,2n) the summed overlap
		// outputs, [2n,3n) space output 1, and [3n] ground output 0. Redundancy and range use
		// [0,n) and [n].
		double[] res_vect = new double[3*n_o_s+2];
		double res = 0.0;
		ValueVector ret = new ValueVector();
		//Parameters discretization
		double sa = Double.parseDouble(sa_lims[0]), ecc, inc;
		double[] vect_gs, vect_sp;
		int i_sa, j_sa, k_sa;
		RealVector input_gs, input_sp;
		for (i_sa = 0; i_sa < 10; i_sa++) {
			inc = Double.parseDouble(inc_lims[0]);
			for (j_sa = 0; j_sa < 10; j_sa++) {
				ecc = Double.parseDouble(ecc_lims[0]);
				for (k_sa = 0; k_sa < 10; k_sa++) {
					// Initialize Inputs vectors
					vect_gs = new double[]{sa, inc, ecc};
					input_gs = MatrixUtils.createRealVector(vect_gs);
					// Manage Single Parameters Values
					if (typeValue.equalsIgnoreCase("coverage")) {
						// ******** COVERAGE ********
						// Retrieve the Coverage value for ground and space NN, on each discrete point
						for (int o_s = 0; o_s < n_o_s; o_s++) {
							// Slots absent from available_orb_pos keep 0. A slot's position there
							// indexes orb_pos_encoding, so both lists must line up.
							if (available_orb_pos.contains(orbital_slots[o_s])){
								index = o_s;
								vect_sp = new double[]{Double.parseDouble(orb_pos_encoding.get(available_orb_pos.indexOf(orbital_slots[o_s]))), sa, inc, ecc};
								input_sp = MatrixUtils.createRealVector(vect_sp);
								res_vect[index] += db_space_NN.calculate(input_sp).getEntry(0);
								//Added overlap between space and ground NN
								res_vect[n_o_s+index] += sum(db_space_overlap_ground.calculate(input_sp));
								res_vect[2*n_o_s+index] += db_space_NN.calculate(input_sp).getEntry(1);
							}
						}
						// A ground-network failure is printed, and that grid point adds nothing to
						// the ground total.
						try {
							res_vect[3*n_o_s] += db_ground_stations_NN.calculate(input_gs).getEntry(0);
						} catch (Exception e) {
							e.printStackTrace();
							e.getMessage();
						}
					}// Coverage
					else if (typeValue.equalsIgnoreCase("latency")) {
						// ******** LATENCY ********
						// As read from NN_Latency(i, j, k) = min(Latency_Ground(i, j, k), Latency_Space(i, j, k))
						// Evaluate Latency on each discrete point in order to get the max of these points
						for (int o_s = 0; o_s < n_o_s; o_s++) {
							if (available_orb_pos.contains(orbital_slots[o_s])){
								index = o_s;
								vect_sp = new double[]{Double.parseDouble(orb_pos_encoding.get(available_orb_pos.indexOf(orbital_slots[o_s]))), sa, inc, ecc};
								input_sp = MatrixUtils.createRealVector(vect_sp);
								// Keeps the worst grid point of the better of ground and space.
								// res starts at 0, so the result is never negative.
								res = Math.max(res, Math.min(db_ground_stations_NN.calculate(input_gs).getEntry(3),
										db_space_NN.calculate(input_sp).getEntry(3)));
							}
						}
					}// Latency
					else if (typeValue.equalsIgnoreCase("redundancy")) {
						// ******** REDUNDANCY ********
						// As read from NN_red(i, j, k) = sum(Redundancy_Ground(i, j, k), Redundancy_Space(i, j, k))
						// Evaluate Redundancy on each discrete point in order to sum these points
						for (int o_s = 0; o_s < n_o_s; o_s++) {
							if (available_orb_pos.contains(orbital_slots[o_s])){
								index = o_s;
								vect_sp = new double[]{Double.parseDouble(orb_pos_encoding.get(available_orb_pos.indexOf(orbital_slots[o_s]))), sa, inc, ecc};
								input_sp = MatrixUtils.createRealVector(vect_sp);
								res_vect[index] += db_space_NN.calculate(input_sp).getEntry(1);
							}
						}
						res_vect[n_o_s] += db_ground_stations_NN.calculate(input_gs).getEntry(1);
					}// Redundancy
					else if (typeValue.equalsIgnoreCase("range")) {
						// ******** RANGE ********
						// As read from NN_range(i, j, k) = sum(Range_Ground(i, j, k), Range_Space(i, j, k))
						// Evaluate Range on each discrete point in order to sum these points
						for (int o_s = 0; o_s < n_o_s; o_s++) {
							if (available_orb_pos.contains(orbital_slots[o_s])){
								index = o_s;
								vect_sp = new double[]{Double.parseDouble(orb_pos_encoding.get(available_orb_pos.indexOf(orbital_slots[o_s]))), sa, inc, ecc};
								input_sp = MatrixUtils.createRealVector(vect_sp);
								res_vect[index] += db_space_NN.calculate(input_sp).getEntry(2);
							}
						}
						res_vect[n_o_s] += db_ground_stations_NN.calculate(input_gs).getEntry(2);
					}// Range
					ecc += (Double.parseDouble(ecc_lims[1])-Double.parseDouble(ecc_lims[0]))/10;
				}// eccentricity
				inc += (Double.parseDouble(inc_lims[1])-Double.parseDouble(inc_lims[0]))/10;
			}// inclination
			sa += (Double.parseDouble(sa_lims[1])-Double.parseDouble(sa_lims[0]))/10;
		}// semi-major axis
	
		//return a vector with size of the number of the orbital portion of the arch so that it can be multiplied
		//to the coverage deliverables and then normalized
		if (typeValue.equalsIgnoreCase("coverage")) {
			// Coverage returns three lists of n values, then the ground average.
			for (int i = 0; i < 3; i++) {
				ValueVector tmp = new ValueVector();
				for(int j = 0; j < n_o_s; j++) {
					// Dividing by 1000, the number of grid points, turns sums into averages. The
					// values are stored as strings.
					tmp.add((res_vect[i*n_o_s+j]/1000.0)+"");				
				}
				ret.add(new Value(tmp, RU.LIST));
			}
			ret.add(res_vect[3*n_o_s]/1000.0);
		} else if (typeValue.equalsIgnoreCase("latency")) {
			ret.add(res);
		} else if (typeValue.equalsIgnoreCase("redundancy") || typeValue.equalsIgnoreCase("range")) {
			ValueVector tmp = new ValueVector();
			for (int j = 0; j < n_o_s; j++) {
				tmp.add((res_vect[j]/1000.0)+"");
			}
			ret.add(new Value(tmp, RU.LIST));
			ret.add(res_vect[n_o_s]/1000.0);
			ret.add(res_vect[n_o_s+1]/1000.0);
		}
		
		return ret;
	}
	
	/**
	 * Adds every output of the overlap network.
	 */
	private static double sum(RealVector rv) {
		double ret = 0.0;
		for (int i = 0; i < rv.getDimension(); i++) {
			ret += rv.getEntry(i);
		}
		
		return ret;
	}
}
