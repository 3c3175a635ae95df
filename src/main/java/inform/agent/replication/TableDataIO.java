/*
 * Reads the rows of a table node from the database its database node connects to. The table
 * node's content holds an empty 20 then a double 151 with the database node id, and a string 21
 * per FILE column; the database node's content holds 1 the JDBC URL, 2 the user, 3 the password.
 * The SQL table is the node's name.
 *
 * download writes a 1 item per column (nested: 1 name, 2 data type code) and a 2 item per row
 * (nested: one typed item per column, tagged by its number from 1, empty for NULL, date-times as
 * DateTime doubles).
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.Memory;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class TableDataIO {
	public static final int TAG_COLUMN = 1;
	public static final int TAG_ROW = 2;
	public static final int TAG_COLUMN_NAME = 1;
	public static final int TAG_COLUMN_TYPE = 2;

	/** What a download wrote. */
	public static class RowStats {
		/** Rows written. */
		public int modified;
	}

	/**
	 * The table node's database connection and columns, with its SQL table name as the database
	 * spells it.
	 */
	public static class Table {
		public final String url;
		public final String user;
		public final String password;
		public final String sqlName;
		public final Set<String> fileColumns = new HashSet<>();

		Table(String url, String user, String password, String sqlName) {
			this.url = url;
			this.user = user;
			this.password = password;
			this.sqlName = sqlName;
		}

		public Connection connect() throws SQLException {
			return DriverManager.getConnection(url, user, password);
		}

		/** The name as a quoted SQL identifier. */
		public static String quote(String identifier) {
			return '"' + identifier.replace("\"", "\"\"") + '"';
		}

		/** The table name as a quoted SQL identifier. */
		public String quotedName() {
			return quote(sqlName);
		}

		public FieldDescriptor describe(ResultSetMetaData md, int column) throws SQLException {
			String name = md.getColumnName(column);
			DataType type = DataType.fromSqlType(md.getColumnType(column));
			if (fileColumns.contains(name.toUpperCase())) {
				return new FieldDescriptor(name, DataType.FILE, FieldDescriptor.BlobRawType.NONE);
			}
			FieldDescriptor.BlobRawType raw = type != DataType.BLOB ? FieldDescriptor.BlobRawType.NONE
					: md.getColumnType(column) == java.sql.Types.CLOB || md.getColumnType(column) == java.sql.Types.NCLOB
					? FieldDescriptor.BlobRawType.TEXT : FieldDescriptor.BlobRawType.BINARY;
			return new FieldDescriptor(name, type, raw);
		}
	}

	private final Client client;
	private final TimeZone timeZone;

	/**
	 * The client (or, without one, the context's client), when there is one, must have the right
	 * to read the table; date-times are written in the time zone.
	 */
	public TableDataIO(SSContext context, Client client, TimeZone timeZone) {
		this.client = client != null || context == null ? client : context.client();
		this.timeZone = timeZone;
	}

	private static byte[] content(Node node) throws IOException {
		if (!(node instanceof BasicNode basic)) {
			throw new InformException("Узел " + NumberConverter.doubleToString(node.getId()) + " не имеет содержимого");
		}
		byte[] content = basic.getNodeContent(0, false).getBinaryContent();
		if (Memory.isVoid(content)) {
			throw new InformException("Не задано содержимое узла " + NumberConverter.doubleToString(node.getId()));
		}
		return content;
	}

	/**
	 * The table of a table node (type 12).
	 */
	public static Table openTable(double tableId) throws IOException, SQLException {
		Node node = MtdEngine.getValidNode(tableId);
		if (node.getType() != 12) {
			throw new InformException("Узел " + NumberConverter.doubleToString(tableId) + " не является таблицей");
		}
		double databaseId = 0;
		Set<String> files = new HashSet<>();
		TaggedReader in = new TaggedReader(content(node));
		while (in.next()) {
			if (in.getCurrentTag() == 20) {
				in.skip();
				databaseId = in.getDouble(151);
			} else if (in.getCurrentTag() == 21) {
				files.add(in.getString().toUpperCase());
			}
		}
		String url = null;
		String user = "";
		String password = "";
		TaggedReader db = new TaggedReader(content(MtdEngine.getValidNode(databaseId)));
		while (db.next()) {
			switch (db.getCurrentTag()) {
				case 1: url = db.getString(); break;
				case 2: user = db.getString(); break;
				case 3: password = db.getString(); break;
			}
		}
		if (url == null) {
			throw new InformException("Не задан адрес базы данных узла " + NumberConverter.doubleToString(databaseId));
		}
		String sqlName = null;
		try (Connection c = DriverManager.getConnection(url, user, password);
			 ResultSet rs = c.getMetaData().getTables(null, null, null, new String[] { "TABLE" })) {
			while (rs.next() && sqlName == null) {
				if (rs.getString("TABLE_NAME").equalsIgnoreCase(node.getName())) {
					sqlName = rs.getString("TABLE_NAME");
				}
			}
		}
		if (sqlName == null) {
			throw new InformException("В базе данных нет таблицы " + node.getName());
		}
		Table table = new Table(url, user, password, sqlName);
		table.fileColumns.addAll(files);
		return table;
	}

	public RowStats download(double tableId, DownloadParams params, TaggedWriter out) throws IOException, SQLException {
		if (client != null && AccessMask.accessDenied(Integer.MIN_VALUE, client.security().accessMask(MtdEngine.getValidNode(tableId)))) {
			throw new InformException("Нет доступа к таблице " + NumberConverter.doubleToString(tableId));
		}
		Table table = openTable(tableId);
		RowStats stats = new RowStats();
		try (Connection c = table.connect();
			 PreparedStatement st = c.prepareStatement("SELECT * FROM " + table.quotedName());
			 ResultSet rs = st.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<FieldDescriptor> fields = new ArrayList<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				FieldDescriptor field = table.describe(md, i);
				fields.add(field);
				ByteArrayOutputStream column = new ByteArrayOutputStream();
				TaggedWriter w = new TaggedWriter(column);
				w.putString(TAG_COLUMN_NAME, field.getName());
				w.putInt32(TAG_COLUMN_TYPE, field.getDataType().code);
				out.putRaw(TAG_COLUMN, column);
			}
			while (rs.next()) {
				ByteArrayOutputStream row = new ByteArrayOutputStream();
				TaggedWriter w = new TaggedWriter(row);
				for (int i = 1; i <= fields.size(); i++) {
					writeValue(w, i, fields.get(i - 1), rs);
				}
				out.putRaw(TAG_ROW, row);
				stats.modified++;
			}
		}
		return stats;
	}

	private void writeValue(TaggedWriter w, int tag, FieldDescriptor field, ResultSet rs) throws IOException, SQLException {
		Object value = rs.getObject(tag);
		if (value == null) {
			w.putEmpty(tag);
			return;
		}
		switch (field.getDataType()) {
			case BOOLEAN:
				w.putBool(tag, rs.getBoolean(tag));
				break;
			case INTEGER:
				w.putInt32(tag, rs.getInt(tag));
				break;
			case DOUBLE:
				w.putDouble(tag, rs.getDouble(tag));
				break;
			case DATETIME:
				w.putDouble(tag, toDateTime(rs.getTimestamp(tag)));
				break;
			case BLOB:
				if (field.getBlobRawType() == FieldDescriptor.BlobRawType.TEXT) {
					w.putString(tag, rs.getString(tag));
				} else {
					w.putRaw(tag, rs.getBytes(tag));
				}
				break;
			default:
				w.putString(tag, rs.getString(tag));
		}
	}

	/**
	 * Days since 1899-12-30 in the time zone.
	 */
	private double toDateTime(Timestamp timestamp) {
		long millis = timestamp.getTime();
		return (millis + timeZone.getOffset(millis)) / 86_400_000.0 + 25569;
	}
}
