/*
 * Wraps a Jess Value together with a type string, where "slot" marks a single value and any other
 * type marks a list. A Java object is converted to a Jess value once, at construction. Every read
 * converts it back through value2Object: getValue, comparison, plain and Jess-syntax text, and the
 * MATLAB arrays built with jmatio. When a conversion fails, the exception is printed and null is
 * returned instead of being thrown.
 */
package scan.elements;

import com.jmatio.types.MLArray;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jess.LongValue;
import jess.RU;
import jess.Value;
import jess.ValueVector;

/**
 * This class is a wrapper for Jess values.
 */
public class GenericValue implements Comparable<GenericValue>, Serializable
{
	/**
	 * Stays null for the no-argument constructor or when object2Value fails; never reassigned
	 * afterwards.
	 */
	private final Value value;
	/**
	 * Only an ignore-case match of "slot" selects scalar handling; every other value makes
	 * value2Object expect an array-backed list.
	 */
	private final String type;

	public GenericValue()
	{
		value = null;
		type = null;
	}

	public GenericValue(Object val, String type )
	{
		this.value = object2Value(val);
		this.type = type;
	}

	/**
	 * Shares the same Value reference as the source wrapper rather than converting again.
	 */
	public GenericValue(GenericValue val)
	{
		value = val.value;
		type = val.type;
	}

	public Object getValue() { return value2Object(); }

	public String getType() { return type; }

	/**
	 * Conversion of java values to jess Values
	 */
	private synchronized Value object2Value(Object val)
	{
		try {
			// Null becomes the Jess symbol nil, so a value is still stored.
			if( val == null ) { return new Value("nil", RU.SYMBOL); }
			// Unwraps another GenericValue, so wrappers never nest inside one Value.
			if( val instanceof GenericValue ) { return ((GenericValue)val).value; }
			if( val instanceof LongValue ) { return (LongValue)val; }
			if( val instanceof Value ) { return (Value)val; }
			if( val instanceof ValueVector ) { return new Value((ValueVector)val, RU.LIST); }
			// An ArrayList is passed on as an Object[], which RU.objectToValue receives as an
			// array.
			if( val instanceof ArrayList ) {
				ArrayList<Object> list = (ArrayList<Object>)val;
				val = list.toArray();
			}
			return RU.objectToValue( val.getClass(), val );
		} catch(Exception e) {
			System.out.println( e.getMessage() );
			e.printStackTrace();
			e.printStackTrace();
			return null; }
	}

	/**
	 * Conversion of jess Values to java values
	 */
	public synchronized Object value2Object()
	{
		try {
			Object holder = new Object();
			// Object as the target class lets Jess pick the Java type for the value.
			if( type.equalsIgnoreCase("slot") ) { return RU.valueToObject( holder.getClass(), value, null ); }
			// A list-typed value must convert to an Object[]; it is copied into a new ArrayList,
			// so callers may change it, e.g. (create$ 1 2) becomes [1, 2].
			return new ArrayList<Object>(Arrays.asList( (Object[])RU.valueToObject( holder.getClass(), value, null )));
		} catch(Exception e) {
			System.out.println( e.getMessage() );
			e.printStackTrace();
			return null; }
	}

	@Override
	public int compareTo( GenericValue other )
	{
		// Both sides are treated by this wrapper's type; a scalar compared with a list falls
		// through to the string comparison.
		if( this.type.equalsIgnoreCase("slot") ) { return compareObject(value2Object(), other.value2Object()); }
		ArrayList<Object> this_list  = (ArrayList<Object>)this.value2Object();
		ArrayList<Object> other_list = (ArrayList<Object>)other.value2Object();
		// Compares element by element: [1,2] against [1,3] returns -1 at index 1. When one list is
		// a prefix of the other, the size comparison below ranks the shorter one first, so [1,2]
		// comes before [1,2,5].
		for( int i = 0; i < this_list.size() && i < other_list.size(); ++i ) {
			int cmp = compareObject( this_list.get(i), other_list.get(i) );
			if( cmp != 0 ) { return cmp; }
		}
		return Integer.compare( this_list.size(), other_list.size() );
	}

	private int compareObject( Object o1, Object o2 )
	{
		if( o1 instanceof java.lang.String  && o2 instanceof java.lang.String  ) { return ( ( String ) o1 ).compareTo(( String  ) o2); }
		if( o1 instanceof java.lang.Integer && o2 instanceof java.lang.Integer ) { return ( ( Integer) o1 ).compareTo(( Integer ) o2); }
		if( o1 instanceof java.lang.Float   && o2 instanceof java.lang.Float   ) { return ( ( Float  ) o1 ).compareTo(( Float   ) o2); }
		if( o1 instanceof java.lang.Double  && o2 instanceof java.lang.Double  ) { return ( ( Double ) o1 ).compareTo(( Double  ) o2); }
		if( o1 instanceof java.lang.Boolean && o2 instanceof java.lang.Boolean ) { return ( ( Boolean) o1 ).compareTo(( Boolean ) o2); }
		if( o1 instanceof java.lang.Long    && o2 instanceof java.lang.Long    ) { return ( ( Long   ) o1 ).compareTo(( Long    ) o2); }
		// Mixed numeric types compare as doubles, e.g. Integer 2 against Long 3 gives -1.
		if( o1 instanceof java.lang.Number  && o2 instanceof java.lang.Number  ) { return Double.compare( ((Number) o1).doubleValue(), ((Number) o2).doubleValue() ); }
		// Any other mix compares by text, so the String "2" and the Integer 2 compare equal.
		return String.valueOf( o1 ).compareTo( String.valueOf( o2 ) );
	}

