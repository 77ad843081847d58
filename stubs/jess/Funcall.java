/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

/** A function call: the function name (a symbol) at index 0, then the unevaluated arguments. */
public class Funcall extends ValueVector {
    Funcall(String name) { add(new Value(name, RU.SYMBOL)); }

    String name() { return get(0).text; }

    @Override public String toString() { return toStringWithParens(); }
}
