/*
 * Gives agent integration tests a running agent and helpers around it. startAgent points Ini at a
 * new H2 metabase and at paths under a temporary directory before Core.start, and login connects
 * to the port that call returns; stopAgent stops the agent after the class. The other helpers fill
 * the metabase with nodes and accounts and build tagged streams and zip files as request inputs.
 */
package inform.agent;

import inform.agent.db.connect.Connector;
import inform.stubs.AgentClient;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts an agent on a loopback port with a fresh in-memory metabase for each test class.
 */
public abstract class AgentTestSupport {
	/**
	 * The counter gives each test class its own database name, agent1, agent2 and so on;
	 * DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive between connections.
	 */
	private static final AtomicInteger databases = new AtomicInteger();
	protected static int port;

	@TempDir
	protected static Path dir;

	@BeforeAll
	static void startAgent() throws Exception {
		Ini.Port = 0;
		Ini.MetabaseUrl = "jdbc:h2:mem:agent" + databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
		Ini.AssembliesPath = dir.resolve("assemblies").toString();
		Ini.PatchPath = dir.resolve("patches").toString();
		Ini.FilesRoot = dir.resolve("files").toString();
		// Only the files directory is created in advance; the assemblies and patches paths are
		// only set.
		Files.createDirectories(dir.resolve("files"));
		port = Core.start();
	}

	@AfterAll
	static void stopAgent() throws IOException {
		Core.stop();
	}

	protected static AgentClient login(String user, String password) throws Exception {
		AgentClient client = new AgentClient("localhost", port);
		// A failed login fails the test with the client's login error text.
		if (!client.login(user, password)) {
			throw new AssertionError(client.loginError);
		}
		return client;
	}

	protected static void sql(String sql, Object... params) throws Exception {
		// Each statement is committed on its own.
		try (Connector.Metabase c = new Connector.Metabase(); PreparedStatement st = c.prepare(sql, params)) {
			st.executeUpdate();
			c.commit();
		}
	}

	protected static void node(double id, double parentId, int type, String name) throws Exception {
		sql("INSERT INTO nodes (id, parent_id, type, name) VALUES (?, ?, ?, ?)", id, parentId, type, name);
	}

	protected static void account(double id, String name, String password, String role, boolean canWritePex) throws Exception {
		// The account's node sits under node 1 with type 3.
		node(id, 1, 3, name);
		// The stored hash is the SHA-256 of the UTF-8 password as 64 hex digits. BigInteger(1,
		// ...) keeps the number positive, and %064x restores leading zeros that a plain toString
		// would drop.
		String hash = String.format("%064x", new java.math.BigInteger(1,
				java.security.MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))));
		sql("INSERT INTO accounts (node_id, password_hash, role, can_write_pex) VALUES (?, ?, ?, ?)", id, hash, role, canWritePex);
	}

	public interface TaggedItems {
		void write(inform.adt.taggedio.TaggedWriter w) throws Exception;
	}

	/** The items as a tagged stream. */
	public static byte[] tagged(TaggedItems items) throws Exception {
		inform.adt.taggedio.ByteArrayOutputStream os = new inform.adt.taggedio.ByteArrayOutputStream();
		inform.adt.taggedio.TaggedWriter w = new inform.adt.taggedio.TaggedWriter(os);
		items.write(w);
		// flush comes before toByteArray so that buffered items reach the stream.
		w.flush();
		return os.toByteArray();
	}

	protected static void zip(Path file, Map<String, byte[]> entries) throws IOException {
		Files.createDirectories(file.getParent());
		try (OutputStream os = Files.newOutputStream(file); ZipOutputStream zos = new ZipOutputStream(os)) {
			// Entries go into the archive in the map's iteration order.
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				zos.putNextEntry(new ZipEntry(e.getKey()));
				zos.write(e.getValue());
				zos.closeEntry();
			}
		}
	}
}
