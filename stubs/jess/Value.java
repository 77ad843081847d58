/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

/** An atom (symbol, string, integer, long, float, fact), a list, a variable or a function call. */
public class Value {
    static final Value NIL = new Value("nil", RU.SYMBOL), TRUE = new Value("TRUE", RU.SYMBOL),
            FALSE = new Value("FALSE", RU.SYMBOL);

    final int type;
    String text;        // SYMBOL, STRING, VARIABLE, MULTIVARIABLE (variable name without ? or $?)
    long l;             // INTEGER, LONG
    double d;           // FLOAT
    ValueVector list;   // LIST, FUNCALL (a Funcall)
    Fact fact;          // FACT

    public Value(String s, int type) {
        this.type = type;
        if (type == RU.INTEGER || type == RU.LONG) l = Long.parseLong(s);
        else if (type == RU.FLOAT) d = Double.parseDouble(s);
        else text = s;
    }

    public Value(ValueVector vv, int type) { this.type = type; list = vv; }

    public Value(double v, int type) {
        this.type = type;
        if (type == RU.FLOAT) d = v; else l = (long) v;
    }

    Value(long v, int type) {
        this.type = type;
        if (type == RU.FLOAT) d = v; else l = v;
    }

    Value(Fact f) { type = RU.FACT; fact = f; }

    /** An integer value: INTEGER when it fits an int, LONG otherwise. */
    static Value integer(long v) { return new Value(v, v == (int) v ? RU.INTEGER : RU.LONG); }

    static Value bool(boolean b) { return b ? TRUE : FALSE; }

    public int type() { return type; }

    /** Evaluates a variable (from the context's bindings) or a function call; other values are themselves. */
    Value resolveValue(Context c) throws JessException {
        if (type != RU.VARIABLE && type != RU.MULTIVARIABLE && type != RU.FUNCALL) return this;
        if (c == null) throw new JessException("No context to evaluate " + this);
        return Interp.eval(this, c);
    }

    boolean isInt() { return type == RU.INTEGER || type == RU.LONG; }
    boolean isNum() { return isInt() || type == RU.FLOAT; }

    double num() throws JessException {
        if (isInt()) return l;
        if (type == RU.FLOAT) return d;
        if (type == RU.STRING || type == RU.SYMBOL) {
            try { return Double.parseDouble(text); } catch (NumberFormatException e) { /* not a number */ }
        }
        throw new JessException("Not a number: " + this);
    }

    public String stringValue(Context c) throws JessException { return resolveValue(c).text(); }
    public String symbolValue(Context c) throws JessException { return resolveValue(c).text(); }
    public double numericValue(Context c) throws JessException { return resolveValue(c).num(); }
    public double floatValue(Context c) throws JessException { return resolveValue(c).num(); }

    public int intValue(Context c) throws JessException {
        Value v = resolveValue(c);
        return v.isInt() ? (int) v.l : (int) v.num();
    }

    public ValueVector listValue(Context c) throws JessException {
        Value v = resolveValue(c);
        if (v.type != RU.LIST) throw new JessException("Not a list: " + v);
        return v.list;
    }

    /** The text of an atom without quotes (lists: elements separated by spaces). */
    String text() {
        switch (type) {
            case RU.INTEGER: case RU.LONG: return Long.toString(l);
            case RU.FLOAT: return Double.toString(d);
            case RU.LIST: {
                StringBuilder sb = new StringBuilder();
                for (Value v : list.items) sb.append(sb.length() > 0 ? " " : "").append(v.text());
                return sb.toString();
            }
            case RU.FACT: case RU.FUNCALL: case RU.VARIABLE: case RU.MULTIVARIABLE: return toString();
            default: return text;
        }
    }

    @Override public String toString() {
        switch (type) {
            case RU.STRING: return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            case RU.VARIABLE: return "?" + text;
            case RU.MULTIVARIABLE: return "$?" + text;
            case RU.LIST: return list.toString();
            case RU.FUNCALL: return list.toStringWithParens();
            case RU.FACT: return "<Fact-" + fact.getFactId() + ">";
            default: return text();
        }
    }

    public String toStringWithParens() {
        return type == RU.LIST || type == RU.FUNCALL ? list.toStringWithParens() : toString();
    }

    /** Equality of values; loose: integers and floats compare numerically (pattern matching). */
    static boolean same(Value a, Value b, boolean loose) {
        if (a == b) return true;
        if (a.isNum() || b.isNum()) {
            if (!a.isNum() || !b.isNum()) return false;
            if (a.isInt() && b.isInt()) return a.l == b.l;
            return (loose || a.type == b.type) && (a.isInt() ? a.l : a.d) == (b.isInt() ? b.l : b.d);
        }
        if (a.type != b.type) return false;
        if (a.type == RU.FACT) return a.fact == b.fact;
        if (a.type == RU.LIST || a.type == RU.FUNCALL) {
            if (a.list.size() != b.list.size()) return false;
            for (int i = 0; i < a.list.size(); i++) if (!same(a.list.get(i), b.list.get(i), loose)) return false;
            return true;
        }
        return a.text.equals(b.text);
    }
}
