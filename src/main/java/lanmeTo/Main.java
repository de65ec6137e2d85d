/*
 * Starts a live-data submodel server for an Asset Administration Shell and optionally registers it
 * at a BaSyx AAS registry. Command-line options override the default settings stored in static
 * fields, and the ID type option turns the ID string into an Identifier. The registry is then
 * asked for that AAS, and the user answers on stdin whether to run without a registry or to
 * replace a submodel already registered under the same idShort. The submodel is then hosted over
 * HTTP. A shutdown hook stops the server and, only when the static registered flag was set,
 * removes the submodel from the registry.
 */
package lanmeTo;

import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.basyx.aas.metamodel.map.descriptor.AASDescriptor;
import org.eclipse.basyx.aas.metamodel.map.descriptor.SubmodelDescriptor;
import org.eclipse.basyx.aas.registration.proxy.AASRegistryProxy;
import org.eclipse.basyx.components.configuration.BaSyxContextConfiguration;
import org.eclipse.basyx.examples.snippets.submodel.HostPreconfiguredSubmodel;
import org.eclipse.basyx.submodel.metamodel.api.identifier.IdentifierType;
import org.eclipse.basyx.submodel.metamodel.map.identifier.Identifier;
import org.eclipse.basyx.vab.exception.provider.ProviderException;
import org.eclipse.basyx.vab.protocol.http.server.BaSyxHTTPServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	static String registryIP;
	static String registryPort;
	static String serverPort;
	static Identifier aasID;
	/**
	 * Set to true only right after a successful register call; the shutdown hook reads it so that
	 * it never deletes a registry entry this process did not create.
	 */
	static Boolean registered;
	static String opcUrl;
	static String SmartAASXMLFileWithPath;
	static String SmartSocketPort;

	public static void main(String[] args) throws Exception {

		// Defaults, each replaced below only when its command-line option is present;
		// SmartAASXMLFileWithPath keeps the literal "NotDefined" when the Smart option is absent.
		registryIP = IpAddress.getIPv4();
		registryPort = "4999";
		serverPort = "5010";
		SmartSocketPort = "1900";
		String aasIdstring = "www.aas-vendor.example/ids/aas/SystemAASTest";
		String idType = "IRI";
		opcUrl = "opc.tcp://localhost:4840";
		SmartAASXMLFileWithPath = "NotDefined";
		registered = false;

		Options cmdOptions = new Options();
		CommandLine commandLine;
		CommandLineParser parser = new DefaultParser();

		// Every option takes a value, and the short names given here are the keys used by
		// hasOption and getOptionValue below.
		cmdOptions.addOption("rIP", "registryIP", true,
				"For the definition of a registry IP address. If not defined, localhost is used");
		cmdOptions.addOption("rPort", "registryPort", true,
				"For the definition of a registry port. If not defined, 4999 is used");
		cmdOptions.addOption("sPort", "serverPort", true,
				"For the definition of the own server port. If not defined, 5010 is used");
		cmdOptions.addOption("aasId", "aasid", true, "For the definition of the AAS-ID");
		cmdOptions.addOption("idType", "idtype", true, "For the definition of the ID-Type");
		cmdOptions.addOption("opcUrl", "opcurl", true,
				"URL of the OPC Server. If not defined, \"opc.tcp://localhost:4840\" is used.");
		cmdOptions.addOption("Smart", "SmartAASXML", true,
				"Path to the AAS XML File. If not defined, Program Exits.");
		cmdOptions.addOption("SmartSocketPort", "SmartSocketPort", true,
				"For the definition of a SmartAAS port. If not defined, 1900 is used");

		try {
			// An unknown option or a missing option value makes parse throw a ParseException,
			// which is rethrown and ends main before anything is built.
			commandLine = parser.parse(cmdOptions, args);

			if (commandLine.hasOption("rIP"))
				registryIP = commandLine.getOptionValue("rIP");
			if (commandLine.hasOption("rPort"))
				registryPort = commandLine.getOptionValue("rPort");
			if (commandLine.hasOption("sPort"))
				serverPort = commandLine.getOptionValue("sPort");
			if (commandLine.hasOption("aasId"))
				aasIdstring = commandLine.getOptionValue("aasId");
			if (commandLine.hasOption("idType"))
				idType = commandLine.getOptionValue("idType");
			if (commandLine.hasOption("opcUrl"))
				opcUrl = commandLine.getOptionValue("opcUrl");
			if (commandLine.hasOption("Smart"))
				SmartAASXMLFileWithPath = commandLine.getOptionValue("Smart");
			if (commandLine.hasOption("SmartSocketPort"))
				SmartSocketPort = commandLine.getOptionValue("SmartSocketPort");

		} catch (ParseException e) {
			throw e;
		}

		// The match is exact and case-sensitive, so "IRDI" gives IdentifierType.IRDI, while "iri"
		// or "CUSTOM" fall to the default branch and throw.
		switch (idType) {
		case "IRI":
			aasID = new Identifier(IdentifierType.IRI, aasIdstring);
			break;
		case "IRDI":
			aasID = new Identifier(IdentifierType.IRDI, aasIdstring);
			break;
		case "Custom":
			aasID = new Identifier(IdentifierType.CUSTOM, aasIdstring);
			break;
		default:
			throw new Exception("Wrong ID-Type! Allowed values: \"IRI\", \"IRDI\" and \"Custom\"");
		}

		logger.info("Own address: " + IpAddress.getIPv4() + ":" + serverPort);
		logger.info("Using registry " + registryIP + " on port " + registryPort);
		logger.info("AAS-ID: " + aasIdstring);

		// Create the Submodel
		var livedata = new LivedataSM(opcUrl, SmartAASXMLFileWithPath, SmartSocketPort);

		var registry = new AASRegistryProxy("http://" + registryIP + ":" + registryPort);

		// Configure server url and submodel path
		BaSyxContextConfiguration contextConfig = new BaSyxContextConfiguration("/aas/submodels", "",
				IpAddress.getIPv4(), Integer.parseInt(serverPort));

		AASDescriptor aasDesc = null;
		try {
			// A ProviderException from the lookup is swallowed and leaves aasDesc null, so an
			// unreachable registry is handled like an AAS that is not registered.
			aasDesc = registry.lookupAAS(aasID);
		} catch (ProviderException e) {
		}
		Scanner input = new Scanner(System.in);

		// Any answer other than "Y" or "y" exits with status 0; after "Y" the server runs without
		// registering, and registered stays false.
		if (aasDesc == null) {
			System.out.println(
					"\n\n_________________\nThe specified AAS is not registered at the registry. Please make sure the AAS-Server is running and registered on the right registry.\n"
							+ "Do you want to run the server without registry?\n (Y)es or (N)o?\n\n_________________");
			String yn = input.nextLine();
			if (!(yn.equals("Y") || yn.equals("y"))) {
				System.exit(0);

			}
		} else if (aasDesc.getSubmodelDescriptorFromIdShort(livedata.getIdShort()) != null) {
			System.out.println(
					"\nThe submodel with the same ID is already registered. Continue?\nThe submodel gets unregistered at the registry!");
			System.out.println("\n (Y)es or (N)o?\n");
			// After "Y" the old entry is deleted and the submodel is registered again. After any
			// other answer the server still starts, but registered stays false, so the existing
			// entry is left in place on exit.
			String yn = input.nextLine();
			if (yn.equals("Y") || yn.equals("y")) {
				try {
					// The delete uses the submodel's identification, not its idShort; a
					// ProviderException, for example when no entry matches, is ignored so that
					// registration still proceeds.
					registry.delete(aasDesc.getIdentifier(), livedata.getIdentification());
				} catch (ProviderException e) {
				}
				// The registered endpoint is the server's context URL followed by "/" and the
				// submodel idShort.
				registry.register(aasID,
						new SubmodelDescriptor(livedata, contextConfig.getUrl() + "/" + livedata.getIdShort()));
				registered = true;
			}

		} else {
			// No submodel with this idShort is listed under the AAS, so it is registered without
			// asking.
			registry.register(aasID,
					new SubmodelDescriptor(livedata, contextConfig.getUrl() + "/" + livedata.getIdShort()));
			registered = true;
		}

		// Hosting starts only after the registry steps, so the endpoint may already be registered
		// while the server is still coming up.
		BaSyxHTTPServer server = HostPreconfiguredSubmodel.hostPreconfiguredSubmodel(contextConfig, livedata);

		System.out.println(
				"\n\nNow open the webbrowser and put in the following link: " + "http://"
						+ IpAddress.getIPv4() + ":" + serverPort
						+ "//aas/submodels/ActualComponentInformation/submodel");

		// unregister at the registry on exit
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.shutdown();
				if (registered)
					registry.delete(aasID, livedata.getIdentification());
			}
		});

	}

}
