/*
 * The nodes a node depends on (node_dependencies), such as the database of a table.
 */
package inform.agent.mtd.request;

import inform.adt.collections.DoubleSet;
import inform.agent.db.connect.Connector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NodeDependeceEngine {

	/**
	 * Adds the ids of the nodes the node depends on to the set.
	 */
	public static void getNodeDependencies(double nodeId, DoubleSet result) throws SQLException {
		try (Connector.Metabase c = new Connector.Metabase("NodeDependeceEngine.getNodeDependencies()");
			 PreparedStatement st = c.prepare("SELECT depends_on FROM node_dependencies WHERE node_id = ? ORDER BY depends_on", nodeId);
			 ResultSet rs = st.executeQuery()) {
			c.markAsReadonly();
			while (rs.next()) {
				result.add(rs.getDouble(1));
			}
		}
	}
}
