/*
 * Wraps one Jess rule engine with its query builder, function manager and modulation data. Unless
 * built with id -1, it also holds the STK visibility windows, paths and links text, read once per
 * orbital slot. reset rebuilds the engine from empty through Jess.getInstance().initializeRete,
 * registers three user functions and runs the DATABASE and DATABASE-CHECK modules; jessReset
 * repeats only the running part. The STK data is cached in maps keyed by file name, and getVisWin
 * and getPaths hand out fresh lists of objects built from the cached ones.
 */
package scan;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jess.Rete;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import scan.elements.Architecture;
import scan.modulations.ModulationManager;
import scan.scheduler.Path;
import scan.scheduler.VisibilityWindow;
import scan.utils.Dataset;
import scan.utils.FunctionManager;
import scan.utils.JessLogger;
import scan.utils.QueryBuilder;
import scan.utils.XmlMngr;
import scan.utils.ppfacts;

public class Resource {
   private final int id;
   private Rete r;
   private QueryBuilder qb;
   private FunctionManager fm;
   private ModulationManager mm;
   private Dataset coverage;
   private JessLogger logger;
   private ppfacts ppfacts;
   private List<String> cons;
   private HashMap<String,List> visWins, paths; // visibility windows and paths per STK file
   private HashMap<String,String> links; // links file contents per STK file
   
   
   public Resource(int id) throws Exception{
      this.id    = id;
      this.r     = new Rete();
      this.qb    = new QueryBuilder(r);
      this.fm    = new FunctionManager(this);
      this.mm    = new ModulationManager().load();
      this.coverage = new Dataset();
      // Copied once from Params, so a later change to Params.logger does not reach this resource.
      this.logger = Params.logger;
      this.ppfacts  = new ppfacts();
      this.cons    = new ArrayList();
      this.visWins = new HashMap();
      this.paths   = new HashMap();
      this.links   = new HashMap();
      if(id != -1){ loadSTKData();} // values of -1 give a dummy resource, without STK data
   }
   
   public void jessReset() throws Exception{
      r.reset();
      // Each setFocus and run pair drives one module until its agenda is empty, so DATABASE-CHECK
      // rules fire only after DATABASE finishes.
      r.setFocus("DATABASE"); r.run();
      r.setFocus("DATABASE-CHECK"); r.run();
   }

   public final void reset() throws Exception{
     // clear removes all definitions, so initialization and the three user functions are added
     // again before the engine is reset and run.
     r.clear();
     Jess.getInstance().initializeRete(r,qb);
     r.addUserfunction(fm);
     r.addUserfunction(logger);
     r.addUserfunction(ppfacts);
     jessReset();
     cons.clear();
   }
   
   public void clear() throws Exception{
     r.clear();
     // Every field is nulled, so any later call on this object, reset included, throws
     // NullPointerException.
     r = null;
     qb = null;
     fm = null;
     mm = null;
     ppfacts = null;
     coverage = null;
     logger   = null;
     cons.clear();
     cons = null;
     visWins.clear();
     visWins = null;
     paths.clear();
     paths = null;
     links.clear();
     links = null;
     System.gc();
   }
   
   public int getId(){ return this.id; }
   public QueryBuilder getQueryBuilder(){ return this.qb; }
   public FunctionManager getFunctionManager(){ return this.fm; }
   public Rete getRete(){ return this.r; }
   public ModulationManager getModulationManager(){ return mm; }
   public void addCons(String cons_id){ this.cons.add(cons_id); }
   public List getCons(){ return cons; }
   public void clearCons(){ this.cons.clear(); }
   public List<VisibilityWindow> getVisWin(String key){ 
     List<VisibilityWindow> ret = new ArrayList();
     // An unknown key makes get return null and stream() throw NullPointerException. The returned
     // list is new, so adding to or removing from it leaves the cache unchanged.
     visWins.get(key).stream().forEach((w)->{ ret.add(new VisibilityWindow((VisibilityWindow) w)); });
     return ret;
   }
   public List<Path> getPaths(String key){
     List<Path> ret = new ArrayList();
     paths.get(key).stream().forEach((p)->{ ret.add(new Path((Path) p)); });
     return ret;
   }
   /**
    * When the key is missing, prints the key and the known keys, then returns null rather than
    * throwing.
    */
   public String getLinks_str(String key){ if(!links.containsKey(key)){ System.out.println("--> KEY NOT FOUND: "+key); System.out.println("--> KEYSET: "+links.keySet()); } return links.get(key); }
   
