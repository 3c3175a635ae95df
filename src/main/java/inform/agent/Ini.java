/*
 * The agent's settings. A settings file holds plain key=value lines whose keys are the names of
 * these fields; lines starting with # or ; are comments.
 */
package inform.agent;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class Ini {
	/** TCP port the agent listens on; 0 takes a free one. */
	public static int Port = 7070;
	/** JDBC URL of the metabase. */
	public static String MetabaseUrl = "jdbc:h2:./data/metabase";
	/** Folder of the assembly files (*.a2). */
	public static String AssembliesPath = "assemblies";
	/** Folder that relative file names of scripts and exports resolve against. */
	public static String FilesRoot = "files";
	/** Folder of the client update archives. */
	public static String PatchPath = "patches";
	public static String AgentName = "agent";
	public static String ServerID = "1";
	/** A read-only agent writes no journal rows. */
	public static boolean ReadonlyMode = false;
	/** Records the exchange packages made in the replication journal. */
	public static boolean ReplicationJournal = true;
	/** Minutes between new client version checks. */
	public static int NewVersionNotifyPeriod = 60;
	/** Switches the new client version notifications off. */
	public static boolean NoUpdateClientInfo = false;

	/**
	 * Sets the fields named in the file; unknown keys are refused.
	 */
	public static void load(Path file) throws IOException {
		Properties values = new Properties();
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			values.load(reader);
		}
		for (String key : values.stringPropertyNames()) {
			set(key, values.getProperty(key).trim());
		}
	}

	private static void set(String key, String value) {
		try {
			Field field = Ini.class.getField(key);
			if (!Modifier.isStatic(field.getModifiers())) {
				throw new NoSuchFieldException(key);
			}
			Class<?> type = field.getType();
			if (type == int.class) {
				field.setInt(null, Integer.parseInt(value));
			} else if (type == boolean.class) {
				field.setBoolean(null, Boolean.parseBoolean(value) || "1".equals(value));
			} else {
				field.set(null, value);
			}
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("Неизвестная настройка: " + key);
		} catch (IllegalAccessException | NumberFormatException e) {
			throw new IllegalArgumentException("Неверное значение настройки " + key + ": " + value);
		}
	}
}
