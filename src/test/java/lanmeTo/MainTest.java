/*
 * End-to-end tests of Main.main. A wrong -idType makes main throw. A SmartAAS start serves the
 * submodel over HTTP even when nothing listens on the registry port. With a live registry, a
 * preregistered descriptor is replaced by the first run's endpoint, and then by a second run's
 * endpoint when that run answers Y. Ending the first run's process leaves no submodel endpoints
 * registered for the AAS. Stdin must be set before each in-process call of Main, because Main
 * reads its answer from it.
 */
package lanmeTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.basyx.aas.metamodel.map.descriptor.AASDescriptor;
import org.eclipse.basyx.aas.metamodel.map.descriptor.SubmodelDescriptor;
import org.eclipse.basyx.aas.registration.proxy.AASRegistryProxy;
import org.eclipse.basyx.components.configuration.BaSyxContextConfiguration;
import org.eclipse.basyx.components.registry.RegistryComponent;
import org.eclipse.basyx.submodel.metamodel.api.identifier.IdentifierType;
import org.eclipse.basyx.submodel.metamodel.map.identifier.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	static final String SUBMODEL_PATH = "/aas/submodels/ActualComponentInformation/submodel";

	@TempDir
	Path dir;

	@Test
	void unknownIdTypeEndsMain() {
		// The message check shows that the start ended at the ID-type check, not somewhere else.
		Exception e = assertThrows(Exception.class, () -> Main.main(new String[] { "-idType", "URN" }));
		assertTrue(e.getMessage().startsWith("Wrong ID-Type!"));
	}

	// options of a SmartAAS start of Main on free loopback ports
	String[] smartStart(int registryPort, int serverPort) throws Exception {
		// Each call copies the XML into a fresh subdirectory. xmlIn copies to the fixed name
		// smart.xml, and a second copy into the same directory would fail, so two runs in one test
		// need separate directories. This also keeps each run's _active and _untouched files
		// apart. The registry IP is always loopback, and the smart socket port is a new free port
		// on every call.
		return new String[] { "-rIP", "127.0.0.1", "-rPort", "" + registryPort, "-sPort", "" + serverPort,
				"-Smart", TestSupport.xmlIn(Files.createTempDirectory(dir, "run")),
				"-SmartSocketPort", "" + TestSupport.freePort() };
	}

	static void mainAnswering(String answer, String[] args) throws Exception {
		// The answer ends with a newline so that a line read from stdin completes. The replaced
		// System.in stays in place for the rest of this JVM.
		System.setIn(new ByteArrayInputStream((answer + "\n").getBytes()));
		Main.main(args);
	}

	@Test
	void servesTheSubmodelOverHttpWithoutRegistry() throws Exception {
		int serverPort = TestSupport.freePort();
		// The registry port comes from freePort and nothing is started on it, so this run has no
		// registry to reach.
		mainAnswering("Y", smartStart(TestSupport.freePort(), serverPort));

		String submodel = TestSupport.httpGet(serverPort, SUBMODEL_PATH);
		assertTrue(submodel.startsWith("HTTP/1.1 200"), submodel);
		assertTrue(submodel.contains("\"value\":\"Drill\""), submodel);
		// The value path of one flattened property gives that value as a JSON string, here "1200".
		String speed = TestSupport.httpGet(serverPort, SUBMODEL_PATH + "/submodelElements/SmartAAS_x_Machine_x_Speed/value");
		assertTrue(speed.endsWith("\"1200\""), speed);
	}

	@Test
	void registersAtTheRegistryReplacesOnYesAndUnregistersOnExit() throws Exception {
		int registryPort = TestSupport.freePort();
		new RegistryComponent(new BaSyxContextConfiguration(registryPort, "/")).startComponent();
		AASRegistryProxy registry = new AASRegistryProxy("http://127.0.0.1:" + registryPort);
		Identifier aas = new Identifier(IdentifierType.IRI, "www.aas-vendor.example/ids/aas/SystemAASTest");
		// Port 1 is a placeholder endpoint. The next assertion proves it is gone once the first
		// run registers.
		registry.register(new AASDescriptor("SystemAASTest", aas, "http://127.0.0.1:1/aas"));

		// a first program, in a process of its own, so that it can be ended
		int firstPort = TestSupport.freePort();
		// Surefire puts the test classpath in this property. java.class.path is the fallback, so
		// the child JVM finds Main and its dependencies either way.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath, "lanmeTo.Main"));
		command.addAll(List.of(smartStart(registryPort, firstPort)));
		Path log = dir.resolve("first.log");
		// Output and errors go into one log file so that the loop below can poll it for Main's
		// message.
		Process first = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Main adds its exit hook right after it prints the link
		for (int i = 0; i < 600 && !Files.readString(log).contains("Now open the webbrowser"); i++) {
			Thread.sleep(100);
		}
		// The extra wait covers the exit hook, which is only added after the message is printed.
		Thread.sleep(500);
		assertEquals(List.of(endpoint(firstPort)), endpoints(registry, aas));

		int secondPort = TestSupport.freePort();
		// The second run in this JVM answers Y, and the registry then lists only its endpoint.
		mainAnswering("Y", smartStart(registryPort, secondPort));
		assertEquals(List.of(endpoint(secondPort)), endpoints(registry, aas));

		first.destroy();
		// waitFor blocks until the child has run its exit hook and ended.
		first.waitFor();
		// The list is expected to be empty even though the second run still serves its submodel.
		assertEquals(List.of(), endpoints(registry, aas));
	}

	static String endpoint(int port) throws Exception {
		// The expected endpoint uses this machine's IPv4 from IpAddress, not 127.0.0.1.
		return "http://" + IpAddress.getIPv4() + ":" + port + SUBMODEL_PATH;
	}

	static List<String> endpoints(AASRegistryProxy registry, Identifier aas) {
		// Takes one endpoint per registered submodel descriptor, in the order the registry returns
		// them.
		return registry.lookupSubmodels(aas).stream().map(SubmodelDescriptor::getFirstEndpoint).toList();
	}
}
