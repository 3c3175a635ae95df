/*
 * A tagged reader over a byte array.
 */
package inform.adt.taggedio;

import inform.adt.LittleEndian;

/**
 * Walks the tagged items inside a slice of a byte array without copying. data stays the whole
 * buffer, and each next() points offset and length at the current payload, then moves position
 * past it.
 */
public class TaggedReader extends AbstractTaggedReader {
	private final byte[] buffer;
	private int position;
	private final int end;

	public TaggedReader(byte[] buffer) {
		this(buffer, 0, buffer == null ? 0 : buffer.length);
	}

	public TaggedReader(byte[] buffer, int offset, int length) {
		this.buffer = buffer;
		this.position = offset;
		this.end = offset + length;
		this.data = buffer;
	}

	@Override
	public boolean next() throws TaggedReaderException {
		if (position >= end) {
			tag = 0;
			type = TYPE_EMPTY;
			length = 0;
			return false;
		}
		if (end - position < HEADER_SIZE) {
			throw new TaggedReaderException("Неполный заголовок тега");
		}
		int size = LittleEndian.getInt(buffer, position + 3);
		// A length beyond the slice's remaining bytes is refused; for example, with 10 bytes left
		// and a 7-byte header, at most 3 payload bytes fit.
		if (size < 0 || size > end - position - HEADER_SIZE) {
			throw new TaggedReaderException("Неверная длина тега");
		}
		tag = LittleEndian.getShort(buffer, position) & 0xFFFF;
		type = buffer[position + 2] & 0xFF;
		offset = position + HEADER_SIZE;
		length = size;
		position = offset + size;
		return true;
	}
}
