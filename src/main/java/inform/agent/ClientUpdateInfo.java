/*
 * The client update archives: Ini.PatchPath/<folder>/<prefix><version><suffix> of a product. The
 * newest archive of the product's channel is the recommended version; its changes.txt holds
 * sections headed [version].
 */
package inform.agent;

import inform.adt.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClientUpdateInfo {
	public static final String CHANGES_ENTRY = "changes.txt";

	/**
	 * The newest archive of the product's channel, its version put into recommended; null when
	 * there is none.
	 */
	public static File getRecommendedVersion(VersionInfo clientVersion, VersionInfo recommended, ProductInfo product) {
		File[] files = new File(Ini.PatchPath, product.folder()).listFiles();
		File newest = null;
		if (files == null) {
			return null;
		}
		for (File file : files) {
			String name = file.getName();
			if (!file.isFile() || !name.startsWith(product.prefix()) || !name.endsWith(product.suffix())) {
				continue;
			}
			VersionInfo version;
			try {
				version = VersionInfo.parse(name.substring(product.prefix().length(), name.length() - product.suffix().length()));
			} catch (IllegalArgumentException e) {
				continue;
			}
			if (Strings.equalsEmpty(version.getChannel(), product.channel()) && (newest == null || recommended.lessThen(version))) {
				newest = file;
				recommended.assign(version);
			}
		}
		return newest;
	}

	/**
	 * The sections of the archive's changes.txt for versions newer than the given one, or null.
	 */
	public static String getChanges(File update, VersionInfo currentVersion) throws IOException {
		try (ZipFile zip = new ZipFile(update)) {
			ZipEntry entry = zip.getEntry(CHANGES_ENTRY);
			if (entry == null) {
				return null;
			}
			StringBuilder changes = new StringBuilder();
			boolean newer = false;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					String trimmed = line.trim();
					if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
						newer = currentVersion.lessThen(VersionInfo.parse(trimmed.substring(1, trimmed.length() - 1)));
					}
					if (newer) {
						changes.append(line).append('\n');
					}
				}
			}
			return changes.length() == 0 ? null : changes.toString().trim();
		}
	}
}
