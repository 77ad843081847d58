/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

import java.lang.reflect.Array;
import java.util.Collection;

/** Type constants and Java/value conversions. */
public final class RU {
    public static final int NONE = 0, SYMBOL = 1, STRING = 2, INTEGER = 4, VARIABLE = 8, FACT = 16, FLOAT = 32,
            FUNCALL = 64, MULTIVARIABLE = 128, LIST = 512, LONG = 1024;

    private RU() {}

    /** nil -> null, integers -> Integer (Long if out of range or LONG), floats -> Double, lists -> Object[],
     *  symbols and strings -> String, facts -> Fact. */
    public static Object valueToObject(Class<?> cls, Value value, Context c) throws JessException {
        Value v = value.resolveValue(c);
        switch (v.type) {
            case INTEGER: return v.l == (int) v.l ? (Object) Integer.valueOf((int) v.l) : (Object) Long.valueOf(v.l);
            case LONG: return v.l;
            case FLOAT: return v.d;
            case FACT: return v.fact;
            case LIST: {
                Object[] a = new Object[v.list.size()];
                for (int i = 0; i < a.length; i++) a[i] = valueToObject(cls, v.list.get(i), c);
                return a;
            }
            default: return v.type == SYMBOL && v.text.equals("nil") ? null : v.text;
        }
    }

    /** String -> string, Integer -> integer, Long -> long, Double/Float -> float, Boolean -> TRUE/FALSE,
     *  arrays and collections -> list, null -> nil. */
    public static Value objectToValue(Class<?> cls, Object o) throws JessException {
        if (o == null) return Value.NIL;
        if (o instanceof Value) return (Value) o;
        if (o instanceof String) return new Value((String) o, STRING);
        if (o instanceof Long) return new LongValue((Long) o);
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) return new Value(((Number) o).longValue(), INTEGER);
        if (o instanceof Double || o instanceof Float) return new Value(((Number) o).doubleValue(), FLOAT);
        if (o instanceof Boolean) return (Boolean) o ? Value.TRUE : Value.FALSE;
        if (o instanceof Fact) return new Value((Fact) o);
        if (o instanceof ValueVector) return new Value((ValueVector) o, LIST);
        ValueVector vv = new ValueVector();
        if (o instanceof Collection) {
            for (Object x : (Collection<?>) o) vv.add(objectToValue(null, x));
        } else if (o.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(o); i++) vv.add(objectToValue(null, Array.get(o, i)));
        } else {
            throw new JessException("Can't convert " + o.getClass().getName() + " to a value");
        }
        return new Value(vv, LIST);
    }
}
