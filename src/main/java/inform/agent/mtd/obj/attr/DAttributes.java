/*
 * A node's attributes as the DSL presents them: one line name = "value" each. Shared attributes are
 * those an assembly shares with the nodes that use it.
 */
package inform.agent.mtd.obj.attr;

import inform.agent.db.connect.Connector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DAttributes {
	private record Attribute(String name, String value, boolean shared) {
	}

	private final List<Attribute> attributes = new ArrayList<>();

	public static DAttributes load(double nodeId) throws SQLException {
		DAttributes result = new DAttributes();
		try (Connector.Metabase c = new Connector.Metabase("DAttributes.load()");
			 PreparedStatement st = c.prepare("SELECT name, \"VALUE\", shared FROM node_attributes WHERE node_id = ? ORDER BY name", nodeId);
			 ResultSet rs = st.executeQuery()) {
			c.markAsReadonly();
			while (rs.next()) {
				result.attributes.add(new Attribute(rs.getString(1), rs.getString(2), rs.getBoolean(3)));
			}
		}
		return result;
	}

	public boolean containsUnsharedAttr() {
		return attributes.stream().anyMatch(a -> !a.shared);
	}

	/**
	 * Writes the unshared attributes, or with shared the shared ones, one a line, indented by
	 * indent levels of tabSize spaces (a tab each where tabSize is 0).
	 */
	public void storeTextContent(int indent, StringBuilder text, int tabSize, boolean shared) {
		String pad = (tabSize == 0 ? "\t" : " ".repeat(tabSize)).repeat(indent);
		for (Attribute a : attributes) {
			if (a.shared == shared) {
				text.append(pad).append(a.name).append(" = ").append(quote(a.value)).append('\n');
			}
		}
	}

	public void storeSharedAttributes(StringBuilder text) {
		storeTextContent(0, text, 0, true);
	}

	public static String quote(String value) {
		if (value == null) {
			return "null";
		}
		return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
	}
}
