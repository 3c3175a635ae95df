/*
 * Sends notifications to clients.
 */
package inform.agent.net;

import java.io.IOException;

public class AlertingEngine {

	/**
	 * Sends the topic content to the client's session as tagImMessage.
	 */
	public static void sendNotificationToClient(Client client, byte[] content, int length) throws IOException {
		client.getSession().send(w -> w.putRaw(ClientProtocol.tagImMessage, content, length));
	}
}