   // loads (for a single time) the visibility windows, paths, and links available for this thread
   private void loadSTKData() throws Exception{
       Architecture ref_arch = Architecture.getRefArchitecture();
       List<String> orb_slots = (List) ref_arch.getVariable("orbital-slots");
       List isl = (List) ref_arch.getVariable("isl-payloads");
       for (int i = 0; i < orb_slots.size(); i++) {
           String orb = orb_slots.get(i);
           Object orb_isl;
           // isl flag of the orbital slot; null loads both variants
           try {
               // Any failure here, such as a short or null isl list or a non-Integer entry, falls
               // to null. With slots A and B and isl [1], A loads only A-isl-yes, while B has no
               // entry and loads both variants. A value other than 0 or 1 loads neither.
               orb_isl = (Integer) isl.get(i);
           } catch (Exception e) {
               orb_isl = null;
           }
           if ((orb_isl == null) || (((Integer) orb_isl) == 0)) {
               String fn = orb + "-isl-no";
               Map<String,List> info = readSTKFile(Params.stk_path + File.separator + fn + ".xml");
               visWins.put(fn, info.get("TableVisWnd"));
               paths.put(fn, info.get("TablePath"));
               // Both variants of a slot read the same links file, named after the slot alone.
               links.put(fn, readLinksFile(Params.stk_path + File.separator + orb + ".txt"));
           }
           if ((orb_isl == null) || (((Integer) orb_isl) == 1)) {
               String fn = orb + "-isl-yes";
               Map<String,List> info = readSTKFile(Params.stk_path + File.separator + fn + ".xml");
               visWins.put(fn, info.get("TableVisWnd"));
               paths.put(fn, info.get("TablePath"));
               links.put(fn, readLinksFile(Params.stk_path + File.separator + orb + ".txt"));
           }
       }
       String fn = "Ground-Based"; // ground-based resources have no isl variants
       Map<String,List> info = readSTKFile(Params.stk_path + File.separator + fn + ".xml");
       visWins.put(fn, info.get("TableVisWnd"));
       paths.put(fn, info.get("TablePath"));
       links.put(fn, readLinksFile(Params.stk_path + File.separator + fn + ".txt"));
   }
   
   // Reads a file into a String (Used for links files (.txt))
   private String readLinksFile(String file_path) throws Exception{
      byte[] encoded = Files.readAllBytes(Paths.get(file_path));
      return new String(encoded, Charset.defaultCharset());
   }
   
   // Reads an STK xml file and constructs lists of objects that hold the info 
   private Map readSTKFile(String file_path) throws Exception {
     Map ret = new HashMap();
     Document doc = XmlMngr.getInstance().openXML(file_path);
     // Walks the children of the document's first node; text and other non-element children are
     // skipped below.
     NodeList root_children = doc.getChildNodes().item(0).getChildNodes(); // root children
     for(int i = 0; i < root_children.getLength(); i++){
        Node node = root_children.item(i);
        if( node.getNodeType() == Node.ELEMENT_NODE ){
           // Each element's tag becomes the key, so a repeated tag keeps only its last list.
           // loadSTKData expects TableVisWnd and TablePath and stores null for either when it is
           // absent.
           ret.put(node.getNodeName(), XmlMngr.getInstance().readClassList("scan.scheduler",node));
        }
     }
     return ret;
   }
   
}
