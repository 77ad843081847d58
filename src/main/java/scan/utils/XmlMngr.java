package scan.utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlMngr {
    //instance of the class
    private static XmlMngr instance;
    
    private XmlMngr(){}
    
    public static XmlMngr getInstance()
    {
        // The single instance is created lazily on first call.
        if (instance==null)
        {
            instance = new XmlMngr();
        }
        return instance;
    }
    
    public Document openXML(String filename) throws Exception
    {
        File file = new File(filename);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Entity references stay as reference nodes instead of being replaced by their content.
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(file);
        // normalize merges adjacent text nodes, so attribute and text reads see single values.
        doc.getDocumentElement().normalize();
        return doc;
    }
    /*
     * will read all the children of the node and it will instantiate all objects. The objects are returned in the list
     */
    public List readClassList(String str_package,Node node) throws Exception{
        List ret = new ArrayList();
        NodeList list = node.getChildNodes();
        for(int i=0;i<list.getLength();i++)
        {
            Node tmp = list.item(i);
            if(tmp.getNodeType()==Node.ELEMENT_NODE){
                Class c = Class.forName(str_package+"."+tmp.getNodeName());
                Object new_obj=c.newInstance();
                readClass(new_obj,(Element)list.item(i));
                ret.add(new_obj);
            }
        }
        return ret;
    }
    /*
     * assign class parameters based on the XML file
     */
    
    public void readClass(Object clazz, Element elem) throws Exception
    {     
        for (int i=0; i<elem.getAttributes().getLength();i++ )
        {
            String att_name = elem.getAttributes().item(i).getNodeName();
            writeField(clazz, att_name, elem.getAttribute(att_name));
        }
    }
    
    /*
    write the field field_name in object o with the string value
    */
    
    public synchronized void writeField (Object o, String field_name,String value) throws Exception{
        // getDeclaredField looks only at the object's own class, so an attribute naming an
        // inherited or missing field throws.
        Field f=o.getClass().getDeclaredField(field_name);
        f.setAccessible(true);
        Type type=f.getGenericType();
        
        // Spaces are stripped before parsing, so "1 000" reads as 1000. parseBoolean yields false
        // for anything but "true", ignoring case.
        if(type==int.class)
            f.set(o, Integer.parseInt(value.replace(" ", "")));
        else if(type==float.class)
            f.set(o, Float.parseFloat(value.replace(" ", "")));
        else if(type==double.class)
            f.set(o, Double.parseDouble(value.replace(" ", "")));
        else if(type==boolean.class)
            f.set(o, Boolean.parseBoolean(value.replace(" ", "")));
        else
        {
            // Any other field type is set from a string. Text between the first two quote marks
            // keeps its spaces, so "a b" c becomes a b.
            if (value.contains("\"")) //if string is in between quotation marks ("")
                value = value.split("\"", -1)[1];
            else // if string is not in between quotations marks, then remove spaces
                value = value.replace(" ", "");
            f.set(o, value); 
        }
        f.setAccessible(false);
    } 
}
