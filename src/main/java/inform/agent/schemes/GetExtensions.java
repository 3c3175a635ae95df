/*
 * Answers a request by sending back every file under the Extensions/ folder of the client's
 * matching product archive. The archive path is built from the configured patch directory, the
 * product folder and a file name made of prefix, version and suffix. Each matching zip entry is
 * written as a name tag followed by a content tag into one tagged buffer, which execute then sends
 * as the result.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GetExtensions extends Request {
	private static final int TAG_GET_EXTENSIONS = 1;
	private static final int TAG_EXTENSION_NAME = 1;
	private static final int TAG_EXTENSION_CONTENT = 2;

	public GetExtensions(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);

		putFolderContent(out);

		out.flush();

		// The internal buffer is sent together with size(), since the backing array can be longer
		// than the data written.
		sendResult(result.internalBuffer(), result.size());
	}

	private void putFolderContent(TaggedWriter out) throws Throwable {
		// Backslashes are normalised to '/' so that the separator check and the appended parts
		// stay consistent on every platform.
		String root = new File(Ini.PatchPath).getAbsolutePath();
		root = root.replace("\\", "/");

		StringBuilder clientZipFileName = new StringBuilder();
		clientZipFileName.append(root);
		if(!root.endsWith("/")) {
			clientZipFileName.append("/");
		}
		clientZipFileName.append(client().getProduct().folder()).append("/");

		StringBuilder filename = new StringBuilder();
		filename.append(client().getProduct().prefix()).append(client().getVersion().toString())
				.append(client().getProduct().suffix());
		clientZipFileName.append(filename);

		File clientZipFile = new File(clientZipFileName.toString());
		// A missing archive is not an error: the request still succeeds, with an empty result.
		if (!clientZipFile.exists())
			return;

		try (ZipFile clientZip = new ZipFile(clientZipFile)) {

			String targetFolder = "Extensions/";
			Enumeration<? extends ZipEntry> entries = clientZip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String fullName = entry.getName();

				// Keeps only files inside Extensions/, skipping directory entries and the folder
				// entry itself.
				if (entry.isDirectory() || !fullName.startsWith(targetFolder) || fullName.equals(targetFolder))
					continue;

				Path path = Paths.get(fullName);
				// Only the last path element is kept, so files from nested subfolders are
				// flattened. Two entries with the same file name are both sent, one after the
				// other.
				String name = path.getFileName().toString();

				out.putAnsi(TAG_EXTENSION_NAME, name);
				try (InputStream is = clientZip.getInputStream(entry)) {
					byte[] data = readAllBytes(is);
					out.putRaw(TAG_EXTENSION_CONTENT, data);
				}
			}
		}
	}

	/**
	 * Copies the stream in 4 KB chunks until read returns -1, so memory use grows with the size of
	 * the entry.
	 */
	private static byte[] readAllBytes(InputStream is) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int len;
		while ((len = is.read(chunk)) != -1) {
			buffer.write(chunk, 0, len);
		}
		return buffer.toByteArray();
	}

}
