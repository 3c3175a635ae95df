/*
 * Converts a diagram table (metadata plus typed columns of values) to and from a three-level
 * tagged blob. On the way out, each level is written into its own buffer and then embedded as a
 * raw tag in the level above: meta and columns go inside the table block, and the table block goes
 * inside the outer stream. On the way in, blobToDiagramTable unwraps the same nesting with one
 * reader per level. loadDiagramTable builds a fresh table from a blob and appends it to a scheme's
 * list.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiagramTable {

	/**
	 * Tag numbers are scoped per nesting level, so the value 1 means the table block, the table ID
	 * or the column name depending on which reader sees it.
	 */
	private static final int TAG_DIAG_TABLE = 1;
	private static final int TAG_DIAGRAM_TABLE_META = 2;
	private static final int TAG_DIAGRAM_TABLE_COLUMN = 3;

	private static final int TAG_TABLE_ID = 1;
	private static final int TAG_TABLE_NAME = 2;

	private static final int TAG_COLUMN_NAME = 1;
	private static final int TAG_COLUMN_TYPE = 2;
	private static final int TAG_COLUMN_VALUES = 3;

	public static final int COLUMN_TYPE_UNKNOWN = 0;
	public static final int COLUMN_TYPE_BOOLEAN = 1;
	public static final int COLUMN_TYPE_INTEGER = 2;
	public static final int COLUMN_TYPE_DOUBLE = 3;
	public static final int COLUMN_TYPE_DATETIME = 4;
	public static final int COLUMN_TYPE_STRING = 5;
	public static final int COLUMN_TYPE_BINARY = 6;

	/**
	 * A single cell: numeric kinds use NumValue, strings use StrValue, and ValueType selects which
	 * one is meaningful.
	 */
	public static class DiagramValue {
		int ValueType = COLUMN_TYPE_UNKNOWN;
		double NumValue = 0;
		String StrValue;

		public static DiagramValue createNumValue(double v) {
			DiagramValue result = new DiagramValue();
			result.ValueType = COLUMN_TYPE_DOUBLE;
			result.NumValue = v;
			return result;
		}

		public static DiagramValue createStrValue(String v) {
			DiagramValue result = new DiagramValue();
			result.ValueType = COLUMN_TYPE_STRING;
			result.StrValue = v;
			return result;
		}
	}

	public static class DiagramColumn {
		String Name;
		int ValueType = COLUMN_TYPE_UNKNOWN;
		List<DiagramValue> Values = new ArrayList<DiagramValue>();
	}

	double ID = 0;
	String Name;
	List<DiagramColumn> Columns = new ArrayList<DiagramColumn>();

	/**
	 * The asserts require a non-null table with a non-zero ID, but they only run when assertions
	 * are enabled. A null table would otherwise fail on the first field access.
	 */
	public static byte[] diagramTableToBlob(DiagramTable table) throws IOException {
		assert table != null;
		assert table.ID != 0;

		ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(outBuf);

		ByteArrayOutputStream tableWriterBuf = new ByteArrayOutputStream();
		TaggedWriter tableWriter = new TaggedWriter(tableWriterBuf);

		ByteArrayOutputStream metaWriterBuf = new ByteArrayOutputStream();
		TaggedWriter metaWriter = new TaggedWriter(metaWriterBuf);
		metaWriter.putDouble(TAG_TABLE_ID, table.ID);
		metaWriter.putString(TAG_TABLE_NAME, table.Name);
		metaWriter.flush();
		// An empty sub-buffer is not embedded at all, so the reader never meets a zero-length
		// block.
		if (metaWriterBuf.size() > 0)
			tableWriter.putRaw(TAG_DIAGRAM_TABLE_META, metaWriterBuf);

		// Null entries in Columns are skipped silently, so the blob can hold fewer columns than
		// the list.
		for (DiagramColumn col : table.Columns) {
			if (col == null)
				continue;

			ByteArrayOutputStream colWriterBuf = new ByteArrayOutputStream();
			TaggedWriter colWriter = getTaggedWriter(col, colWriterBuf);

			colWriter.flush();
			if (colWriterBuf.size() > 0)
				tableWriter.putRaw(TAG_DIAGRAM_TABLE_COLUMN, colWriterBuf);
		}

		tableWriter.flush();
		if (tableWriterBuf.size() > 0)
			out.putRaw(TAG_DIAG_TABLE, tableWriterBuf);

		out.flush();

		return outBuf.toByteArray();
	}

	/**
	 * Writes the column name and type, then one TAG_COLUMN_VALUES entry per value, all under the
	 * same tag so that their order carries the row order. Boolean, integer, double and datetime
	 * values are all stored as doubles. Values of unknown or binary type write nothing, which
	 * drops those rows from the blob.
	 */
	private static TaggedWriter getTaggedWriter(DiagramColumn col, ByteArrayOutputStream colWriterBuf)
			throws IOException {
		TaggedWriter colWriter = new TaggedWriter(colWriterBuf);
		colWriter.putString(TAG_COLUMN_NAME, col.Name);
		colWriter.putInt32(TAG_COLUMN_TYPE, col.ValueType);
		for (DiagramValue v : col.Values) {
			switch (v.ValueType) {
			case COLUMN_TYPE_BOOLEAN:
			case COLUMN_TYPE_INTEGER:
			case COLUMN_TYPE_DOUBLE:
			case COLUMN_TYPE_DATETIME:
				colWriter.putDouble(TAG_COLUMN_VALUES, v.NumValue);
				break;
			case COLUMN_TYPE_STRING:
				colWriter.putString(TAG_COLUMN_VALUES, v.StrValue);
				break;
			default:
				break;
			}
		}
		return colWriter;
	}

	/**
	 * A null or empty blob returns with the table untouched. Decoded columns are appended to the
	 * existing Columns list rather than replacing it, and meta fields overwrite ID and Name only
	 * when their tags are present.
	 */
	public static void blobToDiagramTable(DiagramTable table, byte[] blob) throws IOException {
		if (blob == null || blob.length == 0)
			return;

		assert table != null;

		TaggedReader reader = new TaggedReader(blob);
		while (reader.next()) {
			switch (reader.getCurrentTag()) {
			case TAG_DIAG_TABLE: {
				TaggedReader tableReader = new TaggedReader(reader.getRaw());
				while (tableReader.next()) {
					switch (tableReader.getCurrentTag()) {
					case TAG_DIAGRAM_TABLE_META: {
						TaggedReader metaReader = new TaggedReader(tableReader.getRaw());
						while (metaReader.next()) {
							switch (metaReader.getCurrentTag()) {
							case TAG_TABLE_ID:
								table.ID = metaReader.getDouble();
								break;
							case TAG_TABLE_NAME:
								table.Name = metaReader.getString();
								break;
							}
						}
						break;
					}
					case TAG_DIAGRAM_TABLE_COLUMN: {
						TaggedReader colReader = new TaggedReader(tableReader.getRaw());
						DiagramColumn col = new DiagramColumn();
						// Each value is decoded using the type read earlier in the same column, so
						// the type tag must come before the values. The writer guarantees this by
						// writing the name and type first.
						int colType = COLUMN_TYPE_UNKNOWN;
						while (colReader.next()) {
							switch (colReader.getCurrentTag()) {
							case TAG_COLUMN_NAME:
								col.Name = colReader.getString();
								break;
							case TAG_COLUMN_TYPE:
								colType = colReader.getInt();
								col.ValueType = colType;
								break;
							case TAG_COLUMN_VALUES: {
								DiagramValue v = new DiagramValue();
								v.ValueType = colType;
								// Boolean, integer, double and date-time values are read as the
								// doubles they were written as; other types add the value with its
								// defaults.
								switch (colType) {
								case COLUMN_TYPE_BOOLEAN:
								case COLUMN_TYPE_INTEGER:
								case COLUMN_TYPE_DOUBLE:
								case COLUMN_TYPE_DATETIME:
									v.NumValue = colReader.getDouble();
									break;
								case COLUMN_TYPE_STRING:
									v.StrValue = colReader.getString();
									break;
								default:
									break;
								}
								col.Values.add(v);
								break;
							}
							}
						}
						table.Columns.add(col);
						break;
					}
					}
				}
				break;
			}
			}
		}
	}

	/**
	 * Creates the scheme's diagTables list on first use. A null or empty blob adds nothing, not
	 * even an empty table.
	 */
	static void loadDiagramTable(Scheme s, byte[] data) throws IOException {
		if (data == null || data.length == 0)
			return;

		assert s != null;

		if (s.diagTables == null)
			s.diagTables = new ArrayList<>();

		DiagramTable table = new DiagramTable();
		blobToDiagramTable(table, data);
		s.diagTables.add(table);
	}
}
