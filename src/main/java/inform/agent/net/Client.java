/*
 * A logged-in client: its account, session, version and product.
 */
package inform.agent.net;

import inform.agent.ProductInfo;
import inform.agent.VersionInfo;

/**
 * Holds what a successful login in ClientSession fixed for one connection: its session, a session
 * id, the user name, the account's rights, and the client's version and product. The constructor
 * is package-private, so instances come from this package. The user id is read through the rights,
 * and liveness through the session.
 */
public class Client {
	private final ClientSession session;
	private final double sessionId;
	private final String userName;
	private final Security security;
	private final VersionInfo version;
	private final ProductInfo product;

	Client(ClientSession session, double sessionId, String userName, Security security, VersionInfo version,
		   ProductInfo product) {
		this.session = session;
		this.sessionId = sessionId;
		this.userName = userName;
		this.security = security;
		this.version = version;
		this.product = product;
	}

	public ClientSession getSession() {
		return session;
	}

	public double getSessionId() {
		return sessionId;
	}

	public double getUserId() {
		return security.userId();
	}

	public String getUserName() {
		return userName;
	}

	public Security security() {
		return security;
	}

	public VersionInfo getVersion() {
		return version;
	}

	public ProductInfo getProduct() {
		return product;
	}

	/**
	 * True until the session's socket is closed.
	 */
	public boolean isLive() {
		return session.isLive();
	}
}
