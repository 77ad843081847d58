package scan.elements;

import java.util.HashMap;

/** This class extends the Element class to represent a Constellation in the Modal Manifest. */
public class Constellation extends Element {
	private static final long serialVersionUID = 1L;

	public Constellation(HashMap<String, Variable> var_map) {
		super(var_map, "MANIFEST", "CONSTELLATION");
	}
}
