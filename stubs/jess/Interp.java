/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

import java.util.HashMap;

/** Evaluates expressions: special forms, built-in functions, deffunctions and Userfunctions. */
final class Interp {
    private Interp() {}

    /** Thrown by (return): ends a deffunction or a rule's RHS. */
    static final class Return extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Value v;
        Return(Value v) { super(null, null, false, false); this.v = v; }
    }

    static final class Deffunction {
        final String[] params;
        final boolean rest;
        final Value[] body;
        Deffunction(String[] params, boolean rest, Value[] body) { this.params = params; this.rest = rest; this.body = body; }

        Value call(Value[] a, Rete e) throws JessException {
            Context c = new Context(e, new HashMap<>());
            int fixed = rest ? params.length - 1 : params.length;
            if (a.length < fixed || (!rest && a.length > fixed)) throw new JessException("Wrong number of arguments");
            for (int i = 0; i < fixed; i++) c.vars.put(params[i], a[i]);
            if (rest) {
                ValueVector vv = new ValueVector();
                for (int i = fixed; i < a.length; i++) flatten(a[i], vv);
                c.vars.put(params[fixed], new Value(vv, RU.LIST));
            }
            try { return body(body, 0, body.length, c); } catch (Return r) { return r.v; }
        }
    }

    static boolean truthy(Value v) { return !(v.type == RU.SYMBOL && v.text.equals("FALSE")); }

    static void flatten(Value v, ValueVector out) {
        if (v.type == RU.LIST) out.items.addAll(v.list.items); else out.add(v);
    }

    static Value list(ValueVector vv) { return new Value(vv, RU.LIST); }

    static Value eval(Value v, Context c) throws JessException {
        switch (v.type) {
            case RU.VARIABLE: case RU.MULTIVARIABLE: return c.getVariable(v.text);
            case RU.FUNCALL: return call((Funcall) v.list, c);
            default: return v;
        }
    }

    private static Value body(Value[] b, int from, int to, Context c) throws JessException {
        Value r = Value.NIL;
        for (int i = from; i < to; i++) r = eval(b[i], c);
        return r;
    }

    private static boolean isSym(Value v, String s) { return v.type == RU.SYMBOL && v.text.equals(s); }

    private static Fact factArg(Value v, Rete e) throws JessException {
        if (v.type == RU.FACT) return v.fact;
        if (v.isInt() && e.facts.containsKey((int) v.l)) return e.facts.get((int) v.l);
        throw new JessException("Not a fact: " + v);
    }

    /** Builds a fact from a spec (T (slot v)...) with its template's defaults; the values are evaluated. */
    static Fact buildFact(Funcall spec, Context c, Fact base) throws JessException {
        Deftemplate t = base != null ? base.t : c.engine.findTemplate(spec.name(), c.engine.module);
        Value[] vals = (base != null ? base.v : t.defaults).clone();
        for (int i = 1; i < spec.size(); i++) {
            Value s = spec.get(i);
            if (s.type != RU.FUNCALL) throw new JessException("Bad slot specification " + s + " for " + t.getName());
            Funcall sf = (Funcall) s.list;
            int idx = t.index(sf.name());
            if (t.multi[idx]) {
                ValueVector vv = new ValueVector();
                for (int k = 1; k < sf.size(); k++) flatten(eval(sf.get(k), c), vv);
                vals[idx] = list(vv);
            } else if (sf.size() == 2) {
                vals[idx] = eval(sf.get(1), c);
            } else if (sf.size() == 1) {
                vals[idx] = Value.NIL;
            } else throw new JessException("Slot " + sf.name() + " of " + t.getName() + " takes one value: " + sf);
        }
        return new Fact(t, vals);
    }

    static Value call(Funcall f, Context c) throws JessException {
        Rete e = c.engine;
        String name = f.name();
        int n = f.size() - 1;
        Userfunction uf = e.userfunctions.get(name);
        if (uf != null) { Value r = uf.call(f, c); return r == null ? Value.NIL : r; }
        switch (name) {   // special forms: arguments evaluated selectively
            case "bind": { Value v = eval(f.get(2), c); c.setVariable(f.get(1).text, v); return v; }
            case "if": {
                int els = n + 1;
                for (int i = 3; i <= n; i++) if (isSym(f.get(i), "else")) { els = i; break; }
                Value[] b = f.items.toArray(new Value[0]);
                if (truthy(eval(f.get(1), c))) return body(b, 3, els, c);
                return els <= n ? body(b, els + 1, n + 1, c) : Value.FALSE;
            }
            case "while": {
                Value[] b = f.items.toArray(new Value[0]);
                int from = n >= 2 && isSym(f.get(2), "do") ? 3 : 2;
                while (truthy(eval(f.get(1), c))) body(b, from, n + 1, c);
                return Value.FALSE;
            }
            case "foreach": {
                Value[] b = f.items.toArray(new Value[0]);
                for (Value x : eval(f.get(2), c).listValue(null).items.toArray(new Value[0])) {
                    c.setVariable(f.get(1).text, x);
                    body(b, 3, n + 1, c);
                }
                return Value.NIL;
            }
            case "and": for (int i = 1; i <= n; i++) if (!truthy(eval(f.get(i), c))) return Value.FALSE; return Value.TRUE;
            case "or": for (int i = 1; i <= n; i++) if (truthy(eval(f.get(i), c))) return Value.TRUE; return Value.FALSE;
            case "return": throw new Return(n > 0 ? eval(f.get(1), c) : Value.NIL);
            case "assert": {
                Value r = Value.FALSE;
                for (int i = 1; i <= n; i++) {
                    if (f.get(i).type != RU.FUNCALL) throw new JessException("assert: not a fact " + f.get(i));
                    Fact fact = e.assertFact(buildFact((Funcall) f.get(i).list, c, null));
                    r = fact == null ? Value.FALSE : new Value(fact);
                }
                return r;
            }
            case "modify": case "duplicate": {
                Fact fact = factArg(eval(f.get(1), c), e);
                Funcall spec = new Funcall(fact.t.getName());
                for (int i = 2; i <= n; i++) spec.add(f.get(i));
                Fact nf = buildFact(spec, c, fact);
                if (name.equals("modify")) { e.modifyFact(fact, nf.v); return new Value(fact); }
                nf = e.assertFact(nf);
                return nf == null ? Value.FALSE : new Value(nf);
            }
            default: break;
        }
        Value[] a = new Value[n];
        for (int i = 0; i < n; i++) a[i] = eval(f.get(i + 1), c);
        Interp.Deffunction df = e.functions.get(name);
        if (df != null) return df.call(a, e);
        return builtin(name, a, c);
    }

    private static boolean allInt(Value[] a) {
        for (Value v : a) if (!v.isInt()) return false;
        return true;
    }

    private static Value builtin(String name, Value[] a, Context c) throws JessException {
        int n = a.length;
        switch (name) {
            case "+": case "*": {
                boolean plus = name.equals("+");
                if (allInt(a)) { long r = plus ? 0 : 1; for (Value v : a) r = plus ? r + v.l : r * v.l; return Value.integer(r); }
                double r = plus ? 0 : 1;
                for (Value v : a) r = plus ? r + v.num() : r * v.num();
                return new Value(r, RU.FLOAT);
            }
            case "-": {
                if (allInt(a)) { long r = n == 1 ? -a[0].l : a[0].l; for (int i = 1; i < n; i++) r -= a[i].l; return Value.integer(r); }
                double r = n == 1 ? -a[0].num() : a[0].num();
                for (int i = 1; i < n; i++) r -= a[i].num();
                return new Value(r, RU.FLOAT);
            }
            case "/": { double r = a[0].num(); for (int i = 1; i < n; i++) r /= a[i].num(); return new Value(r, RU.FLOAT); }
            case "div": { long r = (long) a[0].num(); for (int i = 1; i < n; i++) r /= (long) a[i].num(); return Value.integer(r); }
            case "mod": return allInt(a) ? Value.integer(a[0].l % a[1].l) : new Value(a[0].num() % a[1].num(), RU.FLOAT);
            case "**": return new Value(Math.pow(a[0].num(), a[1].num()), RU.FLOAT);
            case "abs": return a[0].isInt() ? Value.integer(Math.abs(a[0].l)) : new Value(Math.abs(a[0].num()), RU.FLOAT);
            case "min": case "max": {
                Value best = a[0];
                for (int i = 1; i < n; i++) if (name.equals("min") ? a[i].num() < best.num() : a[i].num() > best.num()) best = a[i];
                return best;
            }
            case "integer": return Value.integer((long) a[0].num());
            case "<": case ">": case "<=": case ">=": {
                for (int i = 0; i + 1 < n; i++) {
                    double x = a[i].num(), y = a[i + 1].num();
                    boolean ok = name.equals("<") ? x < y : name.equals(">") ? x > y : name.equals("<=") ? x <= y : x >= y;
                    if (!ok) return Value.FALSE;
                }
                return Value.TRUE;
            }
            case "=": for (int i = 1; i < n; i++) if (a[0].num() != a[i].num()) return Value.FALSE; return Value.TRUE;
            case "<>": for (int i = 1; i < n; i++) if (a[0].num() == a[i].num()) return Value.FALSE; return Value.TRUE;
            case "eq": for (int i = 1; i < n; i++) if (!Value.same(a[0], a[i], false)) return Value.FALSE; return Value.TRUE;
            case "neq": for (int i = 1; i < n; i++) if (Value.same(a[0], a[i], false)) return Value.FALSE; return Value.TRUE;
            case "not": return Value.bool(!truthy(a[0]));
            case "str-cat": case "sym-cat": {
                StringBuilder sb = new StringBuilder();
                for (Value v : a) sb.append(v.text());
                return new Value(sb.toString(), name.equals("str-cat") ? RU.STRING : RU.SYMBOL);
            }
            case "printout": {
                StringBuilder sb = new StringBuilder();
                // Argument 0, the router, is ignored and the text always goes to standard output,
                // whereas Jess writes to the router named there, with t meaning standard output.
                for (int i = 1; i < n; i++) sb.append(isSym(a[i], "crlf") ? "\n" : a[i].text());
                System.out.print(sb);
                System.out.flush();
                return Value.NIL;
            }
            case "eval": return c.engine.eval(a[0].text(), c);
            case "retract": for (Value v : a) c.engine.retractFact(factArg(v, c.engine)); return Value.TRUE;
            case "create$": { ValueVector vv = new ValueVector(); for (Value v : a) flatten(v, vv); return list(vv); }
            case "nth$": {
                ValueVector l = a[1].listValue(null);
                int i = a[0].intValue(null);
                return i >= 1 && i <= l.size() ? l.get(i - 1) : Value.NIL;
            }
            case "length$": return Value.integer(a[0].listValue(null).size());
            case "member$": {
                ValueVector l = a[1].listValue(null);
                for (int i = 0; i < l.size(); i++) if (Value.same(a[0], l.get(i), false)) return Value.integer(i + 1);
                return Value.FALSE;
            }
            // Many Jess built-ins, such as first$, rest$, sqrt, round and format, are absent here
            // and end in this error.
            default: throw new JessException("Unknown function: " + name);
        }
    }
}
