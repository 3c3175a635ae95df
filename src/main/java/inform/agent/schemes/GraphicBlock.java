/*
 * A group of scheme objects placed together: its Objects lie in the block's local coordinates.
 * Its tagged data nests the BaseGraphic data under tag 3, then a raw 4 per object holding the
 * object's shape record.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Groups child shapes into one object, so that they are copied, read and written together with the
 * block's own data. parse hands tag 3 to the base parse and turns each tag 4 into a child through
 * the parser's readShape. writeTaggedData writes the same layout back, so the tags of the two
 * methods must stay in step. assign deep-copies the children by making a fresh instance of each
 * child's class.
 */
@SuppressWarnings("serial")
public class GraphicBlock extends BaseGraphic {
	public ArrayList<BaseGraphic> Objects = new ArrayList<>();

	@Override
	public int shapeType() {
		return 205;
	}

	@Override
	public void assign(BaseGraphic dest) throws IllegalAccessException, InstantiationException {
		super.assign(dest);
		GraphicBlock block = (GraphicBlock) dest;
		// A new list keeps the copy from sharing the source's list, where adding to one block
		// would change the other.
		block.Objects = new ArrayList<>();
		for (BaseGraphic object : Objects) {
			// This needs an accessible no-argument constructor on every child class, or assign
			// fails with the exceptions it declares.
			@SuppressWarnings("deprecation")
			BaseGraphic copy = object.getClass().newInstance();
			object.assign(copy);
			block.Objects.add(copy);
		}
	}

	@Override
	protected void parse(SchemeParser parser, TaggedReader reader) throws IOException, TaggedReaderException {
		while (reader.next()) {
			switch (reader.getCurrentTag()) {
				case 3:
					super.parse(parser, reader.getStreamReader());
					break;
				case 4:
					BaseGraphic object = parser.readShape(reader.getStreamReader());
					// readShape gives null for a record without class info, and such a record is
					// dropped.
					if (object != null) {
						Objects.add(object);
					}
					break;
			}
		}
	}

	@Override
	public void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
		// The base data goes into its own buffer first, so that it can be nested as one raw tag 3
		// value.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(os);
		super.writeTaggedData(subWriter, clipboard, simult);
		// The flush ensures that the sub-writer's bytes are in os before putRaw copies it.
		subWriter.flush();
		writer.putRaw(3, os);
		for (BaseGraphic object : Objects) {
			writer.putRaw(4, Scheme.shapeRecord(object));
		}
	}
}
