/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** A defrule or defquery: conditions, the RHS, and (for rules) the cached activations and refraction memory. */
final class Rule {
    final String module, name;
    final int salience, order;
    final Cond[] conds;
    final int nPatterns;          // positive patterns (the facts of a match)
    final Value[] rhs;            // null for a query
    final String[] queryVars;     // declared (variables ...) of a query
    final HashSet<Deftemplate> templates = new HashSet<>();
    List<Activation> acts;
    long computedAt = -1;
    final HashSet<String> fired = new HashSet<>();

    Rule(String module, String name, int salience, int order, Cond[] conds, Value[] rhs, String[] queryVars) {
        this.module = module; this.name = name; this.salience = salience; this.order = order;
        this.conds = conds; this.rhs = rhs; this.queryVars = queryVars;
        int n = 0;
        HashSet<String> bound = new HashSet<>(Arrays.asList(queryVars));
        for (Cond c : conds) {
            if (c.kind == Cond.TEST) continue;
            templates.add(c.t);
            for (int k = 0; k < c.slotIdx.length && c.keySlot < 0; k++) {
                Field[] fs = c.slotFields[k];
                if (!c.t.multi[c.slotIdx[k]] && fs.length == 1 && !fs[0].multi && fs[0].var != null && bound.contains(fs[0].var)) {
                    c.keySlot = k;
                    c.keyVar = fs[0].var;
                }
            }
            if (c.kind != Cond.PATTERN) continue;
            n++;
            if (c.factVar != null) bound.add(c.factVar);
            for (Field[] fs : c.slotFields)
                for (Field f : fs) {
                    if (f.var != null && !f.var.isEmpty() && !f.var.startsWith("*")) bound.add(f.var);
                    for (Term[] conj : f.ors) for (Term t : conj) if (t.var != null && !t.neg && !t.var.isEmpty()) bound.add(t.var);
                }
        }
        nPatterns = n;
    }

    String fullName() { return module + "::" + name; }

    /** Recomputes the activations if a fact of one of the rule's templates changed since the last time. */
    void refresh(Rete e) throws JessException {
        if (computedAt >= 0) {
            boolean changed = false;
            for (Deftemplate t : templates) if (t.changedAt > computedAt) { changed = true; break; }
            if (!changed) return;
        }
        List<Activation> all = new Matcher(e, this, new HashMap<>()).run();
        acts = new ArrayList<>();
        HashSet<String> live = new HashSet<>();
        for (Activation a : all) {
            live.add(a.key);
            if (!fired.contains(a.key)) acts.add(a);
        }
        fired.retainAll(live);   // a match that disappeared and comes back is a new activation
        computedAt = e.clock;
    }

    /** One condition element: a pattern, a negated pattern, or a test. */
    static final class Cond {
        static final int PATTERN = 0, NOT = 1, TEST = 2;
        int kind;
        Deftemplate t;
        String factVar;           // ?f <- ...
        int[] slotIdx;
        Field[][] slotFields;
        Value test;
        int keySlot = -1;         // a slot equal to a variable bound by an earlier pattern: used to index the join
        String keyVar;
    }

    /** One field of a slot constraint: $?v, or [?bind&] alternatives (|) of conjunctions (&) of terms. */
    static final class Field {
        boolean multi;
        String var;               // $?v name ("" anonymous), or leading ?v& binding
        List<Term[]> ors = new ArrayList<>();
    }

    static final class Term {
        boolean neg;
        Value lit;                // literal
        String var;               // ?v ("" anonymous)
        Value pred;               // :(expr)
    }

    /** A rule instantiation: the matched facts and the variable bindings. */
    static final class Activation {
        final Rule rule;
        final Fact[] facts;
        final HashMap<String, Value> b;
        final long[] tags;
        final String key;

        Activation(Rule rule, Fact[] facts, HashMap<String, Value> b) {
            this.rule = rule; this.facts = facts; this.b = b;
            long[] t = new long[facts.length];
            for (int i = 0; i < t.length; i++) t[i] = facts[i].tag;
            key = Arrays.toString(t);
            Arrays.sort(t);
            tags = t;
        }

        /** Higher salience first, then the most recent facts, then the rule defined first. */
        boolean before(Activation o) {
            if (rule.salience != o.rule.salience) return rule.salience > o.rule.salience;
            for (int i = tags.length - 1, j = o.tags.length - 1; i >= 0 && j >= 0; i--, j--)
                if (tags[i] != o.tags[j]) return tags[i] > o.tags[j];
            if (tags.length != o.tags.length) return tags.length > o.tags.length;
            if (rule.order != o.rule.order) return rule.order < o.rule.order;
            return key.compareTo(o.key) < 0;
        }
    }

