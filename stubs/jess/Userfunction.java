/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

/** A Java function callable from the language: receives its Funcall (name at 0, arguments unevaluated). */
public interface Userfunction {
    String getName();
    Value call(ValueVector vv, Context context) throws JessException;
}
