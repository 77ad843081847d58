/*
 * Wraps a single slot or multislot value taken from a Jess fact, or any plain Java object, and
 * converts it to Java objects, back to Jess values, to text and to MATLAB arrays. The constructor
 * turns a Jess Value into a plain Java object, with Jess lists becoming an ArrayList, and tags the
 * result "multislot" when it is a List and "slot" otherwise. compareTo orders variants first by
 * that tag and then by value, element by element for lists. The string and MATLAB conversions each
 * branch on the runtime class of the stored value, so they rely on the conversion done in the
 * constructor.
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

import jess.RU;
import jess.Value;

public class Variant implements Comparable<Variant>, Serializable {
    private Object value;           // This is the SLOT or MULTISLOT value
    private String type;            // This is the SLOT or MULTISLOT tag
    
    public Variant(Object value) {
        // A conversion failure leaves value null, so the tag below becomes "slot".
        this.value = cast2JavaObject(value);
        this.type = this.value instanceof List ? "multislot" : "slot";        
    }
    
    public Object getValue() {
        return this.value;
    }
    
    public String getType() {
        return this.type;
    }
    
    public void clear() {
        this.value = null;
        this.type = null;
    }
    
    /**
     * Non-Jess objects are stored unchanged, so a Java List passed in already counts as a
     * multislot. Any exception while converting is printed and turned into null rather than
     * thrown.
     */
    private Object cast2JavaObject(Object value) {
        try {
            if(!(value instanceof Value))
                return value;
            
            return castJessValue((Value) value);
        }
        catch(Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    private Object castJessValue(Value value) throws Exception {
        // RU.valueToObject gives an Object[] for a Jess list; it is copied into an ArrayList so
        // that the instanceof List checks in the rest of the class recognise multislots.
        if(value.type() == RU.LIST) {
            List list = new ArrayList();
            list.addAll(Arrays.asList((Object[]) RU.valueToObject(Object.class, value, null)));
            return list;
        }
        return RU.valueToObject(Object.class, value, null); 
    }
    
    /**
     * Inverse of the constructor conversion: a null value becomes the Jess symbol nil, and a List
     * is turned back into an array so that RU.objectToValue builds a Jess list from it.
     */
    public Value toJessValue() throws Exception {
        Object val;
        if(this.value == null)
            return new Value("nil", RU.SYMBOL);
        if(this.value instanceof List)
            val = ((List) this.value).toArray();
        else
            val = this.value;        
        return RU.objectToValue(val.getClass(), val);
    }

    @Override
    public int compareTo(Variant other) {   
        // Tags are compared first, and "multislot" sorts before "slot", so a multislot variant
        // comes before a slot variant.
        if(!this.type.equalsIgnoreCase(other.type))
            return this.type.compareTo(other.type);
        if(this.type.equalsIgnoreCase("slot")) {
            return compareObject(this.value, other.value);
        }
        // Lists are compared lexicographically: the first unequal element decides, and when one
        // list is a prefix of the other the shorter comes first, e.g. [1, 2] before [1, 2, 3].
        List this_list = (List) this.value;
        List other_list = (List) other.value;
        for(int i = 0; i < this_list.size() && i < other_list.size(); i++) {
            int cmp = compareObject(this_list.get(i), other_list.get(i));
            if(cmp != 0)
                return cmp;
        }
        return Integer.compare(this_list.size(), other_list.size());
    }
    
    /**
     * Same-class values use their natural order; mixed numeric classes compare by double value,
     * e.g. Integer 3 against Double 2.5 gives 1. Anything else, including null, falls back to
     * comparing String.valueOf text, where null reads as "null".
     */
    private int compareObject(Object o1, Object o2) {
        if(o1 instanceof String && o2 instanceof String)
            return ((String)o1).compareTo((String)o2);
        if(o1 instanceof Integer && o2 instanceof Integer)
            return ((Integer)o1).compareTo((Integer)o2);
        if(o1 instanceof Float && o2 instanceof Float)
            return ((Float)o1).compareTo((Float)o2);
        if(o1 instanceof Double && o2 instanceof Double)
            return ((Double)o1).compareTo((Double)o2);
        if(o1 instanceof Boolean && o2 instanceof Boolean)
            return ((Boolean)o1).compareTo((Boolean)o2);
        if(o1 instanceof Long && o2 instanceof Long)
            return ((Long)o1).compareTo((Long)o2);
        if(o1 instanceof Number && o2 instanceof Number)
            return Double.compare(((Number)o1).doubleValue(), ((Number)o2).doubleValue());
        return String.valueOf(o1).compareTo(String.valueOf(o2));
    }
    
    /**
     * Floating values get two decimals with grouping in the default locale, e.g. 12345.678 becomes
     * "12,345.68" in an English locale; booleans become "True" or "False", and any other class,
     * including null, gives "Unknown type".
     */
    private String formatAsString(Object o) {
        if(o instanceof String)
            return (String) o;
        if(o instanceof Integer) 
            return String.valueOf(((Integer) o).intValue());
        if(o instanceof Float)
            return String.format("%,.2f", ((Float)o).floatValue());
        if(o instanceof Double)
            return String.format("%,.2f", ((Double)o).doubleValue());
        if(o instanceof Long)
            return String.valueOf(((Long) o).longValue());
        if(o instanceof Boolean) {
            if(((Boolean) o).booleanValue())
                return "True";
            else
                return "False";
        }
        return "Unknown type";
    }
    
    @Override
    public String toString() {
        // toString and toJessString use each object's own toString and skip null list elements,
        // unlike toFormattedString.
        if(this.value == null)
            return "null";
        else if(this.value instanceof List)
            return list2String((List) this.value);
        return this.value.toString();
    }
    
    public String toJessString() {
        if(this.value == null)
            return "nil";
        else if(this.value instanceof List)
            return list2JessString((List) this.value);
        return this.value.toString();
    }
        
    public String toFormattedString() {
        if(this.value == null)
            return "null";
        else if(this.value instanceof List)
            return this.list2FormattedString((List) this.value);        
        return formatAsString(this.value);
    }
    
    /**
     * Every element, including the first, is preceded by a space, so [a, b] gives " a b".
     */
    private String list2String(List list) {
        String result = "";
        for(Object el : list) {
            if(el != null)
                result += " " + el.toString();
        }
        return result;
    }
    
    /**
     * Builds a Jess create$ call; the prefix already ends in a space and each element adds
     * another, so [a, b] gives "(create$  a b)" and an empty or null list gives "(create$ )".
     */
    private String list2JessString(List list) {
        String result = "(create$ ";
        if(list != null) {
            for(Object el : list) {
                if(el != null)
                    result += " " + el.toString();
            }
        }
        return result + ")";
    }
    
    /**
     * Unlike the other list printers, null elements are kept and print as "Unknown type".
     */
    public String list2FormattedString(List list) {
        String result = "";
        if(list != null) {
            for(Object el : list) {
                result += " " + formatAsString(el);
            }
        }
        return result;
    }
    
    /**
     * Builds a MATLAB array named "tmp": Double, Float, Boolean, Integer or Long scalars become a
     * 1x1 double, booleans as 1 or 0; strings become char arrays with each '-' replaced by '_';
     * null becomes the text "nil". A scalar of any other class gives null.
     */
    public MLArray toMATLABValue() {
        if(this.value == null)
            return new com.jmatio.types.MLChar("tmp", "nil");
        if(this.value instanceof Double || this.value instanceof Float) {
            double[][] data = new double[1][1];
            data[0][0] = ((Number) this.value).doubleValue();
            return new com.jmatio.types.MLDouble("tmp", data);
        }
        if(this.value instanceof Boolean) {
            double[][] data = new double[1][1];
            data[0][0] = 1.0 * ((Boolean) this.value ? 1 : 0);
            return new com.jmatio.types.MLDouble("tmp", data);
        }
        if(this.value instanceof Integer) {
            double[][] data = new double[1][1];
            data[0][0] = 1.0 * ((Integer) this.value).intValue();
            return new com.jmatio.types.MLDouble("tmp", data);
        }
        if(this.value instanceof Long) {
            double[][] data = new double[1][1];
            data[0][0] = 1.0 * ((Long) this.value).longValue();
            return new com.jmatio.types.MLDouble("tmp", data);
        }
        if(this.value instanceof String) {
            // Return a MATLAB string
            return new com.jmatio.types.MLChar("tmp", ((String) this.value).replace("-", "_"));
        }
        // An empty list becomes the text "nil"; a list whose first element is a Double, Float or
        // Integer becomes a 1xN double row; any other first element makes a 1xN cell of strings.
        if(this.value instanceof List) {
            int[] dims = {1, ((List) this.value).size()};
            int i = 0;
            if(((List) this.value).isEmpty())
                return new com.jmatio.types.MLChar("tmp", "nil");
            if(((List) this.value).get(0) instanceof Double ||
               ((List) this.value).get(0) instanceof Float ||
               ((List) this.value).get(0) instanceof Integer) {
                // Java fills the row with zeros and a null element only advances the index, so [1,
                // null, 2.5] gives [1.0, 0.0, 2.5]. Long and Boolean elements are accepted here
                // even though they cannot start a numeric row.
                double[][] values = new double[1][((List) this.value).size()];
                Object[] array = ((List) this.value).toArray();
                for(Object o2 : array) {
                    if(o2 == null)
                        i++;
                    else if(o2 instanceof Double || o2 instanceof Float || o2 instanceof Long)
                        values[0][i++] = ((Number) o2).doubleValue();
                    else if(o2 instanceof Boolean)
                        values[0][i++] = ((Boolean) o2) ? 1.0 : 0.0;
                    else if(o2 instanceof Integer) {
                        values[0][i++] = 1.0 * ((Integer) o2).intValue();
                    }
                    else if(o2 instanceof String) {
                        // A string in the list turns the whole list into a cell array
                        MLCell cells = new MLCell("tmp", dims);
                        // The cell array restarts from the first element, so numbers already
                        // written to the row are dropped and every entry, numbers included,
                        // becomes text.
                        for(int j = 0; j < ((List) this.value).size(); j++) {
                            Object o3 = ((List) this.value).get(j);
                            if(o3 != null)
                                cells.set(new MLChar("tmp", o3.toString().replace("-", "_")), j);
                            else
                                cells.set(new MLChar("tmp", "nil"), j);                            
                        }
                        return cells;
                    }
                }
                return new MLDouble("tmp", values);
            }
            else {
                // A non-numeric first element, such as a Long or a String, sends the whole list
                // here, each element rendered by its toString.
                MLCell cells = new MLCell("tmp", dims);
                for(int j = 0; j < ((List) this.value).size(); j++) {
                    Object o2 = ((List) this.value).get(j);
                    if(o2 != null)
                        cells.set(new MLChar("tmp", o2.toString().replace("-", "_")), j);
                    else
                        cells.set(new MLChar("tmp", "nil"), j);                    
                }
                return cells;
            }
        }        
        return null;
    }        
}
