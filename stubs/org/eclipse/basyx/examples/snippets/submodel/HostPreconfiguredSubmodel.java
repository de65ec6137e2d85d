/*
 * Stand-in for HostPreconfiguredSubmodel of BaSyx's examples module, which Maven Central
 * does not serve. Written from its caller lanmeTo.Main: it serves one submodel under the
 * context's path on BaSyx's own HTTP server.
 */
package org.eclipse.basyx.examples.snippets.submodel;

import org.eclipse.basyx.components.configuration.BaSyxContextConfiguration;
import org.eclipse.basyx.submodel.metamodel.map.Submodel;
import org.eclipse.basyx.submodel.restapi.SubmodelProvider;
import org.eclipse.basyx.vab.protocol.http.server.BaSyxContext;
import org.eclipse.basyx.vab.protocol.http.server.BaSyxHTTPServer;
import org.eclipse.basyx.vab.protocol.http.server.VABHTTPInterface;

public class HostPreconfiguredSubmodel {

	// serves the submodel at <context url>/<idShort>/submodel, starts the server and returns it
	public static BaSyxHTTPServer hostPreconfiguredSubmodel(BaSyxContextConfiguration config, Submodel submodel) {
		BaSyxContext context = config.createBaSyxContext();
		context.addServletMapping("/" + submodel.getIdShort() + "/*",
				new VABHTTPInterface<SubmodelProvider>(new SubmodelProvider(submodel)));
		BaSyxHTTPServer server = new BaSyxHTTPServer(context);
		server.start();
		return server;
	}
}
