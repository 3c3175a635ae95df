/*
 * A FILE field: the column holds the path of a file under the agent's files root, and the field's
 * value is that file's content; without the file it is null. A field without a path is given
 * <table>/<key>.<field> when it is set.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.replication.TableDataIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.mozilla.javascript.Scriptable;

public class BlobFileField extends DatasourceField {
	private static final long serialVersionUID = 1L;

	public BlobFileField(Scriptable scope, TableDataIO.Table table, String keyColumn, Object key, FieldDescriptor descriptor) {
		super(scope, table, keyColumn, key, descriptor);
	}

	@Override
	public String getClassName() {
		return "BlobFileField";
	}

	private File file(String path) {
		return Core.mountFS.resolve(new File(path));
	}

	public InputStream openFileStream() throws Exception {
		Object path = read();
		if (path == null || !file(path.toString()).exists()) {
			throw new InformException("Файл поля " + descriptor.getName() + " не найден: " + path);
		}
		return new FileInputStream(file(path.toString()));
	}

	@Override
	public BinaryObject getAsBinary() throws Exception {
		try (InputStream in = openFileStream()) {
			BinaryObject binary = new BinaryObject();
			binary.loadFromStream(in);
			return binary;
		}
	}

	@Override
	public void setAsBinary(BinaryObject binary) throws Exception {
		Object path = read();
		String keyText = key instanceof Number n ? NumberConverter.doubleToString(n.doubleValue()) : String.valueOf(key);
		String name = path != null ? path.toString() : table.sqlName + "/" + keyText + "." + descriptor.getName();
		File file = file(name);
		Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
		Files.write(file.toPath(), binary.getInternalBuffer());
		if (path == null) {
			write(name);
		}
	}

	@Override
	@PropertyTag
	public boolean getIsNull() throws java.sql.SQLException {
		Object path = read();
		return path == null || !file(path.toString()).exists();
	}

	/** Deletes the file; the path stays for the next value. */
	@Override
	public void clear() throws Exception {
		Object path = read();
		if (path != null) {
			Files.deleteIfExists(file(path.toString()).toPath());
		}
	}
}
