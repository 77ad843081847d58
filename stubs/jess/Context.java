/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

import java.util.HashMap;

/** Variable bindings for evaluation (a rule's bindings, a deffunction's parameters, or the global context). */
public class Context {
    final Rete engine;
    final HashMap<String, Value> vars;

    Context(Rete engine, HashMap<String, Value> vars) { this.engine = engine; this.vars = vars; }

    public Rete getEngine() { return engine; }

    Value getVariable(String name) throws JessException {
        Value v = vars.get(name);
        if (v == null) throw new JessException("Unbound variable ?" + name);
        return v;
    }

    void setVariable(String name, Value v) {
        vars.put(name, v);
    }
}
