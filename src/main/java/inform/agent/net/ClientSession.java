/*
 * The connection of one client: it greets the client with the protocol version and a salt, logs
 * it in, runs its requests one after another on the connection's thread and sends other items
 * (such as notifications) between them. Writes are synchronized. Closing the session drops its
 * node locks.
 */
package inform.agent.net;

import inform.adt.InformException;
import inform.adt.taggedio.AbstractTaggedReader;
import inform.adt.taggedio.StreamTaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ProductInfo;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.VersionInfo;
import inform.agent.am.Telemeter;
import inform.agent.exchange.PexExportRequest;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.request.ExportAssembly;
import inform.agent.mtd.request.GetAvailableAssemblies;
import inform.agent.mtd.request.LockNode;
import inform.agent.schemes.GetExtensions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Serves one client connection on its own thread. run registers the session in the static set,
 * sends the protocol version and a random salt, then reads tags until the socket closes or the
 * stream ends, handing each to handleTag. The user name, version and product tags must come before
 * the hash tag, because login reads them from fields. Requests run only after a successful login
 * and execute one at a time on this thread. close runs its work once, and then releases the
 * session's node locks and closes the socket.
 */
public class ClientSession extends ClientProtocol implements Runnable {
	public static final int COMMAND_GET_AVAILABLE_ASSEMBLIES = 1;
	public static final int COMMAND_EXPORT_ASSEMBLY = 2;
	public static final int COMMAND_LOCK_NODE = 3;
	public static final int COMMAND_PEX_EXPORT = 4;
	public static final int COMMAND_GET_EXTENSIONS = 5;

	/**
	 * Maps request command codes to request constructors; for example, command 3 builds a
	 * LockNode. Codes not in the map get a request that throws in execute.
	 */
	private static final Map<Integer, Function<RequestHeader, Request>> COMMANDS = Map.of(
			COMMAND_GET_AVAILABLE_ASSEMBLIES, GetAvailableAssemblies::new,
			COMMAND_EXPORT_ASSEMBLY, ExportAssembly::new,
			COMMAND_LOCK_NODE, LockNode::new,
			COMMAND_PEX_EXPORT, PexExportRequest::new,
			COMMAND_GET_EXTENSIONS, GetExtensions::new);

	/**
	 * Sessions currently running: run adds the session and close removes it. getClients and
	 * closeAll read this set from other threads, so it is a concurrent set.
	 */
	private static final Set<ClientSession> sessions = ConcurrentHashMap.newKeySet();
	private static final SecureRandom random = new SecureRandom();

	private final Socket socket;
	private final TaggedWriter out;
	/**
	 * Sixteen random bytes per connection, sent in the greeting and hashed with the stored
	 * password hash. This makes the expected login hash different for each connection.
	 */
	private final byte[] salt = new byte[16];
	/**
	 * Null until login succeeds. It is volatile because other threads read it in getClients and
	 * gatherTelemetry.
	 */
	private volatile Client client;
	private ClientType clientType = ClientType.Default;
	private VersionInfo version = new VersionInfo();
	private ProductInfo product = new ProductInfo();
	private String userName;

	public ClientSession(Socket socket) throws IOException {
		this.socket = socket;
		this.out = new TaggedWriter(new BufferedOutputStream(socket.getOutputStream()));
		random.nextBytes(salt);
	}

	/**
	 * The clients of every logged-in session.
	 */
	public static Collection<Client> getClients() {
		// Sessions that have not logged in yet have no client and are left out.
		return sessions.stream().map(s -> s.client).filter(c -> c != null).collect(Collectors.toList());
	}

	public static void closeAll() {
		for (ClientSession session : sessions) {
			// A null user makes close skip its "session closed" log line.
			session.close(null);
		}
	}

	public InetSocketAddress socketAddress() {
		return (InetSocketAddress) socket.getRemoteSocketAddress();
	}

	@Override
	public boolean isLive() {
		return !socket.isClosed();
	}

	public interface Sender {
		void write(TaggedWriter out) throws IOException;
	}

	/**
	 * Writes items to the client as one unit, between those of other threads.
	 */
	public synchronized void send(Sender sender) throws IOException {
		sender.write(out);
		out.flush();
	}

