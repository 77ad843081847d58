package scan.utils;

import java.util.Iterator;

import jess.Context;
import jess.Fact;
import jess.JessException;
import jess.Userfunction;
import jess.ValueVector;

/** (ppfacts TEMPLATE): prints the facts of the template, named as MODULE::NAME or by its base name */
public class ppfacts implements Userfunction {

	@Override
	public String getName() { return "ppfacts"; }

	@Override
	public jess.Value call(ValueVector vv, Context c) throws JessException {
		String template = vv.get(1).stringValue(c);
		Iterator<Fact> it = c.getEngine().listFacts();
		while (it.hasNext()) {
			Fact f = it.next();
			if (template.equals(f.getDeftemplate().getBaseName()) || template.equals(f.getModule() + "::" + f.getDeftemplate().getBaseName()))
				System.out.println(f);
		}
		return null;
	}
}
