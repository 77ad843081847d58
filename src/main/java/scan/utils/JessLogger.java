/*
 * A Jess user function named "logger" that rules call with a method name as the second argument,
 * which is dispatched by reflection to a method of this class. Messages and text tables go to
 * per-name log files. Loggers are created lazily under log_path, each with its own FileHandler and
 * no parent handlers. The first dispatched call opens a "DEFAULT" logger when none is current.
 * setHeaders and addData fill shared lists that printTable renders and then clears.
 */
package scan.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import jess.Context;
import jess.Funcall;
import jess.JessException;
import jess.Userfunction;
import jess.Value;
import jess.ValueVector;

import org.nocrala.tools.texttablefmt.BorderStyle;
import org.nocrala.tools.texttablefmt.CellStyle;
import org.nocrala.tools.texttablefmt.ShownBorders;
import org.nocrala.tools.texttablefmt.StreamingTable;

import scan.Params;
import scan.elements.Variant;

public class JessLogger implements Userfunction{
	private HashMap<String, Logger> loggers;
	private Logger current_logger;
	private final JessFormatter formatterTxt;
	private final String log_path;
	private final CellStyle header_cs =
	        new CellStyle(CellStyle.HorizontalAlign.CENTER,
	                CellStyle.AbbreviationStyle.CROP,
	                CellStyle.NullStyle.EMPTY_STRING);
	private final CellStyle data_cs =
	        new CellStyle(CellStyle.HorizontalAlign.LEFT,
	                CellStyle.AbbreviationStyle.CROP,
	                CellStyle.NullStyle.EMPTY_STRING);
	private final BorderStyle borders = new BorderStyle("+-++|-+|+-++|||");
	/**
	 * Headers and rows build up across separate calls until printTable empties them.
	 */
	private final List headers = new ArrayList();
	private final List<List> data = new ArrayList();
	

	
	public JessLogger(String log_path) throws Exception{
		this.log_path = log_path;
		loggers = new HashMap<String, Logger>();
		current_logger = null;
	    /* Disables logging to the console */
	    Logger rootLogger = Logger.getLogger("");
	    Handler[] handlers = rootLogger.getHandlers();
	    for (Handler h : handlers) {
	      if (h instanceof ConsoleHandler) {
	        rootLogger.removeHandler(h); }}
	    formatterTxt = new JessFormatter();}
	 
	/**
	 * Needs a current logger, which call or setLogger sets.
	 */
	public void flush() {
		Handler[] hs = current_logger.getHandlers();
		for(Handler h : hs)
			h.flush();
	}
	public void log(String s){
		current_logger.info(s);
	}
	private Logger addLogger(String name, String path) throws Exception{
	    Logger l = Logger.getLogger(name);
	    l.setLevel(Level.FINE);
        l.setUseParentHandlers(false);
        // The path is joined directly, so "logs/" and "DEFAULT" give "logs/DEFAULT.log".
        FileHandler fh = new FileHandler(path + name + ".log");
        fh.setFormatter(formatterTxt);
        l.addHandler(fh);
        loggers.put(name, l);
        return l;
	}
	
	/**
	 * Flushes and closes the handlers of every created logger but leaves them in the map.
	 */
	public void closeLoggers(){
		for(String key : loggers.keySet()){
			for(Handler h : loggers.get(key).getHandlers()){
				h.flush();
				h.close();
			}
		}
	}

	@Override
	public String getName() {
		return "logger";
	}

	/** Dispatches to the method of this class named by the second argument */
	@Override
	public Value call(ValueVector vv, Context context) throws JessException {
		// When Params.TALK is false, every rule call is ignored.
		if (!Params.TALK)
			return null;
		Class[] partypes = new Class[2];
		try{
			partypes[0] = vv.getClass();
			partypes[1] = context.getClass();
			if (current_logger == null)
				current_logger = addLogger("DEFAULT", log_path);
			// getDeclaredMethod needs an exact match, so a target must declare parameter types
			// equal to the runtime classes of vv and context. Errors, including an unknown name,
			// are printed and swallowed, and the result is null.
			Method m = this.getClass().getDeclaredMethod(vv.get(1).toString(), partypes);
			m.invoke(this, vv, context); 
		} catch (Exception e)
			{ System.out.println(e.getMessage());e.printStackTrace();}
		
		return null;
	}

	/** Returns the formatted string of the evaluated value, or of the raw value if evaluation fails */
	private String createLog(Value v, Context c) throws Exception{
		Variant var;
		// Evaluates the value in the engine first. If that throws, it falls back to the value's
		// plain text.
		try{ var = new Variant(c.getEngine().eval(v.toStringWithParens(), c)); }
		catch(Exception e) { var = new Variant(v.toString()); }
		return var.toFormattedString();
	}
	
	private void setLogger(Funcall vv, Context c) throws Exception {
		// The argument at index 2 holds the logger name, resolved in the calling context.
		setLogger(vv.get(2).stringValue(c));
	}
	public void setLogger(String logger_name) throws Exception{
	    if(!loggers.containsKey(logger_name))
	    	current_logger = addLogger(logger_name, log_path);
	    else current_logger = loggers.get(logger_name);
	}
		
	public void msg(Funcall vv, Context c) throws Exception {
		String s = "";
		// Arguments from index 2 on are joined with spaces, and the trailing space is trimmed.
		for (int i = 2; i < vv.size(); i++)
			s += createLog(vv.get(i), c) + " ";
		log(s.trim());
	}

	private void crlf(Funcall vv, Context c) throws Exception {  log(""); }
	
	private void setHeaders(Funcall vv, Context c) throws Exception {
		List tmp = new ArrayList();
		for (int i = 2; i < vv.size(); i++)
			tmp.add(createLog(vv.get(i), c));
		// Appends, so repeated setHeaders calls before printing add more columns.
		headers.addAll(tmp);
	}
	
	private void addData(Funcall vv, Context c) throws Exception {
		List tmp = new ArrayList();
		for(int i = 2; i < vv.size(); i++)
			tmp.add(createLog(vv.get(i), c));
		data.add(tmp);
	}
	
	private void printTable(Funcall vv, Context c) throws Exception {
		// The column count comes from the first row. This needs at least one row, at least that
		// many headers, and no shorter rows, or get throws.
		int N1 = data.size();
		int N2 = data.get(0).size();
		StringBuffer sb = new StringBuffer();
		StreamingTable t = 
				new StreamingTable(sb, N2, borders , ShownBorders.HEADER_AND_COLUMNS, false, "");

		
		
		for (int i=0; i<N2; i++){
			// Each column is fixed at 25 characters, and longer cells are cropped by the CROP
			// style.
			t.setColumnWidth(i, 25);
			t.addCell((String)headers.get(i), header_cs); }
		for (int i=0; i<N1; i++)
			for (int j=0; j<N2; j++)
				t.addCell((String)data.get(i).get(j), data_cs);
		t.finishTable();
		log(sb.toString());
		// Clearing lets the next table start empty.
		clearTable();
	}
	
	private void clearTable(){
		headers.clear();
		data.clear();
	}
	

}
