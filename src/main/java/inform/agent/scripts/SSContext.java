/*
 * The context a request or a server script runs in: the client on whose behalf it works (null for
 * a script started with the agent).
 */
package inform.agent.scripts;

import inform.agent.net.Client;

public class SSContext {
	private final Client client;

	public SSContext(Client client) {
		this.client = client;
	}

	public Client client() {
		return client;
	}
}
