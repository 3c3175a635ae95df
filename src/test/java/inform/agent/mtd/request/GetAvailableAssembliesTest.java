/*
 * Checks that the available-assemblies command lists each .a2 archive in the assemblies directory
 * from its assembly.properties descriptor and flags whether node 14's text names it.
 */
package inform.agent.mtd.request;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.AgentTestSupport;
import inform.agent.net.ClientSession;
import inform.stubs.AgentClient;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GetAvailableAssembliesTest extends AgentTestSupport {

	/**
	 * Builds the key=value descriptor as UTF-8 so the Cyrillic titles survive.
	 */
	private static byte[] descriptor(String name, String version, String title) {
		return ("name=" + name + "\nversion=" + version + "\ntitle=" + title + "\n").getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void listsEveryAssemblyFileAndWhetherNode14ConnectsIt() throws Exception {
		zip(dir.resolve("assemblies/base.a2"), Map.of("assembly.properties", descriptor("Base", "1.2", "Основа")));
		zip(dir.resolve("assemblies/extra.a2"), Map.of("assembly.properties", descriptor("Extra", "0.9", "Дополнение")));
		// Node 14's text names base, plus a blank line and a name with no archive; only base comes
		// back as connected.
		sql("UPDATE nodes SET dsl_content = ? WHERE id = 14", "base\n\nother\n");

		try (AgentClient client = login("admin", "admin")) {
			AgentClient.Reply reply = client.request(ClientSession.COMMAND_GET_AVAILABLE_ASSEMBLIES, 0, null);
			assertNull(reply.error);
			TaggedReader r = reply.reader();
			String[] expected = { "Base", "1.2", "Основа", "true", "base", "Extra", "0.9", "Дополнение", "false", "extra" };
			for (int i = 0; i < expected.length; i++) {
				// Each archive yields five items tagged 1 to 5: name, version, title, a boolean
				// for connected, and the file name without .a2; i % 5 picks the tag and i % 5 == 3
				// the boolean.
				assertEquals(i % 5 + 1, r.getNextTag());
				assertEquals(expected[i], i % 5 == 3 ? String.valueOf(r.getBoolean()) : r.getString());
			}
			assertFalse(r.next());
		}
	}
}
