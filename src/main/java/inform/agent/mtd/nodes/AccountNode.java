/*
 * A user account (type 3): the node's name is the login, the accounts row holds the password hash
 * (hex SHA-256 of the password), the role and the interface permissions.
 */
package inform.agent.mtd.nodes;

import inform.agent.db.connect.Connector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AccountNode extends Node {

	/**
	 * What the account may do through the client's interface.
	 */
	public static class UserInterface {
		public boolean canWritePex;
	}

	private String passwordHash;
	private UserRole role;
	private final UserInterface userInterface = new UserInterface();

	/**
	 * The account of that login, or null when there is none.
	 */
	public static AccountNode find(String userName) throws SQLException {
		try (Connector.Metabase c = new Connector.Metabase("AccountNode.find()");
			 PreparedStatement st = c.prepare("SELECT n.*, a.password_hash, a.role, a.can_write_pex FROM nodes n "
					 + "JOIN accounts a ON a.node_id = n.id WHERE n.type = 3 AND n.deleted = FALSE AND n.name = ?", userName);
			 ResultSet rs = st.executeQuery()) {
			c.markAsReadonly();
			if (!rs.next()) {
				return null;
			}
			AccountNode account = (AccountNode) Node.create(rs);
			account.passwordHash = rs.getString("password_hash");
			account.role = UserRole.valueOf(rs.getString("role"));
			account.userInterface.canWritePex = rs.getBoolean("can_write_pex");
			return account;
		}
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public UserRole getRole() {
		return role;
	}

	public UserInterface getUserInterface() {
		return userInterface;
	}
}
