/*
 * Runs one tradespace search from a single XML config file. main first calls parse_config_file,
 * which uses reflection to fill public fields on SCAN, on Params or on the search options object,
 * and picks the search options class. It then loads the options' data, builds the search strategy
 * named by tradespace_exploration_method, initializes the explorer singleton, runs the search,
 * clears the resource pool and saves the results. parse_config_file has to run before anything
 * reads search_ops or Params, because search_ops is created only while the config is parsed.
 */
package scan;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import scan.results.ResultCollection;
import scan.results.ResultManager;
import scan.search.FullFactorial;
import scan.search.FullFactorialOptions;
import scan.search.NSGAII;
import scan.search.NSGAIIOptions;
import scan.search.SearchOptions;
import scan.search.SearchStrategy;
import scan.search.Test;
import scan.search.TestOptions;

public class SCAN {
	
	public static String path; //string pointing to the path of the folder
	public static String input_file;
	public static String stk_folder;
	/**
	 * Stays null until parse_config_file reads an element named tradespace_exploration_method
	 * whose value is GA, Test or FullFactorial.
	 */
	public static SearchOptions search_ops;//search options
	public static int numCPU = 1; 				//number of parallel threads used by the simulation
	/**
	 * Keeps "GA" unless a config element of type generic writes it; the options class is picked
	 * separately from that element's value.
	 */
	public static String tradespace_exploration_method = "GA"; //the strategy used to explore the tradespace
	
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    	// Exactly one argument, the config file path, is accepted; any other count prints usage
    	// and exits with status 1.
    	if (args.length != 1){
            show_usage();
            System.exit(1);
        }
        //initial set up
        try{			
			
            //****************************************************************************************
            //********************************* Initialize the simulation ****************************
            //****************************************************************************************
        	
            System.out.println("Initializing the system:");
        	//1) Parse the config file and initialize the SCAN class parameters
        	String filename = args[0];
            parse_config_file(filename);
            
            //2) Load background data
            search_ops.initialize();
            
            // The strategy is picked from tradespace_exploration_method, while the options class
            // was picked from the config value, so both should name the same method; an unknown
            // name only prints an error and leaves algorithm null.
            SearchStrategy algorithm = null;
            switch (tradespace_exploration_method) {
            	case "FullFactorial":
            		algorithm = new FullFactorial(search_ops);
            		break;
            	case "GA":
            		algorithm = new NSGAII(search_ops);
            		break;
            	case "Test":
            		algorithm = new Test(search_ops);
            		break;
            	default:
            		System.err.println("Invalid search algorithm");
            		break;
            }
            
            
          
            //3) initialize the tradespace explorer
            ArchTradespaceExplorer.getInstance().initialize();
            
            //****************************************************************************************
            //********************************* Search the tradespace ********************************
            //****************************************************************************************
            System.out.println("Searching the tradespace:");
            ResultCollection results = ArchTradespaceExplorer.getInstance().search(algorithm);
            
            //****************************************************************************************
            //************************************* Save the files ***********************************
            //****************************************************************************************
            System.out.print("Saving the results..." );
            
            
            //Deallocate space 
            ResourcePool.getInstance().clear();
            ResultManager.getInstance().saveResultCollection(results);
            System.out.println("DONE");
          
            

            //****************************************************************************************
            //*************************************** Clean up ***************************************
            //****************************************************************************************
            
            
            System.out.println("Simulation Ended!");
            // Loggers are closed before System.exit, because exit would skip any later cleanup.
            Params.logger.closeLoggers();
            System.exit(0);
        } catch (Exception e) {
        	System.out.println(e.getMessage());
        	e.printStackTrace();
        	System.exit(1);
        }  	
    }
    
    private static void show_usage(){
        System.out.println("usage: SCAN <properties_file_path> \n\n\t The properties file has to be the first argument of SCAN \n\t (ex.: SCAN \"C:\\myproperties.properties\"");
    }
    
    /**
     * Reads the direct children of the first properties element; each child's tag is a field name,
     * its type attribute picks the target and its value attribute holds the text to store.
     */
    public static void parse_config_file(String filename){
       
        try{
        	System.out.println("--> FILENAME: " + filename);
        	File properties_file = new File(filename);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or external DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(properties_file);
            doc.getDocumentElement().normalize();
            
            // If the file has no properties element, item(0) returns null, and the
            // NullPointerException ends up wrapped in the IllegalArgumentException below.
            NodeList nodes = doc.getElementsByTagName("properties").item(0).getChildNodes();
            Class<?> class_ob = null;
            Object o = null;
            for(int i=0;i<nodes.getLength();i++) {
                Node node = nodes.item(i);
                // Text and comment nodes between elements are skipped.
                if(node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element)node;
                    String name = element.getNodeName();
                    // A missing type attribute reads as an empty string, which matches no branch
                    // below, so that element is skipped.
                    String type = element.getAttribute("type");
                    String value = element.getAttribute("value");
                    
                    if (name.equalsIgnoreCase("tradespace_exploration_method")) {
	                    // select search algorithm
	                    switch(value) {
	                    	case "GA":
	                    		search_ops = new NSGAIIOptions();
	                    		break;
	                    	case "Test":
	                    		search_ops = new TestOptions();
	                    		break;
	                    	case "FullFactorial":
	                    		search_ops = new FullFactorialOptions();
	                    		break;
	                    }
                    }
                    
                    //select destination class
                    if (type.equalsIgnoreCase("GA") && search_ops instanceof NSGAIIOptions) {
                    	class_ob = search_ops.getClass();
                    	o = search_ops;
                    } else if (type.equalsIgnoreCase("params")) {
                    	class_ob = Params.class;
                    	o = Params.getInstance();
                    } else if (type.equalsIgnoreCase("generic")) {
                    	class_ob = SCAN.class;
                    	// The object passed with SCAN.class is ignored when the field is static,
                    	// which all of SCAN's fields are.
                    	o = SCAN.class;
                    } else {
                    	continue;
                    }
                	// A name that is not a public field of the chosen class throws
                	// NoSuchFieldException, which aborts the whole parse.
                	writeField(class_ob, o, name, value);
                }
            } 
        }catch(Exception e){
           throw new IllegalArgumentException("Could not read the config file " + filename, e);
        }
		// Runs after parsing so that it uses the configured results path; mkdirs also creates
		// missing parent folders.
		File f= new File(Params.path_save_results_files);
		f.mkdirs();
	}
    
    /**
     * Converts the text by the field's declared type, and getField finds only public fields. For
     * example, " 4 " for an int becomes 4. Any other type gets the raw string, so a boxed Integer
     * field would make set throw.
     */
    private static void writeField(Class<?> class_ob, Object o, String fieldName, String value) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
    	Field f = class_ob.getField(fieldName);
    	Type type = f.getGenericType();
    	if(type == int.class) {
    		f.set(o, Integer.parseInt(value.replace(" ", "")));
    	} else if(type == float.class) {
    		f.set(o, Float.parseFloat(value.replace(" ", "")));
    	} else if(type == double.class) {
    		f.set(o, Double.parseDouble(value.replace(" ", "")));
    	} else if(type == boolean.class) {
    		// parseBoolean gives true only for "true" in any case; every other text gives false.
    		f.set(o, Boolean.parseBoolean(value.replace(" ", "")));
    	} else {
    		// Quoted text keeps its inner spaces: "\"a b\"" splits into ["", "a b", ""] and gives
    		// "a b". Unquoted "a b" becomes "ab".
    		if (value.contains("\"")) {
    			value = value.split("\"", -1)[1];
    		} else {
    			value = value.replace(" ", "");
    		}
    		f.set(o, value);
    	}

    }
}
