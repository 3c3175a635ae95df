/*
 * Reads metadata nodes from the metabase; a database error is an InformException.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MtdEngine {

	/**
	 * The node, deleted or not; null for an unknown id.
	 */
	public static Node getNode(double id) {
		try (Connector.Metabase c = new Connector.Metabase("MtdEngine.getNode()");
			 PreparedStatement st = c.prepare("SELECT * FROM nodes WHERE id = ?", id);
			 ResultSet rs = st.executeQuery()) {
			c.markAsReadonly();
			return rs.next() ? Node.create(rs) : null;
		} catch (SQLException e) {
			throw InformException.wrap(e);
		}
	}

	/**
	 * The node; an unknown or deleted one is an error.
	 */
	public static Node getValidNode(double id) {
		Node node = getNode(id);
		if (node == null || node.isDeleted()) {
			throw new InformException("Узел не найден: " + NumberConverter.doubleToString(id));
		}
		return node;
	}

	/**
	 * getValidNode for a request or script that runs in the context.
	 */
	public static Node getValidNodeSync(SSContext context, double id) {
		return getValidNode(id);
	}

	/**
	 * The stored DSL text of the node, or null.
	 */
	public static String getNodeDslContent(double id) {
		try (Connector.Metabase c = new Connector.Metabase("MtdEngine.getNodeDslContent()");
			 PreparedStatement st = c.prepare("SELECT dsl_content FROM nodes WHERE id = ?", id);
			 ResultSet rs = st.executeQuery()) {
			c.markAsReadonly();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw InformException.wrap(e);
		}
	}

	/**
	 * The name of the account node, or "?" when there is none.
	 */
	public static String tryGetUserName(double userId) {
		try {
			Node node = getNode(userId);
			return node == null ? "?" : node.getName();
		} catch (InformException e) {
			return "?";
		}
	}
}
