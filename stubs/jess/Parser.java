/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Reads source text into forms (atoms as Values, parenthesized forms as lists) and defines constructs. */
final class Parser {
    static final Value AMP = new Value("&", RU.SYMBOL), BAR = new Value("|", RU.SYMBOL),
            TILDE = new Value("~", RU.SYMBOL), COLON = new Value(":", RU.SYMBOL);
    private static final Pattern INT = Pattern.compile("[+-]?\\d+"),
            FLT = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private final String src, where;
    private int pos, line = 1;
    int formLine;

    Parser(String src, String where) { this.src = src; this.where = where; }

    /** The next top-level form, or null at the end of the text. */
    Object next() throws JessException {
        skip();
        formLine = line;
        return pos >= src.length() ? null : read();
    }

    private JessException err(String m) { return new JessException(where + ":" + line + ": " + m); }

    private void skip() {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (c == ';') { while (pos < src.length() && src.charAt(pos) != '\n') pos++; }
            else if (Character.isWhitespace(c)) { if (c == '\n') line++; pos++; }
            else return;
        }
    }

    private Object read() throws JessException {
        skip();
        if (pos >= src.length()) throw err("unexpected end of input");
        char c = src.charAt(pos);
        if (c == '(') {
            pos++;
            ArrayList<Object> l = new ArrayList<>();
            while (true) {
                skip();
                if (pos >= src.length()) throw err("missing )");
                if (src.charAt(pos) == ')') { pos++; return l; }
                l.add(read());
            }
        }
        if (c == ')') throw err("unexpected )");
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= src.length()) throw err("unterminated string");
                char ch = src.charAt(pos++);
                if (ch == '"') return new Value(sb.toString(), RU.STRING);
                if (ch == '\\' && pos < src.length()) ch = src.charAt(pos++);
                if (ch == '\n') line++;
                sb.append(ch);
            }
        }
        pos++;
        if (c == '&') return AMP;
        if (c == '|') return BAR;
        if (c == '~') return TILDE;
        if (c == ':' && pos < src.length() && src.charAt(pos) == '(') return COLON;
        int s = pos - 1;
        while (pos < src.length() && "()\";&|~".indexOf(src.charAt(pos)) < 0 && !Character.isWhitespace(src.charAt(pos))) pos++;
        String t = src.substring(s, pos);
        if (t.startsWith("$?")) return new Value(t.substring(2), RU.MULTIVARIABLE);
        if (t.startsWith("?")) return new Value(t.substring(1), RU.VARIABLE);
        if (INT.matcher(t).matches()) {
            try { return Value.integer(Long.parseLong(t)); } catch (NumberFormatException e) { return new Value(Double.parseDouble(t), RU.FLOAT); }
        }
        if (FLT.matcher(t).matches()) return new Value(Double.parseDouble(t), RU.FLOAT);
        return new Value(t, RU.SYMBOL);
    }

    /** A form as an expression: atoms stay, lists become function calls. */
    static Value expr(Object o) throws JessException {
        if (o instanceof Value) return (Value) o;
        List<?> l = (List<?>) o;
        Funcall fc = new Funcall(sym(l, 0));
        for (int i = 1; i < l.size(); i++) fc.add(expr(l.get(i)));
        return new Value(fc, RU.FUNCALL);
    }

    static String sym(List<?> l, int i) throws JessException {
        Object o = i < l.size() ? l.get(i) : null;
        if (o instanceof Value && ((Value) o).type == RU.SYMBOL) return ((Value) o).text;
        throw new JessException("Expected a symbol at position " + i + " of " + show(l));
    }

    static List<?> list(Object o) throws JessException {
        if (o instanceof List) return (List<?>) o;
        throw new JessException("Expected a list, found " + o);
    }

    private static String show(Object o) {
        if (!(o instanceof List)) return String.valueOf(o);
        StringBuilder sb = new StringBuilder("(");
        for (Object x : (List<?>) o) sb.append(sb.length() > 1 ? " " : "").append(show(x));
        return sb.append(')').toString();
    }

    private static boolean isType(Object o, int type) { return o instanceof Value && ((Value) o).type == type; }

    static boolean isConstruct(Object form) {
        if (!(form instanceof List) || ((List<?>) form).isEmpty() || !isType(((List<?>) form).get(0), RU.SYMBOL)) return false;
        String h = ((Value) ((List<?>) form).get(0)).text;
        return h.equals("defmodule") || h.equals("deftemplate") || h.equals("deffacts") || h.equals("defrule")
                || h.equals("defquery") || h.equals("deffunction");
    }

    /** Defines a construct in the engine; errors name the construct. */
    static void define(Rete e, List<?> f) throws JessException {
        String kind = sym(f, 0);
        String name = f.size() > 1 ? show(f.get(1)) : "";
        try {
            switch (kind) {
                case "defmodule": e.modules.add(sym(f, 1)); e.module = sym(f, 1); break;
                case "deftemplate": defTemplate(e, f); break;
                case "deffacts": {
                    String full = qualify(e, sym(f, 1));
                    int i = f.size() > 2 && isType(f.get(2), RU.STRING) ? 3 : 2;
                    List<Funcall> facts = new ArrayList<>();
                    for (; i < f.size(); i++) facts.add((Funcall) expr(list(f.get(i))).list);
                    e.deffacts.put(full, facts);
                    break;
                }
                case "defrule": case "defquery": defRule(e, f, kind.equals("defquery")); break;
                case "deffunction": {
                    List<?> ps = list(f.get(2));
                    String[] params = new String[ps.size()];
                    for (int i = 0; i < params.length; i++) params[i] = ((Value) ps.get(i)).text;
                    boolean rest = !ps.isEmpty() && isType(ps.get(ps.size() - 1), RU.MULTIVARIABLE);
                    int i = f.size() > 3 && isType(f.get(3), RU.STRING) ? 4 : 3;
                    List<Value> body = new ArrayList<>();
                    for (; i < f.size(); i++) body.add(expr(f.get(i)));
                    e.functions.put(sym(f, 1), new Interp.Deffunction(params, rest, body.toArray(new Value[0])));
                    break;
                }
                default: throw new JessException("Unknown construct");
            }
        } catch (JessException ex) {
            throw new JessException(kind + " " + name + ": " + ex.getMessage());
        }
    }

    private static String qualify(Rete e, String name) throws JessException {
        int k = name.indexOf("::");
        if (k < 0) return e.module + "::" + name;
        if (!e.modules.contains(name.substring(0, k))) throw new JessException("No such module " + name.substring(0, k));
        return name;
    }

    private static void defTemplate(Rete e, List<?> f) throws JessException {
        String full = qualify(e, sym(f, 1));
        List<String> names = new ArrayList<>();
        List<Boolean> multi = new ArrayList<>();
        List<Value> defs = new ArrayList<>();
        for (int i = f.size() > 2 && isType(f.get(2), RU.STRING) ? 3 : 2; i < f.size(); i++) {
            List<?> s = list(f.get(i));
            String k = sym(s, 0);
            // Template declarations such as (declare (slot-specific TRUE)) are skipped in this
            // stub, unlike Jess, which applies them.
            if (k.equals("declare")) continue;
            boolean m = k.equals("multislot");
            if (!m && !k.equals("slot")) throw new JessException("Bad slot specification " + show(s));
            ValueVector dv = new ValueVector();
            Value def = Value.NIL;
            for (int j = 2; j < s.size(); j++) {
                List<?> opt = list(s.get(j));
                // Only the default option is read; other slot options such as default-dynamic or
                // type are skipped, so a default-dynamic slot starts as nil, whereas Jess
                // evaluates that expression at each assert.
                if (!sym(opt, 0).equals("default")) continue;
                for (int k2 = 1; k2 < opt.size(); k2++) {
                    def = Interp.eval(expr(opt.get(k2)), e.global);
                    Interp.flatten(def, dv);
                }
            }
            names.add(sym(s, 1));
            multi.add(m);
            defs.add(m ? new Value(dv, RU.LIST) : def);
        }
        boolean[] mm = new boolean[multi.size()];
        for (int i = 0; i < mm.length; i++) mm[i] = multi.get(i);
        int k = full.indexOf("::");
        e.templates.put(full, new Deftemplate(full.substring(0, k), full.substring(k + 2),
                names.toArray(new String[0]), mm, defs.toArray(new Value[0])));
    }

    private static void defRule(Rete e, List<?> f, boolean query) throws JessException {
        String full = qualify(e, sym(f, 1));
        String module = full.substring(0, full.indexOf("::"));
        int i = f.size() > 2 && isType(f.get(2), RU.STRING) ? 3 : 2;
        int salience = 0;
        List<String> vars = new ArrayList<>();
        if (i < f.size() && f.get(i) instanceof List && sym(list(f.get(i)), 0).equals("declare")) {
            List<?> decl = list(f.get(i++));
            for (int j = 1; j < decl.size(); j++) {
                List<?> d = list(decl.get(j));
                // Only salience and variables are read from a rule's declare; auto-focus and
                // no-loop are ignored in this stub, unlike Jess, which honors them.
                if (sym(d, 0).equals("salience")) salience = (int) Interp.eval(expr(d.get(1)), e.global).num();
                else if (sym(d, 0).equals("variables")) for (int k = 1; k < d.size(); k++) vars.add(((Value) d.get(k)).text);
            }
        }
        List<Rule.Cond> conds = new ArrayList<>();
        boolean arrow = false;
        for (; i < f.size(); i++) {
            Object o = f.get(i);
            if (!query && isType(o, RU.SYMBOL) && ((Value) o).text.equals("=>")) { arrow = true; i++; break; }
            if (isType(o, RU.VARIABLE)) {
                if (i + 2 >= f.size() || !isType(f.get(i + 1), RU.SYMBOL) || !((Value) f.get(i + 1)).text.equals("<-"))
                    throw new JessException("Expected ?var <- pattern");
                Rule.Cond c = pattern(e, list(f.get(i + 2)), module);
                c.factVar = ((Value) o).text;
                conds.add(c);
                i += 2;
                continue;
            }
            List<?> l = list(o);
            String h = sym(l, 0);
            if (h.equals("test")) {
                Rule.Cond c = new Rule.Cond();
                c.kind = Rule.Cond.TEST;
                c.test = expr(l.get(1));
                conds.add(c);
            } else if (h.equals("not")) {
                Rule.Cond c = pattern(e, list(l.get(1)), module);
                c.kind = Rule.Cond.NOT;
                conds.add(c);
            } else conds.add(pattern(e, l, module));
        }
        if (!query && !arrow) throw new JessException("Missing =>");
        List<Value> rhs = new ArrayList<>();
        for (; i < f.size(); i++) rhs.add(expr(f.get(i)));
        if (!query && (conds.isEmpty() || conds.get(0).kind != Rule.Cond.PATTERN)) {
            Rule.Cond init = new Rule.Cond();
            init.t = e.templates.get("MAIN::initial-fact");
            init.slotIdx = new int[0];
            init.slotFields = new Rule.Field[0][];
            conds.add(0, init);
        }
        Rule r = new Rule(module, full.substring(module.length() + 2), salience, e.ruleCount++,
                conds.toArray(new Rule.Cond[0]), query ? null : rhs.toArray(new Value[0]), vars.toArray(new String[0]));
        e.addRule(full, r, query);
    }

    private static Rule.Cond pattern(Rete e, List<?> l, String module) throws JessException {
        Rule.Cond c = new Rule.Cond();
        c.kind = Rule.Cond.PATTERN;
        c.t = e.findTemplate(sym(l, 0), module);
        c.slotIdx = new int[l.size() - 1];
        c.slotFields = new Rule.Field[l.size() - 1][];
        for (int k = 1; k < l.size(); k++) {
            // Each slot must be a parenthesized list, so ordered-fact patterns such as (foo a b)
            // are rejected here, while Jess matches ordered facts.
            List<?> s = list(l.get(k));
            c.slotIdx[k - 1] = c.t.index(sym(s, 0));
            c.slotFields[k - 1] = fields(s);
        }
        return c;
    }

    /** The fields of one slot constraint, e.g. (s ?v&~nil), (s a|b), (m $?l), (m ?x ?y). */
    private static Rule.Field[] fields(List<?> s) throws JessException {
        List<Rule.Field> out = new ArrayList<>();
        int i = 1;
        while (i < s.size()) {
            Rule.Field f = new Rule.Field();
            out.add(f);
            if (isType(s.get(i), RU.MULTIVARIABLE)) { f.multi = true; f.var = ((Value) s.get(i++)).text; continue; }
            List<List<Rule.Term>> ors = new ArrayList<>();
            List<Rule.Term> conj = new ArrayList<>();
            ors.add(conj);
            while (true) {
                Rule.Term t = new Rule.Term();
                if (i < s.size() && s.get(i) == TILDE) { t.neg = true; i++; }
                Object y = i < s.size() ? s.get(i++) : null;
                // There is no return-value constraint: in ?x&=(f) the = is read as a literal and
                // the list that follows fails as a bad constraint, while Jess evaluates it.
                if (y == COLON && i < s.size()) t.pred = expr(s.get(i++));
                else if (isType(y, RU.VARIABLE)) t.var = ((Value) y).text;
                else if (y instanceof Value && y != AMP && y != BAR && y != TILDE && y != COLON) t.lit = (Value) y;
                else throw new JessException("Bad constraint in " + show(s));
                conj.add(t);
                if (i < s.size() && s.get(i) == AMP) { i++; continue; }
                if (i < s.size() && s.get(i) == BAR) { i++; conj = new ArrayList<>(); ors.add(conj); continue; }
                break;
            }
            List<Rule.Term> first = ors.get(0);
            if (first.get(0).var != null && !first.get(0).neg && (ors.size() == 1 || first.size() > 1)) {
                f.var = first.remove(0).var;
                if (first.isEmpty()) ors.clear();
            }
            for (List<Rule.Term> c : ors) f.ors.add(c.toArray(new Rule.Term[0]));
        }
        return out.toArray(new Rule.Field[0]);
    }
}
