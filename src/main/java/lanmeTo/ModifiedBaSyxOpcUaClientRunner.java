package lanmeTo;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.sdk.client.AddressSpace;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OPC UA client of the DataConnector: connects to the endpoint (security policy None),
 * reads node values with server timestamps and browses the server's address space.
 */
public class ModifiedBaSyxOpcUaClientRunner {
	private static final Logger logger = LoggerFactory.getLogger(ModifiedBaSyxOpcUaClientRunner.class);
	private final String endpointUrl;
	/**
	 * Until run() returns, client is null, so read() and directory() throw a NullPointerException.
	 */
	private OpcUaClient client;

	public ModifiedBaSyxOpcUaClientRunner(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}

	// connects and returns once the session is up
	public void run() throws Exception {
		client = OpcUaClient.create(endpointUrl);
		// get() blocks until the session is up; a failed connect comes out as an
		// ExecutionException.
		client.connect().get();
		logger.info("Connected to OPC UA server " + endpointUrl);
	}

	public CompletableFuture<List<DataValue>> read(List<NodeId> nodeIds) {
		// A maxAge of 0.0 asks the server for a fresh value, never a cached one. Both puts source
		// and server timestamps on each DataValue.
		return client.readValues(0.0, TimestampsToReturn.Both, nodeIds);
	}

	public AddressSpace directory() {
		return client.getAddressSpace();
	}
}
