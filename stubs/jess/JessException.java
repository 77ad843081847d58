/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

/** Any error of the engine: parse errors, unknown functions, templates, slots or variables. */
public class JessException extends Exception {
    private static final long serialVersionUID = 1L;

    public JessException(String message) { super(message); }
}
