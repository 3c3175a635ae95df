/*
 * The agent's audit journals. The replication journal records each exchange package made; a
 * journal whose setting is off records nothing.
 */
package inform.agent.mtd;

import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.connect.Connector;
import inform.agent.scripts.SSContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AuditJournal {

	public enum Journal {
		REPLICATION
	}

	/**
	 * One replication: times are DateTime values.
	 */
	public static class ReplicationParams {
		public double timeBeginOperation;
		public double timeEndOperation;
		public int opCode;
		public double userNodeId;
		public double replNodeId;
		public double replicaId;
		public String resultMessage;
		public boolean successfullyResult;
		public long replicaSize;
		public String fileName;
	}

	private final Journal journal;

	public AuditJournal(Journal journal) {
		this.journal = journal;
	}

	public boolean isEnabled() {
		return journal == Journal.REPLICATION && Ini.ReplicationJournal;
	}

	/**
	 * Writes the journal row; a failure is logged, the replication having been made.
	 */
	public void registerReplication(SSContext context, ReplicationParams p) {
		try (Connector.Metabase c = new Connector.Metabase("AuditJournal.registerReplication()");
			 PreparedStatement st = c.prepare("INSERT INTO replication_journal (time_begin, time_end, op_code, user_node_id, "
					 + "repl_node_id, replica_id, result_message, successfully, replica_size, file_name) "
					 + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", p.timeBeginOperation, p.timeEndOperation, p.opCode,
					 p.userNodeId, p.replNodeId, p.replicaId, p.resultMessage, p.successfullyResult, p.replicaSize, p.fileName)) {
			st.executeUpdate();
			c.commit();
		} catch (SQLException e) {
			Core.logger.error("Запись в журнал репликации не выполнена", e);
		}
	}
}
