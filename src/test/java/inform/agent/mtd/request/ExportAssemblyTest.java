package inform.agent.mtd.request;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentTestSupport;
import inform.agent.net.ClientSession;
import inform.stubs.AgentClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExportAssemblyTest extends AgentTestSupport {

	/** tag and text of each item of each chunk, chunk by chunk */
	private static List<List<String>> export(double nodeId) throws Exception {
		try (AgentClient client = login("admin", "admin")) {
			AgentClient.Reply reply = client.request(ClientSession.COMMAND_EXPORT_ASSEMBLY, nodeId, null);
			assertNull(reply.error);
			List<List<String>> chunks = new ArrayList<>();
			for (byte[] chunk : reply.chunks) {
				List<String> items = new ArrayList<>();
				TaggedReader r = new TaggedReader(chunk);
				while (r.next()) {
					items.add(r.getCurrentTag() + "=" + (r.getCurrentTag() == 5 ? String.valueOf(r.getInt())
							: new String(r.getRaw(), StandardCharsets.UTF_8)));
				}
				chunks.add(items);
			}
			return chunks;
		}
	}

	private static byte[] tableContent() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		w.putEmpty(20);
		w.putDouble(151, 200);
		w.putString(21, "photo");
		w.flush();
		return os.toByteArray();
	}

	@Test
	void sendsOrderThenAttributesContentAndSharedAttributesByTypeAndClass() throws Exception {
		node(100, 1, 0, "Папка");
		sql("UPDATE nodes SET order_no = 7 WHERE id = 100");
		sql("INSERT INTO node_attributes (node_id, name, \"VALUE\", shared) VALUES (100, 'color', 'red', FALSE)");
		sql("INSERT INTO node_attributes (node_id, name, \"VALUE\", shared) VALUES (100, 'owner', 'x', TRUE)");
		// a folder: its order number travels with the first chunk, shared attributes are not sent
		assertEquals(List.of(List.of("5=7", "1=color = \"red\"\n")), export(100));

		// a table without DSL text: its binary content converted to DSL, then the shared attributes
		node(101, 1, 12, "Таблица");
		sql("UPDATE nodes SET content = ? WHERE id = 101", tableContent());
		sql("INSERT INTO node_attributes (node_id, name, \"VALUE\", shared) VALUES (101, 'sh', 'v', TRUE)");
		assertEquals(List.of(List.of("5=0", "2=20:\n151: 200\n21: \"photo\"\n"), List.of("4=sh = \"v\"\n")), export(101));

		// with unshared attributes and stored DSL text, the text is sent as it is
		sql("INSERT INTO node_attributes (node_id, name, \"VALUE\", shared) VALUES (101, 'a', 'b', FALSE)");
		sql("UPDATE nodes SET dsl_content = 'table {}' WHERE id = 101");
		assertEquals(List.of(List.of("5=0", "1=a = \"b\"\n"), List.of("2=table {}"), List.of("4=sh = \"v\"\n")), export(101));

		// a type without DSL presentation sends its binary content; without content an empty chunk
		node(102, 1, 40, "Отчет");
		sql("UPDATE nodes SET content = ? WHERE id = 102", new byte[] { 1, 2, 3 });
		assertEquals(List.of(List.of("5=0", "3=\u0001\u0002\u0003"), List.of("4=")), export(102));
		node(103, 1, 40, "Пустой");
		assertEquals(List.of(List.of("5=0"), List.of("4=")), export(103));

		// an account has neither DSL nor content: only its shared attributes follow the order number
		assertEquals(List.of(List.of("5=0", "4=")), export(3));
	}
}
