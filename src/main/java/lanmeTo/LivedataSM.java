/*
 * Builds the "ActualComponentInformation" submodel from a DataConnector created first, so
 * connection or parse errors abort construction. timestampUTC and one property per browsed node
 * are lambda properties that call the connector on every read. timestamp and portName are plain
 * values fixed at construction.
 */
package lanmeTo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.basyx.submodel.metamodel.api.identifier.IdentifierType;
import org.eclipse.basyx.submodel.metamodel.map.Submodel;
import org.eclipse.basyx.submodel.metamodel.map.submodelelement.dataelement.property.AASLambdaPropertyHelper;
import org.eclipse.basyx.submodel.metamodel.map.submodelelement.dataelement.property.Property;
import org.eclipse.basyx.submodel.metamodel.map.submodelelement.dataelement.property.valuetype.ValueType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LivedataSM extends Submodel{
	private static final Logger logger = LoggerFactory.getLogger(LivedataSM.class);
	private Property portName;
	private Property timestampUTC;
	private Property timestamp;
	/**
	 * Formats in the JVM default time zone and is used only once, below.
	 */
	private SimpleDateFormat formatter  = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");
	public LivedataSM(String opcUrl, String SmartAASXMLFileWithPath, String SmartSocketPort) {
		final DataConnector dc = new DataConnector(opcUrl, SmartAASXMLFileWithPath, SmartSocketPort);
		String nameSpaceName = dc.getNamespaceName();
		System.out.println("Connected Port: "+nameSpaceName);
		List<String> nodes = dc.browseNode();
		setIdShort("ActualComponentInformation");
		setIdentification(IdentifierType.CUSTOM, "ActualComponentInformation");
			
		timestampUTC = new Property();
		AASLambdaPropertyHelper.setLambdaValue(timestampUTC, new Supplier<Object>() {
			@Override
			public Object get() {
				return dc.getTimestamp();
			}
		}, null);
		timestampUTC.setIdShort("timestampUTC");
		timestampUTC.setValueType(ValueType.Int64);
		addSubmodelElement(timestampUTC);
		
		timestamp = new Property();
		// Evaluated once here; in OPC mode no read has happened yet, so utcTime is 0 and epoch
		// zero is formatted.
		timestamp.setValue(formatter.format(new Date(dc.getTimestamp())));
		timestamp.setIdShort("timestamp");
		timestamp.setValueType(ValueType.String);
		addSubmodelElement(timestamp);
		
		portName = new Property();
		portName.setValue(nameSpaceName);
		portName.setIdShort("portName");
		portName.setValueType(ValueType.String);
		addSubmodelElement(portName);
		
			// Each node name from browseNode becomes a property with no value type set. In map
			// mode, reading one also processes queued socket commands and may toggle BLINKER.
			for(String node: nodes) {
				Property prop = new Property();
				AASLambdaPropertyHelper.setLambdaValue(prop, new Supplier<Object>() {
					@Override
					public Object get() {
						return dc.getNodeValue(node);
					}
				}, null);
				prop.setIdShort(node);
				addSubmodelElement(prop);
			}
		}
}
