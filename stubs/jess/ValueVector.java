/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

import java.util.ArrayList;

/** An ordered list of values (the contents of a list value, or a function call). */
public class ValueVector {
    final ArrayList<Value> items = new ArrayList<>();

    public ValueVector() {}

    public ValueVector add(Value v) { items.add(v); return this; }
    public ValueVector add(String s) { return add(new Value(s, RU.STRING)); }
    public ValueVector add(double d) { return add(new Value(d, RU.FLOAT)); }
    public Value get(int i) { return items.get(i); }
    public int size() { return items.size(); }

    String join(boolean parens) {
        StringBuilder sb = new StringBuilder();
        for (Value v : items) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(parens ? v.toStringWithParens() : v.toString());
        }
        return sb.toString();
    }

    @Override public String toString() { return join(false); }
    public String toStringWithParens() { return "(" + join(true) + ")"; }
}
