/*
 * Exposes component values from one of two sources, chosen once in the constructor. When the XML
 * path is the sentinel "NotDefined", it connects an OPC UA client and reads nodes by string id in
 * namespace 1. Otherwise it flattens every submodel of an AAS XML file into the string map
 * SmartAASMap, overlays values saved in a "_active" file, and starts a socket server. In that mode
 * each getNodeValue call toggles the BLINKER entry when asked for it and then drains queued socket
 * commands (SET/SHOW), whose replies go to the server's fifoOUT queue. SmartAASMap, utcTime and
 * the mode flag are shared by all public methods.
 */
package lanmeTo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.basyx.aas.factory.xml.XMLToMetamodelConverter;
import org.eclipse.basyx.submodel.metamodel.api.ISubmodel;
import org.eclipse.basyx.submodel.metamodel.api.submodelelement.ISubmodelElement;
import org.eclipse.milo.opcua.sdk.client.AddressSpace;
import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class DataConnector {
    private static final Logger logger = LoggerFactory.getLogger(DataConnector.class);
    /**
     * In map mode this is wall-clock milliseconds stamped by getTimestamp; in OPC mode it is the
     * server time of the last successful read as returned by getUtcTime, and 0 before that.
     */
    private long utcTime;
    private ModifiedBaSyxOpcUaClientRunner clientRunner = null; 
    /**
     * Set by the constructor only; every public method branches on it, and the socket server field
     * is non-null only when it is true.
     */
    public boolean SmartAASMode; 
    public String SmartAASXMLFileWithPath;
    /**
     * Keys are flattened element paths built by SmartAASMapSub plus the BLINKER entry; values are
     * strings, with "EMPTY" standing for a null or blank value.
     */
    public Map<String, String> SmartAASMap; 
    public SmartAASSocketServer SmartAASSocketServer = null; 
    int SmartSocketPort;
   
    
    
    // START - SmartAAS
    static String readFile(String path) throws IOException 
    {
        // Reads the whole file into memory and decodes it as UTF-8; an IOException propagates to
        // the caller.
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, StandardCharsets.UTF_8);
    }
    
    private XMLToMetamodelConverter getSubModels(String path) throws ParserConfigurationException, SAXException, IOException {

        String xmltext = readFile(path);
        // The constructor calls parseSubmodels on this converter; any parse or read failure there
        // is turned into IllegalArgumentException.
        return new XMLToMetamodelConverter(xmltext);
	}    
    
    /**
     * Becomes true only after the socket server is built, so processClientCommands does nothing in
     * OPC mode.
     */
    boolean SmartAASSocketServerOK = false;
    /**
     * The mode check matters because SmartAASSocketServer stays null in OPC mode.
     */
    private void StartSmartAASSocketServer() 
    {

    	if (SmartAASMode == true)
    	{
    		SmartAASSocketServer.Start();
    	}
    }
    
    private void StopSmartAASSocketServer() 
    {
    	if (SmartAASMode == true)
    	{
    		SmartAASSocketServer.Stop();
    	}
    }
    
    
  // STOP - SmartAAS
    
    
    
    // START - SmartAAS - Reading from File and write Instance Map
    public static String header = "SmartAAS"; 
    /**
     * Separates path segments of a map key, so an element P1 inside submodel SM1 becomes
     * "SmartAAS_x_SM1_x_P1".
     */
    public static String spacer = "_x_"; 
    /**
     * Recursively flattens one element into SmartAASMap. A value whose runtime class name contains
     * "java.util.Collections" is treated as a collection of child elements; a non-empty one
     * recurses with the longer key. Anything else, including an empty collection, is stored as a
     * leaf under the key.
     */
    public void SmartAASMapSub(ISubmodelElement SME, String PreKey)
    {
       	String ValueClassName = SME.getValue() == null ? "" : SME.getValue().getClass().getName();
    	Collection<ISubmodelElement> smes = null;
    	int sz = 0;
    	if (ValueClassName.contains("java.util.Collections"))
    	{
    		smes = (Collection<ISubmodelElement>) SME.getValue();
    		sz = smes.size();
       	}    	
    	String EntryName = SME.getIdShort();
    	// Example: PreKey "SmartAAS_x_SM1" and idShort "C1" give "SmartAAS_x_SM1_x_C1", which
    	// becomes the PreKey of C1's children.
    	String Key = PreKey + spacer + EntryName ;
    	
    	if (sz > 0)
    	{
    	    for (ISubmodelElement smeselm : smes)     
    	    {
    	    	    	SmartAASMapSub(smeselm, Key);
    	    	    	
    	    }    		
    	}
    	else
    	{
        	String Value = Objects.toString(SME.getValue(), null); 
        	// A null value reaches here as null because Objects.toString is given null as its
        	// default; isBlank already covers the empty case.
        	if (Value == null || Value.isEmpty() || Value.isBlank())
        	{
        		Value = "EMPTY";
        	}
    		System.out.println("||+|| " + Key + "  [Val:" + Value +"]");
    		// put overwrites, so two elements yielding the same key keep only the last one
    		// visited.
    		SmartAASMap.put(Key,Value);
    	}

    }
    
    
    
    /**
     * Starts the flattening for one submodel, putting its idShort after the given prefix for each
     * top-level element.
     */
    public void SmartAASMap(ISubmodel SM, String PreKey) {
    	  String SubModelName =  SM.getIdShort();

    	  Map<String,ISubmodelElement> SMEs = SM.getSubmodelElements();
    	  
    	        for (Map.Entry<String,ISubmodelElement> entry : SMEs.entrySet())  
    	        {
    	        	ISubmodelElement SME = entry.getValue();
    	        	SmartAASMapSub(SME, PreKey + spacer + SubModelName);
    	        }
    }

	/**
	 * Rewrites the whole file with one "[[[[key||||value]]]]" line per entry, plus an extra
	 * trailing newline from println. IO errors are printed and swallowed, so a failed save leaves
	 * the previous file and the in-memory map still changes.
	 */
	public void saveSmartAASMapToDisk(Map<String,String> SmartAASMapToDisk, String FileName)
	{
		String FileText = ""; 
        for (Map.Entry<String,String> entry : SmartAASMapToDisk.entrySet())  
        {
        	FileText = FileText + "[[[[" + entry.getKey() + "||||" + entry.getValue() + "]]]]\n"; 
        }
        
        try {
			PrintWriter out = new PrintWriter(FileName, StandardCharsets.UTF_8);
			out.println(FileText);
			out.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a map with exactly the keys of SmartAASMapCurrent: a value found in the file
	 * replaces the current one, and file entries for unknown keys are dropped. With no file it
	 * returns the argument itself, not a copy.
	 */
	public Map<String,String> readSmartAASMapFromDisk(Map<String,String> SmartAASMapCurrent, String FileName)
	{
		Map<String,String> SmartAASMapFromDisk = new HashMap<String,String>();
		try {
			File f = new File(FileName);
			if (f.exists() == false)
			{
				return SmartAASMapCurrent;
			}
			
			String FileText = Files.readString(Paths.get(FileName), StandardCharsets.UTF_8);
	        for (Map.Entry<String,String> entry : SmartAASMapCurrent.entrySet())  
	        {
	        	String CheckText = "[[[[" + entry.getKey() + "||||";
	        	if (FileText.contains(CheckText))
	        	{
	        		// Only the first occurrence of the key marker is used, and the value ends at
	        		// the next "]]]]", so a value that itself contains "]]]]" is cut short on
	        		// reload.
	        		int beginIndex = FileText.indexOf(CheckText) + CheckText.length();
	        		String Remaining = FileText.substring(beginIndex);
	        		String ValueFromFile = Remaining.substring(0,Remaining.indexOf("]]]]"));
	        		SmartAASMapFromDisk.put(entry.getKey(), ValueFromFile);
	        	}
	        	else
	        	{
	        		SmartAASMapFromDisk.put(entry.getKey(), entry.getValue());
	        	}
	        }
		} catch (IOException e) {
			// The constructor catches this to stop the socket server before rethrowing.
			throw new UncheckedIOException("Active map file not readable: " + FileName, e);
		}
		return SmartAASMapFromDisk; 
	}
    
    
    
    

    // STOP - SmartAAS - Reading from File and write Instance Map
    
	public DataConnector(String opcUrl, String SmartAASXMLFileWithPathIn, String SmartSocketPortStr) {
		// SmartAAS
		//SET SMART MODE
		
		SmartAASXMLFileWithPath = SmartAASXMLFileWithPathIn;
    	// Exact, case-sensitive match; any other path, even a missing file, selects map mode.
    	if (SmartAASXMLFileWithPath.equals("NotDefined"))
    	{
    		SmartAASMode = false;
    	}
    	else
    	{
    		SmartAASMode = true;
    	}
        
    	
        if (SmartAASMode == true)
    	{
        	// Connect Socket Server    	
        	SmartSocketPort = Integer.parseInt(SmartSocketPortStr);
        	// The server starts before the map is built; each failure path below stops it before
        	// throwing so the port is released.
        	SmartAASSocketServer  = new SmartAASSocketServer( SmartSocketPort);    		
        	SmartAASSocketServerOK = true;
       	    StartSmartAASSocketServer();
        	System.out.println("|||||||------SmartSocketPort-------||||||| " + SmartSocketPort);
        	
    		//	CLEAN MAP
    		SmartAASMap = new HashMap<String, String>(); 
    		
    	    //	FILL MAP
    		XMLToMetamodelConverter Con = null; 
    	    try {
				Con = getSubModels(SmartAASXMLFileWithPath);
			} catch (Exception e) {
				StopSmartAASSocketServer();
				throw new IllegalArgumentException("AAS XML file not readable: " + SmartAASXMLFileWithPath, e);
			} 
			// Con is non-null here because a failed read has already thrown.
			List<ISubmodel> SMs = Con.parseSubmodels();	  	  			
			for (int i = 0; i< SMs.size(); i++)
			{
					ISubmodel SM = SMs.get(i);
					SmartAASMap(SM, header);
			}

			//SAVE MAP ON DISK
			getTimestamp(); //set utcTime
			// Example: port 5000 gives "5000_TIK"; UpdateSmartAASMap flips the suffix on each read
			// of BLINKER.
			SmartAASMap.put("BLINKER",SmartSocketPort+"_TIK");
			// Snapshot of the values straight from the XML, taken before the overlay, so
			// "_untouched" always shows the defaults.
			saveSmartAASMapToDisk(SmartAASMap,SmartAASXMLFileWithPath + "_untouched");
			try {
				// Values set through SET in a previous run are restored here, BLINKER included if
				// it was saved.
				SmartAASMap = readSmartAASMapFromDisk(SmartAASMap,SmartAASXMLFileWithPath + "_active");
			} catch (UncheckedIOException e) {
				StopSmartAASSocketServer();
				throw e;
			}
			// Rewriting right away makes "_active" match the current key set, dropping entries for
			// elements no longer in the XML.
			saveSmartAASMapToDisk(SmartAASMap,SmartAASXMLFileWithPath + "_active");
    	}
        else
        {
	        try {
	        	// Any failure while connecting is logged and rethrown, so no DataConnector exists
	        	// without a running client in this mode.
	        	clientRunner = new ModifiedBaSyxOpcUaClientRunner(opcUrl);
	        	clientRunner.run();
	        	utcTime = 0;
	        }
			catch (Exception e) {
				logger.error("Connection to OPC UA server not possible.\nServer URL: "+opcUrl);
				throw new IllegalStateException("Connection to OPC UA server not possible: " + opcUrl, e);
			}
        }
	}
	
	/**
	 * Only map mode refreshes utcTime here; in OPC mode it returns the last read's server time
	 * unchanged.
	 */
	public long getTimestamp() {
		 Date currentUtcTime = Date.from(Instant.now()); 
		 if (SmartAASMode == true)
		 {
		     utcTime = currentUtcTime.getTime();
		 }
		
		return utcTime;
	}

	
	/**
	 * Splits socket commands shaped "SmartAASToken_o_CLIENTID_o_ACTIONID_o_TARGETID_o_VALUE".
	 */
	public String commandspacer = "_o_"; 
	public void processClientCommands()
	{
		
		if (SmartAASSocketServerOK == true)
		{		
		   // Drains the whole shared input queue in one call, so commands are handled only when
		   // some value is read.
		   while (SmartAASSocketServerRequestHandler.fifoIN.isEmpty() == false)
		   {
			   int cmdcount = SmartAASSocketServerRequestHandler.fifoIN.size();
			   System.out.println("[FOUND NEW COMMANDS] : COUNT : " + cmdcount);
			   String Command = SmartAASSocketServerRequestHandler.fifoIN.removeFirst(); 
			   
				   String TokenPrefix = "SmartAASToken" + commandspacer; 
				   // split with limit -1 keeps trailing empty parts, so "..._o_TARGET_o_" with an
				   // empty VALUE still has five parts and passes.
				   if (Command.contains(TokenPrefix) && Command.split(commandspacer, -1).length > 4)
				   {
				     
					   String Rest = Command.replaceFirst(TokenPrefix, "");
					   
					   // Trace: "SmartAASToken_o_c1_o_SET_o_SmartAAS_x_SM1_x_P1_o_42" gives
					   // CLIENTID "c1", ACTIONID "SET", TARGETID "SmartAAS_x_SM1_x_P1" and VALUE
					   // "42". Pattern.quote makes replaceFirst treat each id literally, and VALUE
					   // keeps any later "_o_".
					   String CLIENTID = Rest.substring(0,Rest.indexOf(commandspacer)); 
					   Rest = Rest.replaceFirst(Pattern.quote(CLIENTID + commandspacer), "");
				   
					   String ACTIONID = Rest.substring(0,Rest.indexOf(commandspacer));
					   Rest = Rest.replaceFirst(Pattern.quote(ACTIONID + commandspacer), "");
					   
					   String TARGETID = Rest.substring(0,Rest.indexOf(commandspacer)); 
					   String VALUE = Rest.replaceFirst(Pattern.quote(TARGETID + commandspacer), ""); 
					   
					   System.out.println("[NEW COMMAND] :" + Command + "\n CLIENTID: " + CLIENTID + " \n ACTIONID: " + ACTIONID + "\n TARGETID: " + TARGETID + "\n VALUE   : " + VALUE);					   
					   
					   // Replies echo the full command with a status appended, e.g.
					   // "..._o_42_o_OK-DONE_o_VALUE[42]_o_<millis>".
					   String ReturnMessage = Command; 
					   
					   if (SmartAASMap.containsKey(TARGETID))
					   {
						   if (ACTIONID.equals("SET"))
						   {
							   // Only existing keys can be set, so commands never add keys; the
							   // change is persisted to "_active" at once.
							   SmartAASMap.replace(TARGETID,VALUE);
							   ReturnMessage = ReturnMessage + commandspacer + "OK-DONE" + commandspacer + "VALUE[" + SmartAASMap.get(TARGETID) + "]" + commandspacer + getTimestamp(); 
							   saveSmartAASMapToDisk(SmartAASMap,SmartAASXMLFileWithPath + "_active");
						   }						
						   // An ACTIONID other than SET or SHOW on a known target gets the bare
						   // command echoed back with no status.
						   if (ACTIONID.equals("SHOW"))
						   {
							   ReturnMessage = ReturnMessage + commandspacer + "OK-DONE" + commandspacer + "VALUE[" + SmartAASMap.get(TARGETID) + "]" + commandspacer + getTimestamp(); 
						   }
					   }
					   else
					   {
						   ReturnMessage = ReturnMessage + commandspacer + "WRONG-TARGETID" + commandspacer + getTimestamp(); 
					   }
					   SmartAASSocketServer.fifoOUT.add(ReturnMessage);
				   }
				   else
				   {
					   // Malformed commands get no reply on fifoOUT; they are only printed.
					   System.out.println("[NEW COMMANDS] : ERROR ! : " + Command);
				   }
		   }  
		}
	}
	
	
	
	
	
	/**
	 * Only the name "BLINKER" changes state: a "_TIK" value becomes port+"_TOK" and a "_TOK" value
	 * becomes port+"_TIK", so "5000_TIK" turns into "5000_TOK". A value with neither suffix stays
	 * as it is. Queued commands are processed for every name.
	 */
	public void UpdateSmartAASMap(String name)
	{
		// toggle the blinker between _TIK and _TOK
		if (name.equals("BLINKER"))
		{
			if (SmartAASMap.get(name).contains("_TIK"))
			{
				SmartAASMap.replace(name,SmartSocketPort+"_TOK");
			}
			else
			{
				if (SmartAASMap.get(name).contains("_TOK"))
				{
		            SmartAASMap.replace(name,SmartSocketPort+"_TIK");
				}
			}
			saveSmartAASMapToDisk(SmartAASMap,SmartAASXMLFileWithPath + "_active");
		}
		processClientCommands(); 
	}
	
	
	
	/**
	 * In map mode, commands are processed before the lookup, so a queued SET on the same key is
	 * already visible in the returned value. In OPC mode get() blocks until the read completes. A
	 * failed read or a null value returns Boolean false rather than null.
	 */
	public Object getNodeValue(String name) {
		if (SmartAASMode == true)
		{
			UpdateSmartAASMap(name);
			return SmartAASMap.get(name);
		}
		else
		{
			List<NodeId> node = new ArrayList<>();
			node.add(new NodeId(1, name));
			Object retVal = null;
			CompletableFuture<List<DataValue>> value = null;
			try {
				value = clientRunner.read(node);
				retVal = value.get().get(0).getValue().getValue();
				// The future is already complete, so this second get() returns the same result
				// list at once.
				utcTime = value.get().get(0).getServerTime().getUtcTime();
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
			System.out.println(name+" value recieved: "+retVal);
			if(retVal == null) {
				retVal = false;
			}
			return retVal;
		}
	}
	
	/**
	 * In OPC mode the name is the browse name of the second reference under the Objects folder;
	 * any exception, including fewer than two references, is printed and null is returned.
	 */
	public String getNamespaceName() {
		String retVal = null;
		if (SmartAASMode == true)
		{
			retVal = "SmartAAS::PORTNUMBER";
		}
		else
		{
			List<ReferenceDescription> value = null;
			try {
				AddressSpace as = clientRunner.directory();
				value = as.browse(Identifiers.ObjectsFolder);
				retVal = value.get(1).getBrowseName().getName();
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return retVal;	
	}
	
	/**
	 * Map mode lists map keys, BLINKER included. OPC mode lists the browse names of the children
	 * of the node whose string id is the namespace name.
	 */
	public List<String> browseNode(){
		List<String> returnList = new ArrayList<>();
		
		if (SmartAASMode == true)
		{
	       for (Map.Entry<String,String> entry : SmartAASMap.entrySet())  
		   {
               returnList.add(entry.getKey());
           }			
		}
		else
		{
			NodeId browseRoot = new NodeId(1, getNamespaceName().toString());
			try {
				List<? extends UaNode> nodes = clientRunner.directory().browseNodes(browseRoot);
				for(UaNode node:nodes) {
				    System.out.println("Found node: "+node.getBrowseName().getName());
				    returnList.add(node.getBrowseName().getName());
				}
			}
			catch (UaException e) {
				e.printStackTrace();
			}
		}
		return returnList;
	}
	

	
	
}
