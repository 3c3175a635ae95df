/*
 * Exercises the node lock command across sessions: a free node is locked, the holder may lock
 * again, another user is refused with a message or, when asking for no error, with the holder's
 * details, and the lock goes once the holder's session closes. A node in an assembly needs a lock
 * id in the request.
 */
package inform.agent.mtd.request;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentTestSupport;
import inform.agent.net.ClientSession;
import inform.stubs.AgentClient;

import org.junit.jupiter.api.Test;

class LockNodeTest extends AgentTestSupport {

	/**
	 * Leaves the lock id out when it is 0 and adds the no-error flag as an empty item, so
	 * content(0, true) carries only the flag.
	 */
	private static byte[] content(double lockId, boolean noError) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		if (lockId != 0) {
			w.putDouble(LockNode.TAG_LOCK_ID, lockId);
		}
		if (noError) {
			w.putEmpty(LockNode.TAG_LOCK_NO_ERROR);
		}
		w.flush();
		return os.toByteArray();
	}

	private static AgentClient.Reply lock(AgentClient client, double nodeId, byte[] content) throws Exception {
		return client.request(ClientSession.COMMAND_LOCK_NODE, nodeId, content);
	}

	@Test
	void locksFreeNodesRefusesHeldOnesAndDropsLocksOfClosedSessions() throws Exception {
		node(300, 1, 0, "Док");
		account(301, "ivan", "secret", "USER", false);
		// Kept out of try-with-resources because the test closes it halfway through to release the
		// lock.
		AgentClient admin = login("admin", "admin");
		try (AgentClient ivan = login("ivan", "secret")) {
			AgentClient.Reply reply = lock(admin, 300, null);
			assertNull(reply.error);
			assertTrue(reply.chunks.isEmpty());
			// the holder locks again
			assertNull(lock(admin, 300, null).error);

			assertEquals("Узел \"Док\" [300] заблокирован пользователем admin", lock(ivan, 300, null).error);

			// With the no-error flag the refusal comes back as reply items instead of an error.
			reply = lock(ivan, 300, content(0, true));
			assertNull(reply.error);
			TaggedReader r = reply.reader();
			assertEquals(LockNode.TAG_LOCK_FAIL, r.getNextTag());
			assertEquals(LockNode.TAG_LOCKING_USER_ID, r.getNextTag());
			assertEquals(3.0, r.getDouble());
			assertEquals(LockNode.TAG_LOCKING_USER_NAME, r.getNextTag());
			assertEquals("admin", r.getString());
			assertEquals(LockNode.TAG_LOCKING_CLIENT_ID, r.getNextTag());
			assertEquals(-1, r.getInt());
			assertEquals(LockNode.TAG_LOCKING_SESSION_ID, r.getNextTag());
			assertEquals(admin.sessionId, r.getDouble());

			admin.close();
			// Session teardown is not immediate; this polls up to 100 times at 50 ms, about five
			// seconds, until the agent no longer lists admin's session.
			for (int i = 0; i < 100 && ClientSession.getClients().stream().anyMatch(c -> c.getSessionId() == admin.sessionId); i++) {
				Thread.sleep(50);
			}
			assertNull(lock(ivan, 300, null).error);
		}
	}

	@Test
	void anAssemblyNodeNeedsALockId() throws Exception {
		node(310, 1, 12, "Из сборки");
		sql("UPDATE nodes SET assembly = 'base' WHERE id = 310");
		// Two sessions of the same user: the lock held by one session refuses the other.
		try (AgentClient first = login("admin", "admin"); AgentClient second = login("admin", "admin")) {
			assertEquals("Узел в сборке или в рабочей копии. Редактирование узла через сервер не доступно.",
					lock(first, 310, null).error);
			// the refused request took no lock
			assertNull(lock(second, 310, content(5, false)).error);
			// second holds the lock now, so first is refused even with a lock id.
			assertNotNull(lock(first, 310, content(6, false)).error);
		}
	}
}
