/*
 * The assemblies the agent offers (every *.a2 file in Ini.AssembliesPath) and the ones a DSL text
 * connects (one name a line, without .a2).
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.agent.Ini;
import inform.agent.Request;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Assemblies {
	public static final String ASSEMBLY_EXT = ".a2";
	public static final String DESCRIPTOR = "assembly.properties";

	/**
	 * The assemblies of the folder, by file name; a file without a descriptor is an error.
	 */
	public static ArrayList<Assembly> getAvailableAssemblies() throws IOException {
		ArrayList<Assembly> result = new ArrayList<>();
		File[] files = new File(Ini.AssembliesPath).listFiles((dir, name) -> name.endsWith(ASSEMBLY_EXT));
		if (files == null) {
			return result;
		}
		Arrays.sort(files);
		for (File file : files) {
			try (ZipFile zip = new ZipFile(file)) {
				ZipEntry entry = zip.getEntry(DESCRIPTOR);
				if (entry == null) {
					throw new InformException("В сборке " + file.getName() + " нет " + DESCRIPTOR);
				}
				Properties p = new Properties();
				try (InputStream in = zip.getInputStream(entry)) {
					p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
				result.add(new Assembly(file.getName(), p.getProperty("name", ""), p.getProperty("version", ""),
						p.getProperty("title", "")));
			}
		}
		return result;
	}

	/**
	 * The assembly names of the DSL text, one a line; blank lines are skipped.
	 */
	public static String[] dslToAssemblyNameArray(Request request, String dsl) {
		if (dsl == null) {
			return new String[0];
		}
		return dsl.lines().map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
	}
}
