package lanmeTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Set;

import org.eclipse.basyx.submodel.metamodel.map.submodelelement.dataelement.property.Property;
import org.eclipse.basyx.submodel.metamodel.map.submodelelement.dataelement.property.valuetype.ValueType;
import org.junit.jupiter.api.Test;

import standin.OpcUaStandInServer;

class OpcUaTest {

	@Test
	void readsTheStandInsVariablesLiveOnEveryRead() throws Exception {
		int port = TestSupport.freePort();
		OpcUaStandInServer device = OpcUaStandInServer.start(port, "Port7",
				Map.of("Temperature", 21.5, "Running", true));
		try {
			// "NotDefined" stands where the XML path goes, and a free port is passed as a string
			// for the socket.
			LivedataSM livedata = new LivedataSM("opc.tcp://127.0.0.1:" + port, "NotDefined", "" + TestSupport.freePort());

			assertEquals("Port7", livedata.getSubmodelElement("portName").getValue());
			assertEquals(Set.of("timestampUTC", "timestamp", "portName", "Temperature", "Running"),
					livedata.getSubmodelElements().keySet());
			assertEquals(21.5, TestSupport.read(livedata, "Temperature"));
			assertEquals(true, TestSupport.read(livedata, "Running"));
			assertEquals(ValueType.Double, ((Property) livedata.getSubmodelElement("Temperature")).getValueType());

			device.set("Temperature", 23.0);
			// The same LivedataSM object returns the new value, so each read fetches from the
			// device.
			assertEquals(23.0, TestSupport.read(livedata, "Temperature"));
		} finally {
			device.stop();
		}
	}

	@Test
	void endsTheStartWhenTheServerIsNotThere() throws Exception {
		String url = "opc.tcp://127.0.0.1:" + TestSupport.freePort();
		// A free port was just released, so no server answers there.
		Exception e = assertThrows(IllegalStateException.class, () -> new LivedataSM(url, "NotDefined", "1900"));
		assertEquals("Connection to OPC UA server not possible: " + url, e.getMessage());
	}
}
