/*
 * Node locks held by client sessions. A session's locks are dropped when it closes.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;

import java.util.HashMap;
import java.util.Map;

public class LockEngine {

	/**
	 * Who holds the lock of a node.
	 */
	public static class Locker {
		private final double nodeId;
		private final double lockId;
		private final double sessionId;
		private final double userId;
		private final String userName;

		Locker(double nodeId, double lockId, Client client) {
			this.nodeId = nodeId;
			this.lockId = lockId;
			this.sessionId = client.getSessionId();
			this.userId = client.getUserId();
			this.userName = client.getUserName();
		}

		public double getNodeId() {
			return nodeId;
		}

		public double getLockId() {
			return lockId;
		}

		public double getSessionId() {
			return sessionId;
		}

		public double getUserId() {
			return userId;
		}

		public String getUserName() {
			return userName;
		}

		/**
		 * Refuses the node as locked by this holder.
		 */
		public void throwNode(Node node) {
			throw new InformException(String.format("Узел \"%s\" [%s] заблокирован пользователем %s", node.getName(),
					NumberConverter.doubleToString(nodeId), userName));
		}
	}

	private static final Map<Double, Locker> locks = new HashMap<>();

	/**
	 * Locks the node for the client's session; null when it is locked (or already was) by that
	 * session, the holder when another session holds it.
	 */
	public static synchronized Locker lockNode(double nodeId, double lockId, Client client) {
		Locker holder = locks.get(nodeId);
		if (holder != null && holder.sessionId != client.getSessionId()) {
			return holder;
		}
		locks.put(nodeId, new Locker(nodeId, lockId, client));
		return null;
	}

	/**
	 * Drops every lock of the session.
	 */
	public static synchronized void unlockSession(double sessionId) {
		locks.values().removeIf(l -> l.sessionId == sessionId);
	}
}
