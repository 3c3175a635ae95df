/*
 * Rectangle shape that holds a chart, with series, axes and a title stored in nested tagged
 * streams. readExtraTagged keeps tag 41 as raw content. It reads tag 27 as a stream of marker
 * tags, each followed by a raw 202 block that is handed to Serie, DiagramTitle or DiagramAxis
 * parsing. writeExtraTagged writes tag 41 back and the series, title and axes under tag 27 in the
 * same marker-then-block layout.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class Diagram extends Rectangle {
	/**
	 * One data series: the table it draws from, the chart type (one of the SERIE_TYPE constants),
	 * three field indexes, a start angle and two colours.
	 */
	public static class Serie {
		public static final byte SERIE_TYPE_NONE = 0;
		public static final byte SERIE_TYPE_LINE = 1;
		public static final byte SERIE_TYPE_AREA = 2;
		public static final byte SERIE_TYPE_POINT = 3;
		public static final byte SERIE_TYPE_BAR = 4;
		public static final byte SERIE_TYPE_HBAR = 5;
		public static final byte SERIE_TYPE_FASTLINE = 6;
		public static final byte SERIE_TYPE_PIE = 7;
		public static final byte SERIE_TYPE_DONUT = 8;

		public double TableId;
		public byte SType = SERIE_TYPE_NONE;
		public int XFieldIndex;
		/**
		 * By default, field 1 is used for Y and field 0 for X.
		 */
		public int YFieldIndex = 1;
		public int StrFieldIndex;
		public int angleTurn;
		public Color borderColor;
		public Color color;
	}

	public ArrayList<Serie> SeriesList = new ArrayList<Serie>();
	public ArrayList<DiagramAxis> axisList = new ArrayList<DiagramAxis>();
	public DiagramTitle title;
	public byte[] content;

	private static final int TAG_DIAGRAM_SERIES = 1;
	private static final int TAG_DIAGRAM_TITLE = 3;
	private static final int TAG_DIAGRAM_AXIS = 4;

	private static final int TAG_SERIE_TABLE_ID = 1;
	private static final int TAG_SERIE_TYPE = 2;
	private static final int TAG_SERIE_X_FIELD_IDX = 3;
	private static final int TAG_SERIE_Y_FIELD_IDX = 4;
	private static final int TAG_SERIE_T_FIELD_IDX = 5;
	private static final int TAG_SERIE_COLOR = 6;
	private static final int TAG_SERIE_START_ANGLE_TURN = 7;
	private static final int TAG_SERIE_BORDER_COLOR = 8;

	/**
	 * Reads tags until the stream ends. Type and table id are held in locals and applied at the
	 * end, so if their tags are missing they become 0, while the other fields keep their existing
	 * values.
	 */
	private void loadSerieTags(TaggedReader in, Serie serie) throws IOException {
		byte type = 0;
		double tableId = 0;
		while (in.next()) {
			int tag = in.getCurrentTag();
			switch (tag) {
				case TAG_SERIE_TABLE_ID:
					tableId = in.getDouble();
					break;
				case TAG_SERIE_TYPE:
					type = in.getByte();
					break;
				case TAG_SERIE_X_FIELD_IDX:
					serie.XFieldIndex = in.getInt();
					break;
				case TAG_SERIE_Y_FIELD_IDX:
					serie.YFieldIndex = in.getInt();
					break;
				case TAG_SERIE_T_FIELD_IDX:
					serie.StrFieldIndex = in.getInt();
					break;
				case TAG_SERIE_COLOR:
					// Colours here go through parseFltkColor, not the parseColor used by
					// BaseShape.
					serie.color = SchemeParser.parseFltkColor(in.getInt());
					break;
				case TAG_SERIE_START_ANGLE_TURN:
					serie.angleTurn = in.getInt();
					break;
				case TAG_SERIE_BORDER_COLOR:
					serie.borderColor = SchemeParser.parseFltkColor(in.getInt());
					break;
			}
		}
		serie.SType = type;
		serie.TableId = tableId;
	}

	@Override
	protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
		switch (tag) {
			case 41:
				// Tag 41 is kept as raw bytes without being parsed.
				content = reader.getRaw();
				break;
			case 27:
				// Series are cleared before reading, so a repeated tag 27 replaces them; axes are
				// appended to the existing list, and the title is replaced.
				SeriesList.clear();
				TaggedReader subReader = reader.getStreamReader();
				while (subReader.next()) {
					int tg = subReader.getCurrentTag();

					switch (tg) {
						case TAG_DIAGRAM_SERIES:
							// Each entry is an empty marker tag followed by a tag 202 block. skip
							// moves past the marker so that getStreamReader(202) reads that block,
							// mirroring putEmpty then putRaw(202) on write.
							subReader.skip();
							TaggedReader in = subReader.getStreamReader(202);
							Serie serie = new Serie();
							// The serie is added before its tags are read, so if parsing throws,
							// the list keeps a partly filled entry.
							SeriesList.add(serie);
							loadSerieTags(in, serie);
							break;
						case TAG_DIAGRAM_TITLE:
							subReader.skip();
							in = subReader.getStreamReader(202);
							title = new DiagramTitle();
							title.loadTitleTags(in);
							break;
						case TAG_DIAGRAM_AXIS:
							subReader.skip();
							in = subReader.getStreamReader(202);
							DiagramAxis axis = new DiagramAxis();
							axis.loadTitleTags(in);
							axisList.add(axis);
							break;
					}
				}
				break;
			default:
				super.readExtraTagged(parser, reader, tag);
				break;
		}

	}

	@Override
	protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
		super.writeExtraTagged(writer);
		if (content != null) {
			writer.putRaw(41, content);
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		// Each serie, the title and each axis are written into their own buffer and flushed before
		// they are embedded.
		for (Serie serie : SeriesList) {
			ByteArrayOutputStream subOs = new ByteArrayOutputStream();
			TaggedWriter sub = new TaggedWriter(subOs);
			sub.putDouble(TAG_SERIE_TABLE_ID, serie.TableId);
			sub.putInt08(TAG_SERIE_TYPE, serie.SType);
			sub.putInt32(TAG_SERIE_X_FIELD_IDX, serie.XFieldIndex);
			sub.putInt32(TAG_SERIE_Y_FIELD_IDX, serie.YFieldIndex);
			sub.putInt32(TAG_SERIE_T_FIELD_IDX, serie.StrFieldIndex);
			SchemeUtils.writeFltkColor(sub, TAG_SERIE_COLOR, serie.color);
			sub.putInt32(TAG_SERIE_START_ANGLE_TURN, serie.angleTurn);
			SchemeUtils.writeFltkColor(sub, TAG_SERIE_BORDER_COLOR, serie.borderColor);
			sub.flush();
			w.putEmpty(TAG_DIAGRAM_SERIES);
			w.putRaw(202, subOs);
		}
		if (title != null) {
			ByteArrayOutputStream subOs = new ByteArrayOutputStream();
			TaggedWriter sub = new TaggedWriter(subOs);
			title.writeTitleTags(sub);
			sub.flush();
			w.putEmpty(TAG_DIAGRAM_TITLE);
			w.putRaw(202, subOs);
		}
		for (DiagramAxis axis : axisList) {
			ByteArrayOutputStream subOs = new ByteArrayOutputStream();
			TaggedWriter sub = new TaggedWriter(subOs);
			axis.writeTitleTags(sub);
			sub.flush();
			w.putEmpty(TAG_DIAGRAM_AXIS);
			w.putRaw(202, subOs);
		}
		w.flush();
		// Tag 27 is omitted when there are no series, title or axes, since the buffer then stays
		// empty.
		if (os.size() > 0) {
			writer.putRaw(27, os);
		}
	}

	@Override
	public int shapeType() {
		return 235;
	}
}
