/*
 * The rights of a logged-in account: its role, its interface permissions and its access masks on
 * nodes.
 */
package inform.agent.net;

import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Security {
	private final double userId;
	private final UserRole role;
	private final AccountNode.UserInterface userInterface;

	public Security(double userId, UserRole role, AccountNode.UserInterface userInterface) {
		this.userId = userId;
		this.role = role;
		this.userInterface = userInterface;
	}

	public double userId() {
		return userId;
	}

	public UserRole role() {
		return role;
	}

	public AccountNode.UserInterface getUserInterface() {
		return userInterface;
	}

	/**
	 * ADMIN has every right; otherwise the mask of the user's node_access row for the node or its
	 * nearest ancestor that has one, every right where none has.
	 */
	public int accessMask(Node node) throws SQLException {
		if (role == UserRole.ADMIN) {
			return AccessMask.ALL;
		}
		try (Connector.Metabase c = new Connector.Metabase("Security.accessMask()");
			 PreparedStatement access = c.prepare("SELECT mask FROM node_access WHERE node_id = ? AND user_id = ?");
			 PreparedStatement parent = c.prepare("SELECT parent_id FROM nodes WHERE id = ?")) {
			c.markAsReadonly();
			double id = node.getId();
			while (id != 0) {
				access.setDouble(1, id);
				access.setDouble(2, userId);
				try (ResultSet rs = access.executeQuery()) {
					if (rs.next()) {
						return rs.getInt(1);
					}
				}
				parent.setDouble(1, id);
				try (ResultSet rs = parent.executeQuery()) {
					id = rs.next() ? rs.getDouble(1) : 0;
				}
			}
			return AccessMask.ALL;
		}
	}
}