    /** Joins the conditions over the template indexes (nested loops, facts in id order). */
    static final class Matcher {
        final Rete e;
        final Rule r;
        final HashMap<String, Value> b;
        final ArrayList<String> undo = new ArrayList<>();
        final Context ctx;
        final Fact[] tuple;
        final ArrayList<Activation> out = new ArrayList<>();
        final HashMap<Integer, HashMap<Object, List<Fact>>> indexes = new HashMap<>();

        Matcher(Rete e, Rule r, HashMap<String, Value> initial) {
            this.e = e; this.r = r; this.b = initial;
            ctx = new Context(e, b);
            tuple = new Fact[r.nPatterns];
        }

        List<Activation> run() throws JessException { join(0, 0); return out; }

        private void join(int ci, int pi) throws JessException {
            if (ci == r.conds.length) { out.add(new Activation(r, tuple.clone(), new HashMap<>(b))); return; }
            Cond c = r.conds[ci];
            if (c.kind == Cond.TEST) {
                if (Interp.truthy(Interp.eval(c.test, ctx))) join(ci + 1, pi);
                return;
            }
            Iterable<Fact> cands = c.t.facts.values();
            Value kv = c.keySlot < 0 ? null : b.get(c.keyVar);
            if (kv != null) cands = indexes.computeIfAbsent(ci, k -> index(c)).getOrDefault(hkey(kv), List.of());
            for (Fact f : cands) {
                int m = undo.size();
                boolean ok = match(c, f);
                if (ok && c.kind == Cond.PATTERN) { tuple[pi] = f; join(ci + 1, pi + 1); }
                rollback(m);
                if (ok && c.kind == Cond.NOT) return;
            }
            if (c.kind == Cond.NOT) join(ci + 1, pi);
        }

        /** The template's facts by the value of the condition's key slot (id order kept). */
        private static HashMap<Object, List<Fact>> index(Cond c) {
            HashMap<Object, List<Fact>> m = new HashMap<>();
            for (Fact f : c.t.facts.values()) m.computeIfAbsent(hkey(f.v[c.slotIdx[c.keySlot]]), k -> new ArrayList<>()).add(f);
            return m;
        }

        /** Equal values (as pattern matching compares them) have equal keys. */
        private static Object hkey(Value v) {
            if (v.isInt()) return v.l;
            return v.type == RU.FLOAT ? (v.d == (long) v.d ? (Object) (long) v.d : (Object) v.d) : v.text();
        }

        private void rollback(int m) { while (undo.size() > m) b.remove(undo.remove(undo.size() - 1)); }

        private boolean unify(String name, Value v) throws JessException {
            if (name.isEmpty()) return true;
            Value old = b.get(name);
            if (old == null) { b.put(name, v); undo.add(name); return true; }
            return Value.same(old, v, true);
        }

        private boolean match(Cond c, Fact f) throws JessException {
            if (c.factVar != null && !unify(c.factVar, new Value(f))) return false;
            for (int i = 0; i < c.slotIdx.length; i++) {
                Value v = f.v[c.slotIdx[i]];
                Field[] fs = c.slotFields[i];
                if (c.t.multi[c.slotIdx[i]] && v.type == RU.LIST) { if (!matchSeq(fs, 0, v.list, 0)) return false; }
                else for (Field fd : fs) if (!matchField(fd, v)) return false;
            }
            return true;
        }

        private boolean matchSeq(Field[] fs, int i, ValueVector list, int j) throws JessException {
            if (i == fs.length) return j == list.size();
            Field f = fs[i];
            int m = undo.size();
            if (f.multi) {
                for (int k = i == fs.length - 1 ? list.size() : j; k <= list.size(); k++) {
                    ValueVector sub = new ValueVector();
                    sub.items.addAll(list.items.subList(j, k));
                    if (unify(f.var, new Value(sub, RU.LIST)) && matchSeq(fs, i + 1, list, k)) return true;
                    rollback(m);
                }
                return false;
            }
            if (j < list.size() && matchField(f, list.get(j)) && matchSeq(fs, i + 1, list, j + 1)) return true;
            rollback(m);
            return false;
        }

        private boolean matchField(Field f, Value v) throws JessException {
            if (f.var != null && !unify(f.var, v)) return false;
            if (f.ors.isEmpty()) return true;
            for (Term[] conj : f.ors) {
                int m = undo.size();
                boolean ok = true;
                for (Term t : conj) if (!term(t, v)) { ok = false; break; }
                if (ok) return true;
                rollback(m);
            }
            return false;
        }

        private boolean term(Term t, Value v) throws JessException {
            boolean r;
            if (t.pred != null) r = Interp.truthy(Interp.eval(t.pred, ctx));
            else if (t.var == null) r = Value.same(t.lit, v, true);
            else if (!t.neg) r = unify(t.var, v);
            else { Value old = b.get(t.var); r = old != null && Value.same(old, v, true); }
            return t.neg != r;
        }
    }
}
