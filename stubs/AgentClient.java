/*
 * Stand-in for the desktop client, which is not part of this project: it connects to an agent,
 * logs in, sends requests and reads their replies and the notifications that arrive between them.
 * Run from the command line it sends one request and prints the reply items:
 *
 *   java -cp target/inform-agent.jar inform.stubs.AgentClient HOST PORT USER PASSWORD COMMAND NODE_ID [CONTENT_FILE]
 */
package inform.stubs;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.StreamTaggedReader;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.ClientProtocol;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class AgentClient implements Closeable {

	/**
	 * The reply to one request: its content chunks, and the error in place of the end.
	 */
	public static class Reply {
		public final List<byte[]> chunks = new ArrayList<>();
		public String error;

		/** All chunks as one tagged stream. */
		public TaggedReader reader() {
			java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
			chunks.forEach(all::writeBytes);
			return new TaggedReader(all.toByteArray());
		}
	}

	private final Socket socket;
	private final StreamTaggedReader in;
	private final TaggedWriter out;
	private byte[] salt;
	private int lastRequestId;
	public double sessionId;
	public double userNodeId;
	public String loginError;
	/** tagImMessage contents received so far. */
	public final List<byte[]> messages = new ArrayList<>();

	public String version = "5.0.0.0";
	public String productName = "phx";
	public String platform = "win";
	public String architecture = "x64";
	public String channel;

	public AgentClient(String host, int port) throws IOException {
		socket = new Socket(host, port);
		socket.setSoTimeout(30_000);
		in = new StreamTaggedReader(socket.getInputStream());
		out = new TaggedWriter(new BufferedOutputStream(socket.getOutputStream()));
		while (salt == null && in.next()) {
			if (in.getCurrentTag() == ClientProtocol.tagSalt) {
				salt = in.getRaw();
			}
		}
	}

	/**
	 * Logs in with the account's password; false, with loginError set, when the agent refuses.
	 */
	public boolean login(String user, String password) throws Exception {
		String passwordHash = String.format("%064x",
				new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))));
		ByteArrayOutputStream product = new ByteArrayOutputStream();
		TaggedWriter p = new TaggedWriter(product);
		p.putString(ClientProtocol.tagProductInfo_Name, productName);
		p.putString(ClientProtocol.tagProductInfo_Platform, platform);
		p.putString(ClientProtocol.tagProductInfo_Architecture, architecture);
		if (channel != null) {
			p.putString(ClientProtocol.tagProductInfo_Channel, channel);
		}
		out.putInt32(ClientProtocol.tagProtoVersion, ClientProtocol.CLIENT_AGENT_PROTOCOL_VERSION);
		out.putString(ClientProtocol.tagVersionInfo, version);
		out.putRaw(ClientProtocol.tagProductInfo, product);
		out.putString(ClientProtocol.tagUserName, user);
		MessageDigest hash = MessageDigest.getInstance("SHA-256");
		hash.update(salt);
		out.putRaw(ClientProtocol.tagHash, hash.digest(passwordHash.getBytes(StandardCharsets.UTF_8)));
		out.flush();
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case ClientProtocol.tagLoginFailed:
					loginError = in.getString();
					return false;
				case ClientProtocol.tagSessionId:
					sessionId = in.getDouble();
					break;
				case ClientProtocol.tagUserNodeID:
					userNodeId = in.getDouble();
					return true;
			}
		}
		loginError = "соединение закрыто";
		return false;
	}

	/**
	 * Sends the request and reads its reply.
	 */
	public Reply request(int command, double nodeId, byte[] content) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		TaggedWriter h = new TaggedWriter(header);
		h.putInt32(1, ++lastRequestId);
		h.putInt32(2, command);
		h.putDouble(3, nodeId);
		if (content != null) {
			h.putRaw(4, content);
		}
		out.putRaw(ClientProtocol.tagRequestHeader, header);
		out.flush();
		Reply reply = new Reply();
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case ClientProtocol.tagContent:
					reply.chunks.add(in.getRaw());
					break;
				case ClientProtocol.tagImMessage:
					messages.add(in.getRaw());
					break;
				case ClientProtocol.tagResultError:
				case ClientProtocol.tagError:
					reply.error = in.getString();
					return reply;
				case ClientProtocol.tagEndOfResult:
					return reply;
			}
		}
		throw new IOException("Соединение закрыто до конца ответа");
	}

	/**
	 * Waits up to the timeout for a tagImMessage; null when none arrives.
	 */
	public byte[] awaitMessage(int timeoutMillis) throws IOException {
		if (!messages.isEmpty()) {
			return messages.remove(0);
		}
		int old = socket.getSoTimeout();
		socket.setSoTimeout(timeoutMillis);
		try {
			while (in.next()) {
				if (in.getCurrentTag() == ClientProtocol.tagImMessage) {
					return in.getRaw();
				}
			}
			return null;
		} catch (java.net.SocketTimeoutException e) {
			return null;
		} finally {
			socket.setSoTimeout(old);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			out.putEmpty(ClientProtocol.tagCloseConnection);
			out.flush();
		} catch (IOException e) {
			// the agent may have closed it already
		}
		socket.close();
	}

	private static void print(TaggedReader r, String indent) throws IOException {
		while (r.next()) {
			String value;
			switch (r.getCurrentType()) {
				case 0: value = ""; break;
				case 1: case 2: case 3: value = String.valueOf(r.getInt()); break;
				case 4: value = String.valueOf(r.getDouble()); break;
				case 5: value = "raw " + r.getCurrentTagSize() + " bytes"; break;
				default: value = '"' + r.getString() + '"';
			}
			System.out.println(indent + r.getCurrentTag() + ": " + value);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 6) {
			System.err.println("AgentClient HOST PORT USER PASSWORD COMMAND NODE_ID [CONTENT_FILE]");
			System.exit(2);
		}
		try (AgentClient client = new AgentClient(args[0], Integer.parseInt(args[1]))) {
			if (!client.login(args[2], args[3])) {
				System.err.println("Вход отклонен: " + client.loginError);
				System.exit(1);
			}
			byte[] content = args.length > 6 ? Files.readAllBytes(Path.of(args[6])) : null;
			Reply reply = client.request(Integer.parseInt(args[4]), Double.parseDouble(args[5]), content);
			for (byte[] chunk : reply.chunks) {
				System.out.println("chunk " + chunk.length + " bytes");
				print(new TaggedReader(chunk), "  ");
			}
			if (reply.error != null) {
				System.out.println("error: " + reply.error);
				System.exit(1);
			}
		}
	}
}
