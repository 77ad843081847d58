package scan.utils;

import java.lang.reflect.Method;

import jess.Context;
import jess.Funcall;
import jess.JessException;
import jess.Userfunction;
import jess.Value;
import jess.ValueVector;

import scan.Resource;

/** (resource METHOD args...): lets the rules reach their Resource; dispatches to the method named by the second argument */
public class FunctionManager implements Userfunction {
	private final Resource resource;

	public FunctionManager(Resource resource) { this.resource = resource; }

	@Override
	public String getName() { return "resource"; }

	@Override
	public Value call(ValueVector vv, Context context) throws JessException {
		try {
			Method m = getClass().getDeclaredMethod(vv.get(1).toString(), vv.getClass(), context.getClass());
			m.invoke(this, vv, context);
		} catch (Exception e) {
			throw new JessException("resource: cannot call " + vv.get(1) + ": " + e);
		}
		return null;
	}

	/** Marks the constellation (STK file key) whose visibility windows the scheduler loads */
	private void addCons(Funcall vv, Context c) throws JessException {
		resource.addCons(vv.get(2).stringValue(c));
	}
}
