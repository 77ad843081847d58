/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

/** A value of type RU.LONG. */
public class LongValue extends Value {
    public LongValue(long v) { super(v, RU.LONG); }
}
