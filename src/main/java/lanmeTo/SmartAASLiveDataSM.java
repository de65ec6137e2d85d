/*
 * Builds a submodel whose properties mirror the element names of every submodel found in an AAS
 * XML file. The file is read whole as UTF-8 and parsed with the BaSyx XML converter. For each
 * element, a String property named after its map key is added, with the placeholder value
 * "DEFAULTVALUE".
 */
package lanmeTo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.basyx.aas.factory.xml.XMLToMetamodelConverter;
import org.eclipse.basyx.submodel.metamodel.api.ISubmodel;
import org.eclipse.basyx.submodel.metamodel.api.submodelelement.ISubmodelElement;
import org.eclipse.basyx.submodel.metamodel.map.Submodel;
import org.eclipse.basyx.submodel.metamodel.map.submodelelement.dataelement.property.Property;
import org.eclipse.basyx.submodel.metamodel.map.submodelelement.dataelement.property.valuetype.ValueType;
import org.xml.sax.SAXException;

	public class SmartAASLiveDataSM extends Submodel {

	
		/**
		 * Reads the entire file into memory and decodes it as UTF-8; a missing or unreadable path
		 * surfaces as an IOException to the caller.
		 */
		static String readFile(String path) throws IOException
		{
			byte[] encoded = Files.readAllBytes(Paths.get(path));
			return new String(encoded, StandardCharsets.UTF_8);
		}
		  
	/**
	 * Parse failures from the converter propagate as SAXException or ParserConfigurationException,
	 * so no partly filled submodel is returned.
	 */
	public SmartAASLiveDataSM(String AASXMLPath) throws ParserConfigurationException, SAXException, IOException {
		
		
			// Load the XML File
		String xmltext = readFile(AASXMLPath);
			// parse the Metamodel-Submodels
	 			
			XMLToMetamodelConverter Con = new XMLToMetamodelConverter(xmltext);
			List<ISubmodel> SMs = Con.parseSubmodels();
			
			
			// Add a string property with a default value for every element of every submodel
			for (int i=0;i<SMs.size();i++) {	
			ISubmodel SM = SMs.get(i);

				Map<String, ISubmodelElement> SMEs = SM.getSubmodelElements();
				// Only the element names are carried over; the source elements' values and types
				// are replaced by a String property with a fixed placeholder value.
				for(Map.Entry<String, ISubmodelElement> entry : SMEs.entrySet()) {
					String node = entry.getKey();
					
					Property prop = new Property();
				 	 
				 	 prop.setValue("DEFAULTVALUE");
				     prop.setIdShort(node);
				     prop.setValueType(ValueType.String);
				     	 	this.addSubmodelElement(prop);
				     
				}
					
				
			}
		}
	}
