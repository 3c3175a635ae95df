/*
 * Reads a scheme stream (see Scheme) into a Scheme, creating each object by its shape type.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;

import java.awt.Color;
import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

public class SchemeParser {
	private static final Map<Integer, Supplier<BaseGraphic>> SHAPES = Map.of(
			201, Polyline::new,
			202, Spline::new,
			203, Rectangle::new,
			204, Image::new,
			205, GraphicBlock::new,
			206, GraphicInsert::new,
			218, PhxImage::new,
			235, Diagram::new);

	private Scheme scheme;

	/**
	 * The colour of a 0x00BBGGRR value, as SchemeUtils.writeColor writes it.
	 */
	public static Color parseColor(int value) {
		return new Color(value & 0xFF, (value >> 8) & 0xFF, (value >> 16) & 0xFF);
	}

	/**
	 * The colour of a 0xRRGGBB00 value.
	 */
	public static Color parseFltkColor(int value) {
		return new Color((value >>> 24) & 0xFF, (value >> 16) & 0xFF, (value >> 8) & 0xFF);
	}

	public Scheme parse(byte[] data) throws IOException {
		scheme = new Scheme();
		TaggedReader reader = new TaggedReader(data);
		while (reader.next()) {
			switch (reader.getCurrentTag()) {
				case Scheme.TAG_SHAPE:
					BaseGraphic shape = readShape(reader.getStreamReader());
					if (shape != null) {
						scheme.Objects.add(shape);
					}
					break;
				case Scheme.TAG_DIAGRAM_TABLE:
					DiagramTable.loadDiagramTable(scheme, reader.getRaw());
					break;
			}
		}
		return scheme;
	}

	/**
	 * The object of one shape record; a type this agent does not know is an error.
	 */
	BaseGraphic readShape(TaggedReader record) throws IOException {
		BaseGraphic shape = null;
		while (record.next()) {
			switch (record.getCurrentTag()) {
				case Scheme.TAG_CLASS_INFO: {
					byte[] info = record.getRaw();
					int type = info.length >= 4 ? LittleEndian.getInt(info, 0) : 0;
					Supplier<BaseGraphic> factory = SHAPES.get(type);
					if (factory == null) {
						throw new InformException("Неизвестный тип объекта схемы: " + type);
					}
					shape = factory.get();
					if (scheme != null) {
						shape.Engine = scheme.Engine;
					}
					break;
				}
				case Scheme.TAG_DATA:
					if (shape != null) {
						shape.parse(this, record.getStreamReader());
					}
					break;
				case Scheme.TAG_EXTRA:
					if (shape != null) {
						TaggedReader extra = record.getStreamReader();
						while (extra.next()) {
							shape.readExtraTagged(this, extra, extra.getCurrentTag());
						}
					}
					break;
			}
		}
		return shape;
	}
}
