/*
 * Holds a diagram title's text, visibility and font attributes, filled from a tagged stream by
 * loadTitleTags, written back by writeTitleTags and exposed through read-only getters.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;

public class DiagramTitle {
	public static final byte TAG_TITLE_TEXT = 1;
	public static final byte TAG_TITLE_VISIBLE = 2;
	public static final byte TAG_TITLE_FONT_NAME = 3;
	public static final byte TAG_TITLE_FONT_STYLE = 4;
	public static final byte TAG_TITLE_FONT_COLOR = 5;

	@Deprecated
	public static final byte TAG_TITLE_FONT_SIZE = 6;
	public static final byte TAG_TITLE_FONT_HEIGHT = 7;

	// текст названия
	private String text;

	// видимость
	private boolean visible;

	private String fontName;
	private byte style;

	// цвет шрифта
	private Color color;

	// высота шрифта
	private double height;

	public DiagramTitle() {
	}

	/**
	 * Consumes the reader until it reports no more entries, storing each recognised tag and
	 * ignoring the rest. The deprecated size tag has no case, so its value is skipped. Colour
	 * arrives as an int and is converted by SchemeParser.parseFltkColor before being stored.
	 * Fields whose tags are absent keep their defaults: null, false or 0.
	 */
	public void loadTitleTags(TaggedReader reader) throws IOException {
		while (reader.next()) {
			switch (reader.getCurrentTag()) {
			case TAG_TITLE_TEXT:
				text = reader.getString();
				break;
			case TAG_TITLE_VISIBLE:
				visible = reader.getBoolean();
				break;
			case TAG_TITLE_FONT_NAME:
				fontName = reader.getString();
				break;
			case TAG_TITLE_FONT_STYLE:
				style = reader.getByte();
				break;
			case TAG_TITLE_FONT_COLOR:
				color = SchemeParser.parseFltkColor(reader.getInt());
				break;
			case TAG_TITLE_FONT_HEIGHT:
				height = reader.getDouble();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the tags that loadTitleTags reads; null text, font name and colour are left out.
	 */
	public void writeTitleTags(TaggedWriter writer) throws IOException {
		if (text != null) writer.putString(TAG_TITLE_TEXT, text);
		writer.putBool(TAG_TITLE_VISIBLE, visible);
		if (fontName != null) writer.putString(TAG_TITLE_FONT_NAME, fontName);
		writer.putInt08(TAG_TITLE_FONT_STYLE, style);
		SchemeUtils.writeFltkColor(writer, TAG_TITLE_FONT_COLOR, color);
		writer.putDouble(TAG_TITLE_FONT_HEIGHT, height);
	}

	public String getText() {
		return text;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getFontName() {
		return fontName;
	}

	public byte getStyle() {
		return style;
	}

	public Color getColor() {
		return color;
	}

	public double getHeight() {
		return height;
	}
}
