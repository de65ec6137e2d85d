/*
 * Stand-in for the OPC UA server of the machine (a device these machines lack), built on
 * Eclipse Milo's server SDK. It listens on 127.0.0.1, security policy None, and serves under
 * the Objects folder one folder ns=1;s=<port name> holding variables ns=1;s=<name> whose
 * values come from the start arguments:
 *   [-port 4840] <port name> <name>=<value> ...
 * A value keeps its type: a number is a Double, true/false a Boolean, else a String.
 */
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;

public class OpcUaStandInServer extends ManagedNamespaceWithLifecycle {
	private static final String URI = "urn:lanmeTo:opcua-standin";
	private final OpcUaServer server;
	private final Map<String, UaVariableNode> variables = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int port = 4840;
		int first = 0;
		if (args.length > 1 && args[0].equals("-port")) {
			port = Integer.parseInt(args[1]);
			first = 2;
		}
		Map<String, Object> values = new HashMap<>();
		for (int i = first + 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			values.put(pair[0], parse(pair[1]));
		}
		start(port, args[first], values);
		System.out.println("OPC UA stand-in at opc.tcp://127.0.0.1:" + port + " serving " + args[first] + " " + values);
		// the server's threads are daemons: keep running until the process is ended
		Thread.currentThread().join();
	}

	static Object parse(String text) {
		if (text.equals("true") || text.equals("false")) {
			return Boolean.valueOf(text);
		}
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			return text;
		}
	}

	public static OpcUaStandInServer start(int port, String portName, Map<String, Object> values) throws Exception {
		OpcUaServerConfig config = OpcUaServerConfig.builder()
				.setApplicationUri(URI)
				.setProductUri(URI)
				.setApplicationName(LocalizedText.english("OPC UA stand-in"))
				.setCertificateManager(new DefaultCertificateManager())
				.setIdentityValidator(AnonymousIdentityValidator.INSTANCE)
				.setEndpoints(Set.of(new EndpointConfiguration.Builder()
						.setBindAddress("127.0.0.1")
						.setHostname("127.0.0.1")
						.setBindPort(port)
						.setSecurityPolicy(SecurityPolicy.None)
						.setSecurityMode(MessageSecurityMode.None)
						.addTokenPolicy(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS)
						.build()))
				.build();
		OpcUaServer server = new OpcUaServer(config);
		OpcUaStandInServer namespace = new OpcUaStandInServer(server, portName, values);
		namespace.startup();
		server.startup().get();
		return namespace;
	}

	private OpcUaStandInServer(OpcUaServer server, String portName, Map<String, Object> values) {
		super(server, URI);
		this.server = server;
		UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId(portName),
				newQualifiedName(portName), LocalizedText.english(portName));
		getNodeManager().addNode(folder);
		folder.addReference(new Reference(folder.getNodeId(), Identifiers.Organizes,
				Identifiers.ObjectsFolder.expanded(), false));
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			UaVariableNode variable = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
					.setNodeId(newNodeId(entry.getKey()))
					.setBrowseName(newQualifiedName(entry.getKey()))
					.setDisplayName(LocalizedText.english(entry.getKey()))
					.setDataType(Identifiers.BaseDataType)
					.setTypeDefinition(Identifiers.BaseDataVariableType)
					.build();
			variable.setValue(new DataValue(new Variant(entry.getValue())));
			getNodeManager().addNode(variable);
			folder.addOrganizes(variable);
			variables.put(entry.getKey(), variable);
		}
	}

	// the device changes a value
	public void set(String name, Object value) {
		variables.get(name).setValue(new DataValue(new Variant(value)));
	}

	public void stop() {
		server.shutdown();
	}

	@Override
	public void onDataItemsCreated(List<DataItem> dataItems) {
	}

	@Override
	public void onDataItemsModified(List<DataItem> dataItems) {
	}

	@Override
	public void onDataItemsDeleted(List<DataItem> dataItems) {
	}

	@Override
	public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
	}
}
