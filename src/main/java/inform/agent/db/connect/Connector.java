/*
 * Connections to the agent's databases. Metabase wraps one JDBC connection of the metabase, taken
 * from a pool opened by Connector.open; auto-commit is off, and close rolls back what was not
 * committed.
 */
package inform.agent.db.connect;

import inform.agent.Core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbcx.JdbcConnectionPool;

public class Connector {
	private static JdbcConnectionPool pool;

	/**
	 * Opens the metabase at the URL, creating its schema and seed rows on first use.
	 */
	public static synchronized void open(String url) throws SQLException {
		close();
		pool = JdbcConnectionPool.create(url, "sa", "");
		try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
			boolean exists;
			try (ResultSet rs = c.getMetaData().getTables(null, null, "NODES", null)) {
				exists = rs.next();
			}
			if (!exists) {
				Core.logger.info("Создание схемы метабазы");
				st.execute("RUNSCRIPT FROM 'classpath:/inform/agent/db/metabase.sql'");
			}
		}
	}

	public static synchronized void close() {
		if (pool != null) {
			pool.dispose();
			pool = null;
		}
	}

	static synchronized Connection connect() throws SQLException {
		if (pool == null) {
			throw new SQLException("Метабаза не открыта");
		}
		return pool.getConnection();
	}

	public static class Metabase implements AutoCloseable {
		private final Connection connection;
		private final String purpose;

		public Metabase() throws SQLException {
			this(null);
		}

		/**
		 * The purpose names the user of the connection in error messages.
		 */
		public Metabase(String purpose) throws SQLException {
			this.purpose = purpose;
			connection = connect();
			connection.setAutoCommit(false);
		}

		public Connection connection() {
			return connection;
		}

		public PreparedStatement prepare(String sql, Object... params) throws SQLException {
			PreparedStatement st = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			return st;
		}

		public void markAsReadonly() throws SQLException {
			connection.setReadOnly(true);
		}

		public void commit() throws SQLException {
			connection.commit();
		}

		@Override
		public void close() throws SQLException {
			try {
				connection.rollback();
				connection.setReadOnly(false);
			} catch (SQLException e) {
				Core.logger.warn("Откат соединения" + (purpose == null ? "" : " " + purpose) + ": " + e.getMessage());
			} finally {
				connection.close();
			}
		}
	}
}
