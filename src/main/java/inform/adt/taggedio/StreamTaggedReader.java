/*
 * A tagged reader over an input stream, such as a client's socket: each item is read whole.
 */
package inform.adt.taggedio;

import inform.adt.LittleEndian;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTaggedReader extends AbstractTaggedReader {
	private final DataInputStream in;
	private final byte[] header = new byte[HEADER_SIZE];

	public StreamTaggedReader(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/**
	 * Blocks until an item arrives; false when the stream ends between items.
	 */
	@Override
	public boolean next() throws IOException {
		int first = in.read();
		if (first < 0) {
			tag = 0;
			return false;
		}
		header[0] = (byte) first;
		in.readFully(header, 1, HEADER_SIZE - 1);
		int size = LittleEndian.getInt(header, 3);
		if (size < 0) {
			throw new TaggedReaderException("Неверная длина тега");
		}
		data = new byte[size];
		in.readFully(data);
		tag = LittleEndian.getShort(header, 0) & 0xFFFF;
		type = header[2] & 0xFF;
		offset = 0;
		length = size;
		return true;
	}
}
