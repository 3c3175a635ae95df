/*
 * A scheme: its objects and the diagram tables their diagrams draw from. As a tagged stream it is
 * a raw 1 per object holding its shape record and a raw 2 per diagram table blob. A shape record
 * holds 2 the class info, 10 the object's tagged data and 11 its extra items.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Scheme {
	public static final int TAG_SHAPE = 1;
	public static final int TAG_DIAGRAM_TABLE = 2;
	public static final int TAG_CLASS_INFO = 2;
	public static final int TAG_DATA = 10;
	public static final int TAG_EXTRA = 11;

	public final SchemeEngine Engine = new SchemeEngine();
	public final ArrayList<BaseGraphic> Objects = new ArrayList<>();
	public List<DiagramTable> diagTables;

	static byte[] shapeRecord(BaseGraphic shape) throws IOException {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(record);
		SchemeUtils.writeShapeClassInfo(w, shape.getClassInfo());
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter dw = new TaggedWriter(data);
		shape.writeTaggedData(dw, false, false);
		dw.flush();
		w.putRaw(TAG_DATA, data);
		ByteArrayOutputStream extra = new ByteArrayOutputStream();
		TaggedWriter ew = new TaggedWriter(extra);
		shape.writeExtraTagged(ew);
		ew.flush();
		if (extra.size() > 0) {
			w.putRaw(TAG_EXTRA, extra);
		}
		w.flush();
		return record.toByteArray();
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		for (BaseGraphic shape : Objects) {
			w.putRaw(TAG_SHAPE, shapeRecord(shape));
		}
		if (diagTables != null) {
			for (DiagramTable table : diagTables) {
				w.putRaw(TAG_DIAGRAM_TABLE, DiagramTable.diagramTableToBlob(table));
			}
		}
		w.flush();
		return os.toByteArray();
	}
}