	@Override
	public void run() {
		sessions.add(this);
		try {
			send(w -> {
				w.putInt32(tagProtoVersion, CLIENT_AGENT_PROTOCOL_VERSION);
				w.putRaw(tagSalt, salt);
			});
			StreamTaggedReader in = new StreamTaggedReader(socket.getInputStream());
			// The loop ends when close shuts the socket, whether from tagCloseConnection, a failed
			// login or another thread, or when the input ends.
			while (isLive() && in.next()) {
				handleTag(in);
			}
		} catch (Exception e) {
			// Reading from a socket that close has already shut throws, so only failures on a live
			// socket are logged.
			if (isLive()) {
				Core.logger.warn("Соединение {} прервано: {}", socket.getRemoteSocketAddress(), e.toString());
			}
		} finally {
			// Calling close again here does nothing if the session was already closed, because the
			// set removal fails.
			close(userName);
		}
	}

	@Override
	public void handleTag(AbstractTaggedReader tagReader) throws Exception {
		switch (tagReader.getCurrentTag()) {
			case tagProtoVersion:
				tagReader.getInt();
				break;
			case tagClientType:
				clientType = ClientType.getType(tagReader.getInt());
				break;
			case tagVersionInfo:
				version = VersionInfo.parse(tagReader.getString());
				break;
			case tagProductInfo:
				product = ProductInfo.parse(tagReader.getStreamReader());
				break;
			case tagUserName:
				userName = tagReader.getString();
				break;
			case tagHash:
				login(tagReader.getRaw());
				break;
			case tagRequestHeader:
				// A request before login gets an error reply, but the connection stays open.
				if (client == null) {
					send(w -> w.putString(tagError, "Сессия не авторизована"));
					break;
				}
				// The request runs on this thread, so the next tag is not read until it finishes.
				runRequest(RequestHeader.parse(client, tagReader.getRaw()));
				break;
			case tagCloseConnection:
				close(userName);
				break;
		}
	}

	private void login(byte[] hash) throws Exception {
		// A missing user name or an unknown account fails just like a wrong hash. The failure
		// sends one message and closes the connection.
		AccountNode account = userName == null ? null : AccountNode.find(userName);
		// MessageDigest.isEqual compares every byte, so its time does not depend on where the
		// hashes differ.
		if (account == null || !MessageDigest.isEqual(expectedHash(salt, account.getPasswordHash()), hash)) {
			Core.logger.info("Отказ во входе пользователю {} с {}", userName, socket.getRemoteSocketAddress());
			send(w -> w.putString(tagLoginFailed, "Неверное имя пользователя или пароль"));
			close(userName);
			return;
		}
		Security security = new Security(account.getId(), account.getRole(), account.getUserInterface());
		// The version and product stored are whatever earlier tags set, or the defaults if none
		// came.
		Client logged = new Client(this, Core.generateId(), userName, security, version, product);
		client = logged;
		send(w -> {
			w.putEmpty(tagLoginOK);
			w.putDouble(tagSessionId, logged.getSessionId());
			w.putDouble(tagUserNodeID, account.getId());
		});
		Core.logger.info("Вход пользователя {} (клиент {} {})", userName, product.folder(), version);
	}

	/**
	 * SHA-256 of the salt followed by the UTF-8 bytes of the stored password hash.
	 */
	public static byte[] expectedHash(byte[] salt, String passwordHash) throws NoSuchAlgorithmException {
		// The client must compute the same value: SHA-256 over the 16 salt bytes followed by the
		// UTF-8 bytes of the stored password hash.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(salt);
		return digest.digest(passwordHash.getBytes(StandardCharsets.UTF_8));
	}

	private static void runRequest(RequestHeader rq) {
		Function<RequestHeader, Request> factory = COMMANDS.get(rq.command);
		Request request = factory != null ? factory.apply(rq) : new Request(rq, RequestDuration.SHORT) {
			@Override
			public void execute() {
				throw new InformException("Неизвестная команда: " + rq.command);
			}
		};
		request.run();
	}

	@Override
	public void close(String user) {
		// remove fails if the session was already closed or never started, so the lock release,
		// socket close and log happen at most once.
		if (!sessions.remove(this)) {
			return;
		}
		if (client != null) {
			// Node locks are keyed by the session id made at login, so only logged-in sessions
			// have locks to drop.
			LockEngine.unlockSession(client.getSessionId());
		}
		try {
			socket.close();
		} catch (IOException e) {
			Core.logger.warn("Закрытие соединения: {}", e.getMessage());
		}
		if (user != null) {
			Core.logger.info("Сессия пользователя {} закрыта", user);
		}
	}

	@Override
	public void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
		gatherer.add("address", socket.getRemoteSocketAddress());
		gatherer.add("clientType", clientType.title);
		if (client != null) {
			gatherer.add("user", client.getUserName());
			gatherer.add("version", client.getVersion());
		}
	}
}
