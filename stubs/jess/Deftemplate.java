/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

import java.util.LinkedHashMap;

/** A module-qualified fact template; also indexes its live facts (by fact id, ascending). */
public class Deftemplate {
    final String module, base;
    final String[] slots;
    final boolean[] multi;
    final Value[] defaults;
    final LinkedHashMap<Integer, Fact> facts = new LinkedHashMap<>();
    long changedAt;  // engine clock of the last assert/retract/modify of one of its facts

    Deftemplate(String module, String base, String[] slots, boolean[] multi, Value[] defaults) {
        this.module = module; this.base = base; this.slots = slots; this.multi = multi; this.defaults = defaults;
    }

    public String[] getSlotNames() { return slots.clone(); }
    public String getBaseName() { return base; }
    public String getName() { return module + "::" + base; }
    public String getModule() { return module; }

    int index(String slot) throws JessException {
        for (int i = 0; i < slots.length; i++) if (slots[i].equals(slot)) return i;
        throw new JessException("No slot " + slot + " in template " + getName());
    }
}
