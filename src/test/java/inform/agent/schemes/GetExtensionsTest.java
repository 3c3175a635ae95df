/*
 * Checks that the extensions command sends the files under Extensions/ of the patch archive
 * matching the client's version, as name and content pairs, and sends nothing to a client whose
 * version has no archive.
 */
package inform.agent.schemes;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.AgentTestSupport;
import inform.agent.net.ClientSession;
import inform.stubs.AgentClient;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GetExtensionsTest extends AgentTestSupport {

	@Test
	void sendsTheExtensionsOfTheClientsOwnArchiveOrNothing() throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		// The directory entry and the bin/ file are not sent; the nested sub/b.txt arrives under
		// its bare name.
		entries.put("Extensions/", new byte[0]);
		entries.put("Extensions/a.js", "alert(1)".getBytes());
		entries.put("Extensions/sub/b.txt", "bee".getBytes());
		entries.put("bin/client.exe", "exe".getBytes());
		zip(dir.resolve("patches/phx-win-x64/phx-5.0.0.86.zip"), entries);

		try (AgentClient client = new AgentClient("localhost", port)) {
			client.version = "5.0.0.86";
			assertTrue(client.login("admin", "admin"));
			AgentClient.Reply reply = client.request(ClientSession.COMMAND_GET_EXTENSIONS, 0, null);
			assertNull(reply.error);
			TaggedReader r = reply.reader();
			// Files come in archive order, tag 1 with the name, then tag 2 with the bytes.
			assertEquals(1, r.getNextTag());
			assertEquals("a.js", r.getString());
			assertEquals(2, r.getNextTag());
			assertEquals("alert(1)", new String(r.getRaw()));
			assertEquals(1, r.getNextTag());
			assertEquals("b.txt", r.getString());
			assertEquals(2, r.getNextTag());
			assertEquals("bee", new String(r.getRaw()));
			assertFalse(r.next());
		}
		// A client logged in through the helper, without that version, gets an empty reply, not an
		// error.
		try (AgentClient other = login("admin", "admin")) {
			AgentClient.Reply reply = other.request(ClientSession.COMMAND_GET_EXTENSIONS, 0, null);
			assertNull(reply.error);
			assertFalse(reply.reader().next());
		}
	}
}
