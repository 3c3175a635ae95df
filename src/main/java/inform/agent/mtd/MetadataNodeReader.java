/*
 * Picks the valid nodes (existing and not deleted) out of a set of node ids.
 */
package inform.agent.mtd;

import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

public class MetadataNodeReader {

	public static class NodeAndType {
		public final double nodeId;
		public final int type;

		public NodeAndType(double nodeId, int type) {
			this.nodeId = nodeId;
			this.type = type;
		}
	}

	private interface Found {
		void add(double nodeId, int type);
	}

	/**
	 * The valid nodes among the ids, in the set's order; with security, only those the user may
	 * access.
	 */
	public static void getValidNodes(Security security, DoubleSet ids, Connector.Metabase connector, DoubleList result)
			throws SQLException, IOException {
		read(security, ids, connector, (id, type) -> result.add(id));
	}

	/**
	 * The valid nodes among the ids whose type is set in types.
	 */
	public static void getValidNodesFiltered(Security security, DoubleSet ids, BitSet types, Connector.Metabase connector,
											 ArrayList<NodeAndType> result) throws SQLException, IOException {
		read(security, ids, connector, (id, type) -> {
			if (types.get(type)) {
				result.add(new NodeAndType(id, type));
			}
		});
	}

	private static void read(Security security, DoubleSet ids, Connector.Metabase connector, Found found)
			throws SQLException, IOException {
		try (PreparedStatement st = connector.prepare("SELECT type FROM nodes WHERE id = ? AND deleted = FALSE")) {
			for (double id : ids.toArray()) {
				st.setDouble(1, id);
				try (ResultSet rs = st.executeQuery()) {
					if (!rs.next()) {
						continue;
					}
					int type = rs.getInt(1);
					if (security != null) {
						Node node = MtdEngine.getNode(id);
						if (AccessMask.accessDenied(Integer.MIN_VALUE, security.accessMask(node))) {
							continue;
						}
					}
					found.add(id, type);
				}
			}
		}
	}
}