	@Override
	public String toString() {

		Object o = value2Object();
		if( o == null ) { return "nil"; }
		// Each element gets a leading space, so [a, b] renders as " a b".
		if( o instanceof java.util.List ) { return list2String((List)o); }
		return o.toString();
	}

	public String toJessString() {

		Object o = value2Object();
		if( o == null ) { return "nil"; }
		// Lists use Jess syntax, so [a, b] renders as "(create$ a b)".
		if( o instanceof java.util.List ) { return list2JessString((List)o); }
		return o.toString();
	}

	private String list2String( List list ) {

		String result = "";
		for( Object el : list ) { result += " " + el.toString(); }
		return result;
	}

	private String list2JessString( List list ) {

		String result = "(create$";
		for( Object el : list ) { result += " " + el.toString(); }
		return result + ")";
	}

	public MLArray toMATLABValue() {

		return GenericValue.cast2MLArray(value2Object());
	}

	public synchronized static MLArray cast2MLArray( Object o )
	{
		if( o == null ) { return new MLChar( "tmp", "nil" ); }
		if( o instanceof java.lang.Double  ) { double[][] data = new double[1][1];
									 																		   data[0][0] = 1.*(double)o;
																									  					 return new MLDouble( "tmp", data );							}
		if( o instanceof java.lang.Float   ) { double[][] data = new double[1][1];
																		   		   data[0][0] = 1.*(float)o;
																		   		   return new MLDouble( "tmp", data );										}
		if( o instanceof java.lang.Boolean ) { double[][] data = new double[1][1];
												  													  	 data[0][0] = (Boolean)o ? 1.:0.;
												  															   return new MLDouble( "tmp", data );							  }
		if( o instanceof java.lang.Integer ) { double[][] data = new double[1][1];
			  												  									  	 data[0][0] = 1.*(Integer)o;
											  																 return new MLDouble( "tmp", data );							   }
		if( o instanceof java.lang.Long			) { double[][] data = new double[1][1];
				   															   	 data[0][0] = 1.*(Long)o;
				   																   return new MLDouble( "tmp", data );								 }
		// Hyphens become underscores, e.g. "low-orbit" becomes "low_orbit".
		if( o instanceof java.lang.String  ) { return new MLChar( "tmp", o.toString().replace("-", "_") );           }

		if( o instanceof java.util.List		)
		{
			int[] dims = {1, ((List)o).size()};
			int i = 0;
			// An empty list becomes the text nil, since there is no first element whose type could
			// be inspected.
			if( ((List)o).isEmpty() ) { return new MLChar("tmp", "nil");            }
			// Only the first element decides the numeric path; a list of Longs or Booleans goes to
			// the cell path below.
			if( (((List)o).get(0) instanceof java.lang.Double)  ||
					(((List)o).get(0) instanceof java.lang.Float) ||
					(((List)o).get(0) instanceof java.lang.Integer) ) {
				double[][] values = new double[1][((List)o).size()];
				Object[] items = ((List)o).toArray();
				for( Object item : items ) {
					// A null item leaves 0 at its position but still advances the index, so the
					// later items stay aligned.
					if( item == null ) { ++i; continue; }
					if( item instanceof java.lang.Double  ) { values[0][i++] = 1.*(double)item;  }
				 	else if( item instanceof java.lang.Float   ) { values[0][i++] = 1.*(float)item;	   }
					else if( item instanceof java.lang.Integer ) { values[0][i++] = 1.*(Integer)item; }
				  else if( item instanceof java.lang.String ) {
						MLCell cell = new MLCell( "tmp", dims );
					 	for( int j = 0; j < ((List)o).size(); ++j ) {
							Object element = ((List)o).get(j);
							if( element != null) { cell.set(new MLChar( "tmp", element.toString().replace("-", "_") ), j); }
							else { cell.set(new MLChar( "tmp", "nil" ), j); } }
						return cell; } }
			  return new MLDouble( "tmp", values ); }
			// Any other list becomes a 1 by N cell of strings, with nil for null items.
			MLCell cell = new MLCell( "tmp", dims );
			for( int j = 0; j < ((List)o).size(); ++j ) {
				Object item = ((List)o).get(j);
				if( item != null ) { cell.set(new MLChar("tmp", item.toString().replace("-", "_")), j); }
				else { cell.set(new MLChar("tmp", "nil"), j);}}
			return cell; }
		// Types not handled above, such as maps, yield null.
		return null; }

} // end class
