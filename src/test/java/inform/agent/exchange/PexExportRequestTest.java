/*
 * Drives the PEX export command over a live agent session and checks what comes back. The setup
 * method builds one node tree in the metabase and an in-memory H2 database that the table node
 * reads its rows from. request packs export settings and root ids into a tagged body, and export
 * turns the reply chunks back into an ordered map of entry name to bytes. Each test then checks
 * entry names, the inflated data block, readme text, package info, journal rows or refusal
 * messages. Nodes and rows a test adds stay in place unless that test removes them.
 */
package inform.agent.exchange;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.AgentTestSupport;
import inform.agent.net.ClientSession;
import inform.stubs.AgentClient;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PexExportRequestTest extends AgentTestSupport {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive for as long as the JVM runs, so the
	 * agent can open the same URL, which is stored in node 510's content, and read the rows.
	 */
	static final String DATA_URL = "jdbc:h2:mem:pexdata;DB_CLOSE_DELAY=-1";
	static Connection data;

	/**
	 * Folder 500 holds folder 501, table 502 (rows in database node 510, outside the folder), a
	 * link 503 to the table and a search 504 whose node 505 names the table as its root.
	 */
	@BeforeAll
	static void nodes() throws Exception {
		data = DriverManager.getConnection(DATA_URL);
		try (Statement st = data.createStatement()) {
			// Four columns of different SQL types give one column item each in the data block; the
			// second row leaves three of them NULL.
			st.execute("CREATE TABLE people (id INT, name VARCHAR(50), born TIMESTAMP, photo VARCHAR(100))");
			st.execute("INSERT INTO people VALUES (1, 'Анна', TIMESTAMP '2000-01-02 03:04:05', 'a.png'), (2, NULL, NULL, NULL)");
		}
		node(500, 1, 0, "Export");
		node(501, 500, 0, "Sub");
		node(502, 500, 12, "people");
		// Table content: item 151 holds database node 510, and the string item 21 holds the column
		// name photo.
		sql("UPDATE nodes SET content = ?, order_no = 1 WHERE id = 502", tagged(w -> {
			w.putEmpty(20);
			w.putDouble(151, 510);
			w.putString(21, "photo");
		}));
		node(503, 500, 2, "Link");
		// Link 503 points at table 502 through ref_node_id, the same column that ties search 504
		// to its definition 505 below.
		sql("UPDATE nodes SET ref_node_id = 502 WHERE id = 503");
		node(504, 500, 19, "Search");
		// The search definition sits under node 1, outside the exported folder, so no Export\
		// entry is made for it.
		node(505, 1, 19, "SearchDef");
		sql("UPDATE nodes SET ref_node_id = 505 WHERE id = 504");
		sql("UPDATE nodes SET content = ? WHERE id = 505", tagged(w -> {
			w.putEmpty(1);
			w.putDouble(151, 502);
		}));
		// The database node also sits under node 1, so it is not part of the folder's subtree.
		node(510, 1, 10, "DataDb");
		sql("UPDATE nodes SET content = ? WHERE id = 510", tagged(w -> w.putString(1, DATA_URL)));
		// This dependency row is what makes the readme list node 510; the tracked-links test adds
		// the reverse row to form a cycle.
		sql("INSERT INTO node_dependencies (node_id, depends_on) VALUES (502, 510)");
		// A deleted child yields no entry but appears in the readme as a node removal.
		node(506, 500, 0, "Gone");
		sql("UPDATE nodes SET deleted = TRUE WHERE id = 506");
	}

	/**
	 * Builds the request body: settings, if given, as raw item 1, and the root ids as raw item 2,
	 * each an 8-byte little-endian double, so ids 500 and 600 make 16 bytes with 600 starting at
	 * offset 8.
	 */
	static byte[] request(byte[] settings, double... ids) throws Exception {
		byte[] packed = new byte[ids.length * 8];
		for (int i = 0; i < ids.length; i++) {
			LittleEndian.setDouble(ids[i], packed, i * 8);
		}
		return tagged(w -> {
			// A null settings array leaves item 1 out entirely rather than sending an empty item.
			if (settings != null) {
				w.putRaw(1, settings);
			}
			w.putRaw(2, packed);
		});
	}

	/** entry name to content, inflated where compressed; the replica id under "#replica" */
	static Map<String, byte[]> export(AgentClient client, byte[] content) throws Exception {
		// Sends with node id 0; a non-null reply error becomes an IllegalStateException carrying
		// the server's message, which the refusal test compares word for word.
		AgentClient.Reply reply = client.request(ClientSession.COMMAND_PEX_EXPORT, 0, content);
		if (reply.error != null) {
			throw new IllegalStateException(reply.error);
		}
		// A LinkedHashMap keeps entries in reply order, which the first test checks against the
		// whole key list; a repeated name would replace the bytes but keep its first position.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		for (byte[] chunk : reply.chunks) {
			TaggedReader r = new TaggedReader(chunk);
			String name = null;
			byte[] bytes = null;
			// Each chunk describes one entry; items are read in order and later items act on what
			// earlier ones set.
			while (r.next()) {
				switch (r.getCurrentTag()) {
					case 1: name = r.getString(); break;
					case 2: bytes = r.getRaw(); break;
					// Item 3 inflates the bytes already taken from item 2, so it relies on
					// following item 2 within the chunk.
					case 3: bytes = new InflaterInputStream(new ByteArrayInputStream(bytes)).readAllBytes(); break;
					// The replica id is kept as the text of its double, for example 1000.0, so the
					// first test can parse it back.
					case 4: entries.put("#replica", String.valueOf(r.getDouble()).getBytes()); break;
				}
			}
			// A chunk with no name item, such as one carrying only the replica id, adds no named
			// entry.
			if (name != null) {
				entries.put(name, bytes);
			}
		}
		return entries;
	}

	/**
	 * Exports folder 500 with no settings and checks the exact entry order: folder list, each
	 * node's .cnt under a backslash-separated path, the table's data block, package info, readme
	 * and the replica id.
	 */
	@Test
	void exportsAFolderWithItsNodesTableDataReadmeAndPackageInfo() throws Exception {
		try (AgentClient client = login("admin", "admin")) {
			Map<String, byte[]> entries = export(client, request(null, 500));
			assertEquals(java.util.List.of(".TreeFolders", "Export.cnt", "Export\\Sub.cnt", "Export\\Link.cnt",
					"Export\\Search.cnt", "Export\\people.cnt", "Export\\people.dat.1", ".PexInfo", "readme.txt", "#replica"),
					java.util.List.copyOf(entries.keySet()));
			// Only a lower bound is checked, since the agent assigns the id.
			assertTrue(Double.parseDouble(new String(entries.get("#replica"))) >= 1000);

			// the data block inflates to the column items and the rows
			TaggedReader dat = new TaggedReader(entries.get("Export\\people.dat.1"));
			// Each column item is a nested stream of the column name, upper-cased as H2 stores
			// unquoted names, then an integer type code; the codes are checked as the agent sends
			// them.
			String[] columns = { "ID:2", "NAME:5", "BORN:4", "PHOTO:7" };
			for (String column : columns) {
				assertEquals(1, dat.getNextTag());
				TaggedReader c = dat.getStreamReader();
				c.next();
				String name = c.getString();
				c.next();
				assertEquals(column, name + ":" + c.getInt());
			}
			assertEquals(2, dat.getNextTag());
			TaggedReader row = dat.getStreamReader();
			row.next();
			assertEquals(1, row.getInt());
			row.next();
			assertEquals("Анна", row.getString());
			row.next();
			// The TIMESTAMP travels as a double whose whole part counts days and whose fraction is
			// the time of day: 03:04:05 is 11045 s, and 11045 / 86400 ≈ 0.127836.
			assertEquals(36527.127835648, row.getDouble(), 1e-6);
			row.next();
			assertEquals("a.png", row.getString());
			assertEquals(2, dat.getNextTag());
			row = dat.getStreamReader();
			row.next();
			assertEquals(2, row.getInt());
			row.next();
			// In the second row the NULL name reads back as an item of type 0; the remaining NULL
			// columns are not inspected.
			assertEquals(0, row.getCurrentType());
			// The block ends after the two row items, so it holds exactly the column items and the
			// rows.
			assertFalse(dat.next());

			String readme = new String(entries.get("readme.txt"), "UTF-8");
			assertTrue(readme.contains("Сервер v 5.0.25.0\n"), readme);
			assertTrue(readme.contains("Выгрузил(а): admin\n"));
			// Deleted node 506 is reported as a removal instead of being exported.
			assertTrue(readme.contains("[506] - <Gone> удаление узла\n"), readme);
			assertTrue(readme.contains("[502] - <people>, изменен "), readme);
			// Content size and row count are reported per table; the change time between them
			// varies, hence the regex.
			assertTrue(readme.matches("(?s).*\\[502\\] - <people>, изменен [^\\n]*, контент 34 байт, данные 2 строк\\n.*"), readme);
			// Node 510 is outside the folder, so it is listed as an extra database connection node
			// rather than exported.
			assertTrue(readme.contains("Дополнительные используемые узлы подключения к БД\n[510] - <DataDb>\n"), readme);
			// The count covers Export, Sub, Link, Search and people, and leaves out the deleted
			// node and node 510.
			assertTrue(readme.endsWith("Выгружено 5 узлов\n"), readme);

			// the table's content entry carries its attributes and content, the package info its data blocks
			TaggedReader cnt = new TaggedReader(entries.get("Export\\people.cnt"));
			assertEquals(2, cnt.getNextTag());
			TaggedReader info = new TaggedReader(entries.get(".PexInfo"));
			boolean dataCount = false;
			while (info.next()) {
				// Item 21 of the package info holds the data block count, 1 here for people.dat.1.
				if (info.getCurrentTag() == 21) {
					assertEquals(1, info.getInt());
					dataCount = true;
				}
			}
			assertTrue(dataCount);
		}
	}

	/**
	 * Packs ints as 4-byte little-endian values, the form the type filter takes; packedInts(12)
	 * gives 4 bytes.
	 */
	static byte[] packedInts(int... values) {
		byte[] packed = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++) {
			LittleEndian.setInteger(values[i], packed, i * 4);
		}
		return packed;
	}

	static java.util.Set<String> names(Map<String, byte[]> entries) {
		return entries.keySet();
	}

	/**
	 * Two roots in one request: each is exported with its subtree under its own name prefix. Nodes
	 * 600 and 601 are created here and not removed.
	 */
	@Test
	void exportsEveryRootWithItsSubtree() throws Exception {
		node(600, 1, 0, "Second");
		node(601, 600, 0, "Inner");
		try (AgentClient client = login("admin", "admin")) {
			Map<String, byte[]> entries = export(client, request(null, 500, 600));
			assertTrue(names(entries).containsAll(java.util.List.of("Export\\Sub.cnt", "Second.cnt", "Second\\Inner.cnt")), names(entries).toString());
			TaggedReader folders = new TaggedReader(entries.get(".TreeFolders"));
			// .TreeFolders starts with item 150 followed by items 5 and 6; only their order and
			// the double read by getDouble(151) are checked.
			assertEquals(150, folders.getNextTag());
			assertEquals(5, folders.getNextTag());
			assertEquals(0.0, folders.getDouble(151));
			assertEquals(6, folders.getNextTag());
		}
	}

	/**
	 * The filters travel inside the settings item: item 10 lists node types, item 16 user ids, and
	 * item 11 a change-time bound.
	 */
	@Test
	void typeUserAndChangeTimeFiltersChooseTheNodes() throws Exception {
		try (AgentClient client = login("admin", "admin")) {
			// only tables: the folders are passed through, the database is left out
			byte[] types = tagged(w -> {
				// Type 12 is the table type used in the setup; the entries then come without the
				// Export\ prefix and without database node 510.
				w.putRaw(10, packedInts(12));
				w.putBool(13, true);
			});
			// A set comparison, so the entry order is not checked here.
			assertEquals(java.util.Set.of(".TreeFolders", "people.cnt", "people.dat.1", ".PexInfo", "readme.txt", "#replica"),
					names(export(client, request(types, 500))));

			// the user filter applies to the roots
			sql("UPDATE nodes SET mod_user = 3 WHERE id = 501");
			// Eight zero bytes form a user list without user 3, so root 501, now last changed by
			// user 3, is dropped.
			byte[] users = tagged(w -> w.putRaw(16, new byte[8]));
			assertFalse(names(export(client, request(users, 501, 600))).contains("Sub.cnt"));
			byte[] admin = new byte[8];
			// The user id goes in as an 8-byte little-endian double, 3.0, matching the mod_user
			// just set.
			LittleEndian.setDouble(3, admin, 0);
			assertTrue(names(export(client, request(tagged(w -> w.putRaw(16, admin)), 501))).contains("Sub.cnt"));

			// changed since yesterday: only the node modified now
			sql("UPDATE nodes SET modified = ? WHERE id = 503", System.currentTimeMillis());
			// The bound is 86,400,000 ms, one day, before now, converted from Unix milliseconds to
			// the agent's DateTime double.
			double since = inform.adt.DateTime.fromUnixTime(System.currentTimeMillis() - 86_400_000L);
			byte[] changed = tagged(w -> {
				w.putDouble(11, since);
				w.putInt32(12, 1);
			});
			Map<String, byte[]> entries = export(client, request(changed, 500));
			// Only the link passes, again without a folder prefix; the folder and table fall
			// outside the bound.
			assertTrue(names(entries).contains("Link.cnt"));
			assertFalse(names(entries).contains("Export.cnt"));
			assertFalse(names(entries).contains("people.cnt"));
		}
	}

	/**
	 * Adds the reverse dependency 510 → 502 so table and database depend on each other; with
	 * tracked links in item 14, node 510 is exported once, the table is not exported twice, and
	 * the readme has no extra database list. The finally block removes the added row so later
	 * tests see the one-way dependency again.
	 */
	@Test
	void trackedLinksExportDependenciesOnceEvenWhenTheyDependOnEachOther() throws Exception {
		sql("INSERT INTO node_dependencies (node_id, depends_on) VALUES (510, 502)");
		try (AgentClient client = login("admin", "admin")) {
			byte[] track = tagged(w -> w.putBool(14, true));
			Map<String, byte[]> entries = export(client, request(track, 500));
			assertTrue(names(entries).contains("DataDb.cnt"));
			assertEquals(1, names(entries).stream().filter(n -> n.endsWith("people.cnt")).count());
			String readme = new String(entries.get("readme.txt"), "UTF-8");
			assertFalse(readme.contains("Дополнительные"));
			// Six nodes: the five of the folder plus DataDb.
			assertTrue(readme.endsWith("Выгружено 6 узлов\n"), readme);
		} finally {
			sql("DELETE FROM node_dependencies WHERE node_id = 510");
		}
	}

	/**
	 * Item 15 without item 14: the database node is still not exported but is listed in the
	 * readme.
	 */
	@Test
	void searchDataWithoutTrackedLinksStillListsTheReferencedDatabases() throws Exception {
		try (AgentClient client = login("admin", "admin")) {
			Map<String, byte[]> entries = export(client, request(tagged(w -> w.putBool(15, true)), 500));
			assertFalse(names(entries).contains("DataDb.cnt"));
			String readme = new String(entries.get("readme.txt"), "UTF-8");
			assertTrue(readme.contains("Дополнительные используемые узлы подключения к БД\n[510] - <DataDb>\n"), readme);
		}
	}

	/**
	 * Three requests are refused with reply errors: petr for every export, ivan for a root he may
	 * not access, and any user for an id with no node. ivan can still export folder 500.
	 */
	@Test
	void usersWithoutThePexRightOrWithoutAccessAreRefused() throws Exception {
		account(700, "petr", "p", "USER", false);
		account(701, "ivan", "i", "USER", true);
		node(702, 1, 0, "Closed");
		// A mask of 0 for ivan on 702 and on 501 takes away his access to both nodes.
		sql("INSERT INTO node_access (node_id, user_id, mask) VALUES (702, 701, 0)");
		sql("INSERT INTO node_access (node_id, user_id, mask) VALUES (501, 701, 0)");
		try (AgentClient petr = login("petr", "p"); AgentClient ivan = login("ivan", "i")) {
			IllegalStateException e = assertThrows(IllegalStateException.class, () -> export(petr, request(null, 500)));
			assertEquals("Пользователю petr [700] запрещено выгружать в пекс", e.getMessage());
			e = assertThrows(IllegalStateException.class, () -> export(ivan, request(null, 702)));
			assertEquals("Нет доступа к экспортируемому узлу: 702", e.getMessage());
			e = assertThrows(IllegalStateException.class, () -> export(ivan, request(null, 999)));
			assertEquals("Не найден экспортируемый узел: 999", e.getMessage());
			// a child without access is left out
			Map<String, byte[]> entries = export(ivan, request(null, 500));
			// Sub is node 501, whose mask 0 for ivan keeps it out while the table still comes
			// through.
			assertTrue(names(entries).contains("Export\\people.cnt"));
			assertFalse(names(entries).contains("Export\\Sub.cnt"));
		}
	}

	/**
	 * Drives the export objects directly instead of through the command, writing a zip under the
	 * agent's files directory.
	 */
	@Test
	void createPexFileWritesAZipAndAJournalRowUnlessReadOnly() throws Exception {
		try (AgentClient client = login("admin", "admin")) {
			// Finds the agent-side client for this session by matching session ids; its security
			// is what the node tree is built against.
			inform.agent.net.Client agentClient = ClientSession.getClients().stream()
					.filter(c -> c.getSessionId() == client.sessionId).findFirst().get();
			ExchangeSettings settings = new ExchangeSettings();
			settings.exportProcessChildNodes = true;
			settings.exportData = ExchangeSettings.DataExportType.etAll;
			settings.fileComment = "пакет";
			ExportNodesTree tree = new ExportNodesTree(settings, agentClient.security());
			// The tree is filled with the roots before the process is created from it.
			tree.findNodesForExport(new double[] { 500 });
			PexExportProcess process = new PexExportProcess(agentClient, new inform.agent.scripts.SSContext(agentClient), settings, tree, false);
			process.createPexFile("out.pex");

			java.util.List<String> names = new java.util.ArrayList<>();
			// The file is written to files/out.pex under the test directory.
			try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(dir.resolve("files/out.pex").toFile())) {
				zip.stream().forEach(e -> names.add(e.getName()));
				// The settings' fileComment shows up in the readme on a line of its own.
				assertTrue(new String(zip.getInputStream(zip.getEntry("readme.txt")).readAllBytes(), "UTF-8").contains("\nпакет\n"));
			}
			assertTrue(names.containsAll(java.util.List.of(".TreeFolders", "Export.cnt", "Export\\people.dat.1", ".PexInfo", "readme.txt")));
			// Writing the file added exactly one journal row with op_code 4 naming it.
			assertEquals(java.util.List.of("out.pex"), journalFiles());

			// ReadonlyMode is a static shared by the whole agent, so the finally block restores it
			// even if the assertion fails.
			inform.agent.Ini.ReadonlyMode = true;
			try {
				assertTrue(process.createPexContent().length > 0);
			} finally {
				inform.agent.Ini.ReadonlyMode = false;
			}
			// In read-only mode the content is still built, but no further journal row is added.
			assertEquals(java.util.List.of("out.pex"), journalFiles());
		}
	}

	/**
	 * Lists the file_name of each replication_journal row with op_code 4, in the order the query
	 * returns them.
	 */
	static java.util.List<String> journalFiles() throws Exception {
		java.util.List<String> files = new java.util.ArrayList<>();
		try (inform.agent.db.connect.Connector.Metabase c = new inform.agent.db.connect.Connector.Metabase();
			 java.sql.PreparedStatement st = c.prepare("SELECT file_name FROM replication_journal WHERE op_code = 4");
			 java.sql.ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				files.add(rs.getString(1));
			}
		}
		return files;
	}
}
