package scan.elements;

import java.io.Serializable;

import scan.decisions.Decision;

/**
 * This class is a container that holds all information needed for a decision template-generated instance variable.
 */
public class Variable implements Comparable<Variable>, Serializable
{
	private static final long serialVersionUID = 2329292011706059065L;
	private String name;			 //!< name 				 - The name of the variable
	private Variant value; //!< value - The value of the variable
	private Decision decision;	//!< decision - The decision that describes the allowed values the variable may take

	public Variable(String name, Decision decision, Object value) throws Exception
	{
		this.decision = decision;
		// The raw value is always wrapped in a Variant, and the accessors read through it.
		this.value 	 = new Variant(value);
		this.name = name;
	}

	public Variable(String name, Object value) throws Exception
	{
		this.decision = null;
		this.value = new Variant(value);
		this.name = name;
	}

	public String getName() { return name; }
	public Decision getDecision() { return decision; }
	public String getType() { return value.getType(); }
	public Object getValue() { return value.getValue(); }

	public boolean isNil() { return (value.getValue() == null); }

	public String toString() { return value.toString(); }
	public String toJessString() { return "(" + name + " " + value.toJessString() + ")"; }
	public String toFormattedString() { return value.toFormattedString(); }

	@Override
	public int compareTo(Variable other)
	{
		// Returns 0 only when name (any case), type, value and decision all match. Decisions match
		// if they are the same object, or both non-null and comparing equal.
		if( name.equalsIgnoreCase(other.getName()) && getType().equalsIgnoreCase(other.getType()) && value.compareTo(other.value) == 0 &&
				(decision == other.getDecision() || decision != null && other.getDecision() != null && decision.compareTo(other.getDecision()) == 0) ) { return 0; }
		// Any mismatch gives 1, so this tests equality and defines no ordering.
		return 1;
	}

	public void clear()
	{
		name = null;
		value.clear();
		decision = null;
	}
}
