/*
 * The DSL presentation of node content. Database connections (10), tables (12) and searches (19)
 * have one: their binary tagged content is rendered as text, one item a line (tag: value, strings
 * quoted, nested streams in braces). Other types have none.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.AbstractTaggedReader;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.mtd.obj.attr.DAttributes;

import java.io.IOException;
import java.util.HexFormat;

public class DslRuntime {

	public static boolean isUnsupportedDslPresentation(int nodeType) {
		return nodeType != 10 && nodeType != 12 && nodeType != 19;
	}

	public static void convertToDslPresentation(Request request, int nodeType, double nodeId, byte[] content,
												StringBuilder text) throws IOException {
		if (isUnsupportedDslPresentation(nodeType)) {
			throw new InformException(String.format("Тип %d узла %s не имеет DSL-представления", nodeType,
					NumberConverter.doubleToString(nodeId)));
		}
		if (content != null) {
			render(new TaggedReader(content), text, "");
		}
	}

	private static void render(TaggedReader in, StringBuilder text, String indent) throws IOException {
		while (in.next()) {
			text.append(indent).append(in.getCurrentTag()).append(':');
			switch (in.getCurrentType()) {
				case AbstractTaggedReader.TYPE_EMPTY:
					break;
				case AbstractTaggedReader.TYPE_INT8:
				case AbstractTaggedReader.TYPE_BOOL:
				case AbstractTaggedReader.TYPE_INT32:
					text.append(' ').append(in.getInt());
					break;
				case AbstractTaggedReader.TYPE_DOUBLE:
					text.append(' ').append(NumberConverter.doubleToString(in.getDouble()));
					break;
				case AbstractTaggedReader.TYPE_RAW:
					renderRaw(in.getRaw(), text, indent);
					break;
				default:
					text.append(' ').append(DAttributes.quote(in.getString()));
			}
			text.append('\n');
		}
	}

	/**
	 * A raw payload that reads whole as tagged items is a nested stream; other bytes are hex.
	 */
	private static void renderRaw(byte[] raw, StringBuilder text, String indent) {
		StringBuilder nested = new StringBuilder();
		try {
			render(new TaggedReader(raw), nested, indent + "\t");
			text.append(" {\n").append(nested).append(indent).append('}');
		} catch (IOException e) {
			text.append(' ').append(HexFormat.of().formatHex(raw));
		}
	}
}
