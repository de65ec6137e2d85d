package lanmeTo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.basyx.submodel.metamodel.map.Submodel;
import org.eclipse.basyx.submodel.metamodel.map.submodelelement.dataelement.property.Property;

/** Helpers of the tests: free loopback ports, the test's AAS XML, reads as the server makes them. */
class TestSupport {

	static int freePort() throws IOException {
		// Port 0 lets the OS pick a port. The socket is closed before returning, so another
		// process could take the port before the caller binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// a copy of the test's AAS XML in dir, so that its _active and _untouched files stay there
	static String xmlIn(Path dir) throws IOException {
		Path xml = dir.resolve("smart.xml");
		try (InputStream in = TestSupport.class.getResourceAsStream("/smart.xml")) {
			// Files.copy throws if smart.xml already exists, so call this only once per directory.
			Files.copy(in, xml);
		}
		return xml.toString();
	}

	// one read of a live property, as one GET of the whole submodel makes it
	@SuppressWarnings("unchecked")
	static Object read(Submodel submodel, String idShort) {
		Map<String, Object> property = (Map<String, Object>) submodel.getSubmodelElement(idShort);
		Map<String, Object> lambda = (Map<String, Object>) property.get(Property.VALUE);
		// The value map holds a "get" Supplier. Calling it runs what a GET runs, including side
		// effects such as BLINKER toggling and pending socket commands.
		return ((Supplier<Object>) lambda.get("get")).get();
	}

	// GET over loopback with the Host header of this machine's IPv4, as the program's server wants it
	static String httpGet(int port, String path) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			OutputStream out = socket.getOutputStream();
			// Connection: close makes the server close the socket, which is what lets transferTo
			// below end.
			out.write(("GET " + path + " HTTP/1.1\r\nHost: " + IpAddress.getIPv4() + ":" + port
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			socket.getInputStream().transferTo(response);
			// The result includes the status line and headers, not just the body.
			return response.toString(StandardCharsets.UTF_8);
		}
	}
}
