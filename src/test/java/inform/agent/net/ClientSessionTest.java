/*
 * Checks login and error handling on the running agent: the seeded admin logs in and gets a
 * registered session, bad credentials are refused, and unknown commands or nodes come back as
 * reply errors without ending the session.
 */
package inform.agent.net;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.AgentTestSupport;
import inform.stubs.AgentClient;

import org.junit.jupiter.api.Test;

class ClientSessionTest extends AgentTestSupport {

	@Test
	void seedAdminLogsInAndAWrongPasswordIsRefused() throws Exception {
		try (AgentClient client = login("admin", "admin")) {
			// The seeded admin's user node is 3.
			assertEquals(3.0, client.userNodeId);
			assertTrue(client.sessionId >= 1000);
			assertTrue(ClientSession.getClients().stream().anyMatch(c -> c.getSessionId() == client.sessionId));
		}
		try (AgentClient client = new AgentClient("localhost", port)) {
			assertFalse(client.login("admin", "wrong"));
			assertEquals("Неверное имя пользователя или пароль", client.loginError);
		}
		try (AgentClient client = new AgentClient("localhost", port)) {
			// An unknown user name is refused as well; its message is not checked.
			assertFalse(client.login("nobody", "admin"));
		}
	}

	@Test
	void unknownCommandAndUnknownNodeAreAnsweredAsErrors() throws Exception {
		try (AgentClient client = login("admin", "admin")) {
			assertEquals("Неизвестная команда: 42", client.request(42, 0, null).error);
			assertEquals("Узел не найден: 999", client.request(ClientSession.COMMAND_EXPORT_ASSEMBLY, 999, null).error);
			// the session goes on after an error
			assertNull(client.request(ClientSession.COMMAND_EXPORT_ASSEMBLY, 1, null).error);
		}
	}
}
