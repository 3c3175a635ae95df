/*
 * A node with content: binary tagged content and, where it was saved as text, its DSL text.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.agent.db.connect.Connector;

import java.io.IOException;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BasicNode extends Node {

	public static class NodeContent {
		/** The stored DSL text, or null. */
		public final String dslContent;
		/** The binary content, or null. */
		public final byte[] content;

		public NodeContent(String dslContent, byte[] content) {
			this.dslContent = dslContent;
			this.content = content;
		}

		public byte[] getBinaryContent() {
			return content;
		}
	}

	/**
	 * The content of the given version; the metabase keeps no change history, so only version 0,
	 * the current one, exists. Without withDsl the DSL text is not read.
	 */
	public NodeContent getNodeContent(double version, boolean withDsl) throws IOException {
		if (version != 0) {
			throw new InformException("История изменений узла не хранится");
		}
		try (Connector.Metabase c = new Connector.Metabase("BasicNode.getNodeContent()");
			 PreparedStatement st = c.prepare("SELECT content, dsl_content FROM nodes WHERE id = ?", id);
			 ResultSet rs = st.executeQuery()) {
			c.markAsReadonly();
			if (!rs.next()) {
				throw new InformException("Узел не найден: " + name);
			}
			Blob blob = rs.getBlob(1);
			byte[] content = blob == null ? null : blob.getBytes(1, (int) blob.length());
			return new NodeContent(withDsl ? rs.getString(2) : null, content);
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
