package scan.elements;

import com.jmatio.types.MLStructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jess.Fact;

import scan.decisions.Decision;

/**
 * This Element class holds all of the information required to create a Jess template.
 */
public class Element implements Serializable
{
	private static final long serialVersionUID = 7779397852734767052L;

	protected HashMap<String, Variable> var_map;	//!< var_map - The variable map
	protected String module;
	protected String template;

	/**
	 * Empty constructor
	 */
	public Element()
	{
		var_map = new HashMap<String, Variable>();
		module = "";
		template = "";
	}

	/**
	 * Constructor that creates the instance
	 */
	public Element(Fact fact) throws Exception
	{
		var_map = new HashMap<String, Variable>();
		updateVarMap(fact);
	    // Module and template come from the fact itself, not from constants as in the other
	    // constructors.
	    module   = fact.getModule();
	    template = fact.getDeftemplate().getBaseName();
	}

	/**
	 * Constructor that sets the template
	 * @param var_map - The variable map (i.e. a variable name followed by the variable reference)
	 */
	public Element(HashMap<String, Variable> var_map, String module, String template) {

		// Copies the map, so later puts do not reach the caller's map.
		this.var_map  = new HashMap<String, Variable>(var_map);
		this.module   = module;
		this.template = template;
	}

	public void clear() {

		module = null;
		template = null;
		// Clears each Variable as well, so any other map holding the same Variable objects sees
		// them emptied.
		for( String key : var_map.keySet() ) { var_map.get(key).clear(); }
		var_map.clear();
	}

	public String getModule() {

		return module; }

	/**
	 * Getter method - Returns the name of the template
	 *
	 * @return - The name of the template
	 */
	public String getTemplate() { return template; }

	public String getName() { return module + "::" + template; }

	/**
	 * Getter method - Returns the var map
	 *
	 * @return - Returns the var map
	 */
	public HashMap<String, Variable> getVarMap() { return var_map; }

	public Set<String> 		getVarNames()  { return var_map.keySet(); }

	public List<Variable> listVariables() { return new ArrayList <Variable>(var_map.values()); }

	/**
	 * Setter method - Replaces the value of the variable with the associated key, keeping its decision
	 */
	public void setVariable(String key, Object o ) throws Exception {

		// The key must already exist, or this throws. The old decision is kept, and the Variable
		// is replaced, not modified.
		Decision d = var_map.get(key).getDecision();
		var_map.put(key, new Variable(key, d, o));
	}

	/**
	 * Getter method - Returns the value with the associated key in the variable map
	 *
	 * @return - Returns the map value with the associated key
	 */
	public Object getVariable( String key ) { return var_map.get(key).getValue(); }

	public String getVariableAsString( String key ) { return var_map.get(key).toString(); }

	public String getVariableAsJessString( String key ) { return var_map.get(key).toJessString(); }

	public String getVariableAsFormattedString( String key ) { return var_map.get(key).toFormattedString(); }

	/**
	 * Update the var map
	 */
	public void updateVarMap(Fact fact) throws Exception {

		String[] slot_names = fact.getDeftemplate().getSlotNames();
		for( String slot_name : slot_names ) {
			// For an Architecture, slots that already carry a decision keep their value. All other
			// slots are overwritten from the fact.
			if( !(this instanceof Architecture) || var_map.get(slot_name) == null || var_map.get(slot_name).getDecision() == null ) {
				var_map.put(slot_name, new Variable(slot_name, fact.getSlotValue(slot_name)));
			}
		}
	}

	/**
	 * Returns a string representation of the Element as a Jess fact.
	 */
	public String toFactString() {

		// For example, "(MANIFEST::ARCHITECTURE (id sm3) ...)". Slot order follows HashMap
		// iteration.
		String str_fact = "(" + module + "::" + template;
		for( String key : var_map.keySet() ) {
			str_fact += " " + var_map.get(key).toJessString();
		}
		str_fact += ")";
		return str_fact;
	}

	/**
	 * Returns a string representation of the Element
	 * @return string representation
	 */
	public String toString() { return toFactString(); }

	public MLStructure toMATLABStructure()
	{
		int[] dims = {1, 1};
		MLStructure struct = new MLStructure("Element", dims);
		struct.setField( "template", new Variant(template).toMATLABValue() );
		struct.setField( "module",   new Variant(module).toMATLABValue()	 );
		// Dashes are not allowed in MATLAB field names, so they become underscores.
		for( String key : var_map.keySet() ) { struct.setField( key.replace("-", "_"), new Variant(getVariable(key)).toMATLABValue() ); }
		return struct;
	}

} // end class
