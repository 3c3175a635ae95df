/*
 * The agent's start and its shared services: the logger, id generation, the files root, the server
 * version, the scheduler and the listener that accepts client connections.
 */
package inform.agent;

import inform.agent.db.connect.Connector;
import inform.agent.net.ClientSession;
import inform.agent.sched.CheckVersionJob;
import inform.agent.scripts.SSContext;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.RhinoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Core {
	public static final Logger logger = LoggerFactory.getLogger("agent");

	public static final int serverVersionMajor = 5;
	public static final int serverVersionMinor = 0;
	public static final int serverVersionRelease = 25;

	/** The time zone of the host the agent runs on. */
	public static final TimeZone serverTimeZoneHost = TimeZone.getDefault();

	/**
	 * Resolves file names that scripts and exports give against the files root (Ini.FilesRoot).
	 */
	public static class MountFS {
		public File resolve(File file) {
			if (file.isAbsolute()) {
				return file;
			}
			return new File(Ini.FilesRoot, file.getPath());
		}
	}

	public static final MountFS mountFS = new MountFS();

	private static ServerSocket listener;
	private static ScheduledExecutorService scheduler;
	private static CheckVersionJob checkVersionJob;

	/**
	 * A new id from the metabase sequence, for nodes, sessions and packages.
	 */
	public static double generateId() {
		try (Connector.Metabase c = new Connector.Metabase("Core.generateId()");
			 PreparedStatement st = c.prepare("SELECT NEXT VALUE FOR node_id_seq");
			 ResultSet rs = st.executeQuery()) {
			rs.next();
			double id = rs.getLong(1);
			c.commit();
			return id;
		} catch (SQLException e) {
			throw new IllegalStateException("Не удалось получить идентификатор: " + e.getMessage(), e);
		}
	}

	/**
	 * Opens the metabase of the loaded settings and accepts clients on Ini.Port in a background
	 * thread; returns the port it listens on.
	 */
	public static synchronized int start() throws IOException, SQLException {
		Connector.open(Ini.MetabaseUrl);
		checkVersionJob = new CheckVersionJob();
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "agent-scheduler");
			thread.setDaemon(true);
			return thread;
		});
		scheduler.scheduleAtFixedRate(Core::runScheduledJobs, 1, 1, TimeUnit.MINUTES);
		listener = new ServerSocket(Ini.Port);
		Thread acceptor = new Thread(Core::acceptClients, "agent-listener");
		acceptor.setDaemon(true);
		acceptor.start();
		logger.info("Агент {} слушает порт {}", Ini.AgentName, listener.getLocalPort());
		return listener.getLocalPort();
	}

	/**
	 * Runs the jobs that are due; the scheduler calls it every minute.
	 */
	public static void runScheduledJobs() {
		long now = System.currentTimeMillis();
		try {
			if (checkVersionJob.needRun(now - checkVersionJob.lastRun)) {
				checkVersionJob.lastRun = now;
				checkVersionJob.run();
			}
		} catch (RuntimeException e) {
			logger.error("Ошибка задания проверки версий клиентов", e);
		}
	}

	public static synchronized void stop() throws IOException {
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
		if (listener != null) {
			listener.close();
			listener = null;
		}
		ClientSession.closeAll();
		Connector.close();
	}

	private static void acceptClients() {
		ServerSocket server = listener;
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread thread = new Thread(new ClientSession(socket), "client-" + socket.getRemoteSocketAddress());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					logger.error("Ошибка приема соединения", e);
				}
			}
		}
	}

	/**
	 * Runs a server script in a context of its own, against the metabase of the settings; an error
	 * is reported with its line. Returns the exit code.
	 */
	public static int runScript(Path file) throws Exception {
		Connector.open(Ini.MetabaseUrl);
		try {
			Object result = new SSContext(null).runScript(Files.readString(file), file.getFileName().toString());
			if (result != null) {
				System.out.println(result);
			}
			return 0;
		} catch (RhinoException e) {
			System.err.println("Ошибка скрипта " + e.sourceName() + ", строка " + e.lineNumber() + ": " + e.details());
			return 1;
		} finally {
			Connector.close();
		}
	}

	/**
	 * java -jar inform-agent.jar agent.ini [--script FILE.js]
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1 || (args.length > 1 && (args.length != 3 || !"--script".equals(args[1])))) {
			System.err.println("Использование: java -jar inform-agent.jar agent.ini [--script FILE.js]");
			System.exit(2);
		}
		Ini.load(Path.of(args[0]));
		if (args.length == 3) {
			System.exit(runScript(Path.of(args[2])));
		}
		start();
		Thread.currentThread().join();
	}
}
