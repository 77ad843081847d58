/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

/** A fact: a template and one value per slot (multislots hold a list value). */
public class Fact {
    final Deftemplate t;
    final Value[] v;
    int id = -1;
    long tag;     // time tag: changes at assert and at each modify
    String key;   // printed form, for duplicate detection

    Fact(Deftemplate t, Value[] v) { this.t = t; this.v = v; }

    public Value getSlotValue(String slot) throws JessException { return v[t.index(slot)]; }
    public Deftemplate getDeftemplate() { return t; }
    public String getModule() { return t.module; }
    public int getFactId() { return id; }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("(").append(t.getName());
        for (int i = 0; i < v.length; i++) sb.append(" (").append(t.slots[i]).append(v[i].type == RU.LIST && v[i].list.size() == 0 ? "" : " ").append(v[i]).append(')');
        return sb.append(')').toString();
    }
}
