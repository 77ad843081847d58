/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

/** One match of a defquery: the facts matched by its (positive) patterns, in pattern order. */
public class Token {
    private final Fact[] facts;
    Token(Fact[] facts) { this.facts = facts; }
    public Fact fact(int i) { return facts[i]; }
    public int size() { return facts.length; }
}
