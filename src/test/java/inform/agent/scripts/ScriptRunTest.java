/*
 * Runs a script file through Core.runScript with standard output and error captured, checking the
 * exit code, the printed result and the error report with its line.
 */
package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.Core;
import inform.agent.Ini;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptRunTest {
	@TempDir
	Path dir;

	/**
	 * Writes the source to a temporary script.js and points the metabase at an in-memory H2
	 * database that DB_CLOSE_DELAY=-1 keeps open; System.out and System.err are restored in
	 * finally, so a failing run still leaves them as they were.
	 */
	int run(String source, ByteArrayOutputStream out, ByteArrayOutputStream err) throws Exception {
		Path file = dir.resolve("script.js");
		Files.writeString(file, source);
		Ini.MetabaseUrl = "jdbc:h2:mem:scriptrun;DB_CLOSE_DELAY=-1";
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			return Core.runScript(file);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
	}

	@Test
	void theScriptStartPrintsTheResultOrReportsTheErrorWithItsLine() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Exit code 0, and only the value of the last expression reaches standard output, not the
		// log line.
		assertEquals(0, run("log('formatting');\nformat('%5D|%-8S|%.2F', 42, 'ab', 3.14159);", out, err));
		assertEquals("00042|ab|3.14", out.toString("UTF-8").trim());

		out.reset();
		assertEquals(1, run("var a = 1;\nformat('%D %D', a);", out, err));
		assertTrue(err.toString("UTF-8").contains("Ошибка скрипта script.js, строка 2: Error: 'No argument for format  '%D %D'"),
				err.toString("UTF-8"));
	}
}
