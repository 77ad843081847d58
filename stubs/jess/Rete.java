/* Stand-in for the Jess rule engine (jess.*), which no package registry serves: a small interpreter of the part of the Jess language and API that SCAN calls, written from SCAN's callers. */
package jess;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;

/** The engine: constructs, working memory (facts indexed by template), the agenda of the focus module, queries. */
public class Rete {
    LinkedHashSet<String> modules;
    HashMap<String, Deftemplate> templates;
    HashMap<String, List<Rule>> rulesByModule;
    HashMap<String, Rule> rules, queries;
    LinkedHashMap<String, List<Funcall>> deffacts;
    HashMap<String, Interp.Deffunction> functions;
    HashMap<String, Userfunction> userfunctions;
    TreeMap<Integer, Fact> facts;
    HashMap<String, Fact> factKeys;
    int nextId, ruleCount;
    long clock;
    String focus, module;
    Context global;

    public Rete() { init(); }

    private void init() {
        modules = new LinkedHashSet<>();
        templates = new HashMap<>();
        rulesByModule = new HashMap<>();
        rules = new HashMap<>();
        queries = new HashMap<>();
        deffacts = new LinkedHashMap<>();
        functions = new HashMap<>();
        userfunctions = new HashMap<>();
        facts = new TreeMap<>();
        factKeys = new HashMap<>();
        nextId = 0;
        focus = module = "MAIN";
        modules.add("MAIN");
        templates.put("MAIN::initial-fact", new Deftemplate("MAIN", "initial-fact", new String[0], new boolean[0], new Value[0]));
        global = new Context(this, new HashMap<>());
    }

    /** Drops every construct, fact, function and Userfunction. */
    public void clear() throws JessException { init(); }

    /** Removes all facts, asserts (MAIN::initial-fact) and the deffacts, focuses MAIN. */
    public void reset() throws JessException {
        facts.clear();
        factKeys.clear();
        clock++;
        for (Deftemplate t : templates.values()) { t.facts.clear(); t.changedAt = clock; }
        for (Rule r : rules.values()) { r.fired.clear(); r.acts = null; r.computedAt = -1; }
        nextId = 0;
        focus = module = "MAIN";
        assertFact(new Fact(templates.get("MAIN::initial-fact"), new Value[0]));
        for (String name : deffacts.keySet()) {
            module = name.substring(0, name.indexOf("::"));
            try {
                for (Funcall spec : deffacts.get(name)) assertFact(Interp.buildFact(spec, global, null));
            } catch (JessException e) {
                throw new JessException("deffacts " + name + ": " + e.getMessage());
            } finally {
                module = "MAIN";
            }
        }
    }

    public void setFocus(String name) throws JessException {
        if (!modules.contains(name)) throw new JessException("No such module " + name);
        focus = name;
    }

    /** Fires the activations of the focus module, best first, until none is left; returns the number fired. */
    public int run() throws JessException {
        List<Rule> rs = rulesByModule.get(focus);
        if (rs == null || rs.isEmpty()) return 0;
        int fired = 0;
        while (true) {
            Rule.Activation best = null;
            for (Rule r : rs) {
                r.refresh(this);
                for (Rule.Activation a : r.acts) if (best == null || a.before(best)) best = a;
            }
            if (best == null) return fired;
            best.rule.acts.remove(best);
            best.rule.fired.add(best.key);
            fire(best);
            fired++;
        }
    }

    private void fire(Rule.Activation a) throws JessException {
        Context c = new Context(this, a.b);
        String saved = module;
        module = a.rule.module;
        try {
            for (Value v : a.rule.rhs) Interp.eval(v, c);
        } catch (Interp.Return r) {
            // (return) ends the RHS
        } catch (JessException e) {
            throw new JessException("rule " + a.rule.fullName() + ": " + e.getMessage());
        } finally {
            module = saved;
        }
    }

    public void addUserfunction(Userfunction uf) { userfunctions.put(uf.getName(), uf); }

    public Context getGlobalContext() { return global; }

    public Fact assertString(String s) throws JessException { return assertString(s, global); }

