/*
 * One field of one table row, for a script: the row of a table node's table whose first column
 * equals the key. Reading gives the stored value; setting it updates the row.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.replication.TableDataIO;
import inform.common.SmartScriptableObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.mozilla.javascript.Scriptable;

/**
 * Each instance points at one row and one column instead of holding data. Every read and write
 * opens its own connection and finds the row again by keyColumn = key, so if the row is deleted or
 * its key changes, later accesses throw.
 */
public class DatasourceField extends SmartScriptableObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient like the descriptor, so only the key column name and the key itself are serialized
	 * with the object.
	 */
	protected final transient TableDataIO.Table table;
	protected final String keyColumn;
	protected final Object key;
	protected final transient FieldDescriptor descriptor;

	public DatasourceField(Scriptable scope, TableDataIO.Table table, String keyColumn, Object key, FieldDescriptor descriptor) {
		setParentScope(scope);
		this.table = table;
		this.keyColumn = keyColumn;
		this.key = key;
		this.descriptor = descriptor;
	}

	/**
	 * The field of the table node's row whose first column equals the key: a BlobFileField for a
	 * FILE column.
	 */
	public static DatasourceField open(Scriptable scope, double tableNodeId, Object key, String fieldName) throws Exception {
		// The WHERE 1 = 0 query matches no rows; it runs only to get the table's column metadata,
		// whose first column becomes the key column.
		TableDataIO.Table table = TableDataIO.openTable(tableNodeId);
		try (Connection c = table.connect();
			 PreparedStatement st = c.prepareStatement("SELECT * FROM " + table.quotedName() + " WHERE 1 = 0");
			 ResultSet rs = st.executeQuery()) {
			String keyColumn = rs.getMetaData().getColumnName(1);
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				// Names match case-insensitively and the first match is taken, so fieldName "name"
				// finds a column NAME.
				if (rs.getMetaData().getColumnName(i).equalsIgnoreCase(fieldName)) {
					FieldDescriptor descriptor = table.describe(rs.getMetaData(), i);
					// A FILE column gets the BlobFileField subclass; every other type gets this
					// class.
					return descriptor.getDataType() == DataType.FILE
							? new BlobFileField(scope, table, keyColumn, key, descriptor)
							: new DatasourceField(scope, table, keyColumn, key, descriptor);
				}
			}
		}
		// Reached only when no column name matches; the connection is already closed here.
		throw new InformException("В таблице " + table.sqlName + " нет поля " + fieldName);
	}

	@Override
	public String getClassName() {
		return "DatasourceField";
	}

	/**
	 * Throws InformException when no row has the key; if several rows match, only the first one
	 * returned is read. A BLOB column is read with getBytes so callers get byte[]; other types
	 * come back as the driver's getObject value.
	 */
	protected Object read() throws SQLException {
		try (Connection c = table.connect();
			 PreparedStatement st = c.prepareStatement("SELECT " + TableDataIO.Table.quote(descriptor.getName()) + " FROM "
					 + table.quotedName() + " WHERE " + TableDataIO.Table.quote(keyColumn) + " = ?")) {
			st.setObject(1, key);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					throw new InformException("Строка с ключом " + key + " не найдена в таблице " + table.sqlName);
				}
				return descriptor.getDataType() == DataType.BLOB ? rs.getBytes(1) : rs.getObject(1);
			}
		}
	}

	/**
	 * The update count is the only check: zero means the key is gone, while every row whose key
	 * column equals the key is updated.
	 */
	protected void write(Object value) throws SQLException {
		try (Connection c = table.connect();
			 PreparedStatement st = c.prepareStatement("UPDATE " + table.quotedName() + " SET "
					 + TableDataIO.Table.quote(descriptor.getName()) + " = ? WHERE " + TableDataIO.Table.quote(keyColumn) + " = ?")) {
			st.setObject(1, value);
			st.setObject(2, key);
			if (st.executeUpdate() == 0) {
				throw new InformException("Строка с ключом " + key + " не найдена в таблице " + table.sqlName);
			}
		}
	}

	/**
	 * Does a full read, so a missing row throws instead of answering true.
	 */
	@PropertyTag
	public boolean getIsNull() throws SQLException {
		return read() == null;
	}

	public DataType getDataType() {
		return descriptor.getDataType();
	}

	public FieldDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * A null value gives an empty BinaryObject; any other value is cast to byte[], so this fits
	 * columns read as BLOB and throws ClassCastException for other types.
	 */
	public BinaryObject getAsBinary() throws Exception {
		Object value = read();
		BinaryObject binary = new BinaryObject();
		if (value != null) {
			binary.loadFromStream(new java.io.ByteArrayInputStream((byte[]) value));
		}
		return binary;
	}

	public void setAsBinary(BinaryObject binary) throws Exception {
		// Stores the object's internal buffer as the value, through the same key-checked write.
		write(binary.getInternalBuffer());
	}

	/** Sets the field to NULL. */
	public void clear() throws Exception {
		// The null goes to setObject, so the row must still exist or write throws.
		write(null);
	}
}