    /** Asserts one fact written as (T (slot v)...); slot values are evaluated. Returns the existing fact for a duplicate. */
    public Fact assertString(String s, Context c) throws JessException {
        Object form = new Parser(s, "assertString").next();
        Value spec = Parser.expr(form == null ? new ArrayList<>() : form);
        Fact f = Interp.buildFact((Funcall) spec.list, c == null ? global : c, null);
        Fact r = assertFact(f);
        return r != null ? r : factKeys.get(f.toString());
    }

    public Value eval(String s) throws JessException { return eval(s, global); }

    /** Evaluates every form of the text (constructs define themselves); returns the value of the last one. */
    public Value eval(String s, Context c) throws JessException { return evalAll(new Parser(s, "eval"), c == null ? global : c, null); }

    /** Reads and evaluates a .clp file. */
    public Value batch(String file) throws JessException {
        String text;
        try { text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8); }
        catch (IOException e) { throw new JessException("Can't read " + file + ": " + e); }
        return evalAll(new Parser(text, file), global, file);
    }

    private Value evalAll(Parser p, Context c, String file) throws JessException {
        Value last = Value.TRUE;
        Object form;
        while ((form = p.next()) != null) {
            try {
                if (Parser.isConstruct(form)) { Parser.define(this, (List<?>) form); last = Value.TRUE; }
                else last = Interp.eval(Parser.expr(form), c);
            } catch (Interp.Return r) {
                last = r.v;
            } catch (JessException e) {
                if (file == null) throw e;
                throw new JessException(file + ":" + p.formLine + ": " + e.getMessage());
            }
        }
        return last;
    }

    /** All facts, by fact id. */
    public Iterator<Fact> listFacts() { return new ArrayList<>(facts.values()).iterator(); }

    /** Runs a defquery with its declared variables bound to args; the matches in fact-id order of the patterns. */
    public Iterator<Token> runQuery(String name, ValueVector args) throws JessException {
        Rule q = queries.get(name.contains("::") ? name : module + "::" + name);
        if (q == null && !name.contains("::")) q = queries.get("MAIN::" + name);
        if (q == null) throw new JessException("No such query " + name);
        HashMap<String, Value> b = new HashMap<>();
        for (int i = 0; i < q.queryVars.length && args != null && i < args.size(); i++)
            b.put(q.queryVars[i], args.get(i).resolveValue(global));
        List<Token> out = new ArrayList<>();
        for (Rule.Activation a : new Rule.Matcher(this, q, b).run()) out.add(new Token(a.facts));
        return out.iterator();
    }

    // ---- internals ----

    Deftemplate findTemplate(String name, String mod) throws JessException {
        Deftemplate t = name.contains("::") ? templates.get(name) : templates.get(mod + "::" + name);
        if (t == null && !name.contains("::")) t = templates.get("MAIN::" + name);
        if (t == null) throw new JessException("Unknown template " + name);
        return t;
    }

    void addRule(String full, Rule r, boolean query) {
        if (query) { queries.put(full, r); return; }
        Rule old = rules.put(full, r);
        List<Rule> rs = rulesByModule.computeIfAbsent(r.module, k -> new ArrayList<>());
        if (old != null) rs.remove(old);
        rs.add(r);
    }

    /** Adds a fact to working memory; null if an identical fact is already there. */
    Fact assertFact(Fact f) {
        String key = f.toString();
        if (factKeys.containsKey(key)) return null;
        f.id = nextId++;
        f.tag = ++clock;
        f.key = key;
        facts.put(f.id, f);
        f.t.facts.put(f.id, f);
        f.t.changedAt = clock;
        factKeys.put(key, f);
        return f;
    }

    void retractFact(Fact f) {
        if (facts.get(f.id) != f) return;
        facts.remove(f.id);
        f.t.facts.remove(f.id);
        factKeys.remove(f.key);
        f.t.changedAt = ++clock;
    }

    /** Changes a fact's slots in place (same id, new time tag: rules see it as a new fact). */
    void modifyFact(Fact f, Value[] vals) throws JessException {
        if (facts.get(f.id) != f) throw new JessException("modify: fact " + f.id + " is not in working memory");
        factKeys.remove(f.key);
        System.arraycopy(vals, 0, f.v, 0, vals.length);
        f.key = f.toString();
        factKeys.put(f.key, f);
        f.tag = ++clock;
        f.t.changedAt = clock;
    }
}
