/*
 * Reads tagged items: tag (uint16), type (uint8), payload length (int32), all little-endian, then
 * the payload. next() moves to the following item; the getters read the current item's payload,
 * converting where the type allows it. Subclasses supply next() over a byte array or a stream.
 */
package inform.adt.taggedio;

import inform.adt.LittleEndian;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class AbstractTaggedReader {
	public static final int TYPE_EMPTY = 0;
	public static final int TYPE_INT8 = 1;
	public static final int TYPE_BOOL = 2;
	public static final int TYPE_INT32 = 3;
	public static final int TYPE_DOUBLE = 4;
	public static final int TYPE_RAW = 5;
	public static final int TYPE_ANSI = 6;
	public static final int TYPE_UTF8 = 7;
	public static final int TYPE_UNICODE = 8;
	protected static final int HEADER_SIZE = 7;

	protected int tag;
	protected int type;
	/**
	 * The current item's payload lies in data from offset, length bytes long.
	 */
	protected byte[] data;
	protected int offset;
	protected int length;

	/**
	 * Moves to the next item; false, with the current tag 0, at the end of the stream.
	 */
	public abstract boolean next() throws IOException;

	/**
	 * Moves to the next item and returns its tag, or 0 at the end.
	 */
	public int getNextTag() throws IOException {
		return next() ? tag : 0;
	}

	public int getCurrentTag() {
		return tag;
	}

	public int getCurrentType() {
		return type;
	}

	public int getCurrentTagSize() {
		return length;
	}

	/**
	 * Passes the current value; the next call to next() or to a getter with a tag reads the item
	 * after it.
	 */
	public void skip() {
	}

	protected void typeMismatch() throws TaggedReaderException {
		throw new TaggedReaderException(String.format("Тег %d: тип %d не подходит для чтения", tag, type));
	}

	public byte getByte() throws TaggedReaderException {
		if (length < 1 || type > TYPE_INT32) {
			typeMismatch();
		}
		return data[offset];
	}

	public int getInt() throws TaggedReaderException {
		switch (type) {
			case TYPE_INT8:
			case TYPE_BOOL:
				return length == 1 ? data[offset] : failInt();
			case TYPE_INT32:
				return length == 4 ? LittleEndian.getInt(data, offset) : failInt();
			default:
				return failInt();
		}
	}

	private int failInt() throws TaggedReaderException {
		typeMismatch();
		return 0;
	}

	public boolean getBoolean() throws TaggedReaderException {
		return getInt() != 0;
	}

	public double getDouble() throws TaggedReaderException {
		if (type == TYPE_DOUBLE && length == 8) {
			return LittleEndian.getDouble(data, offset);
		}
		return getInt();
	}

	public String getString() throws TaggedReaderException {
		Charset charset;
		switch (type) {
			case TYPE_ANSI:
				charset = TaggedWriter.ANSI;
				break;
			case TYPE_UTF8:
				charset = StandardCharsets.UTF_8;
				break;
			case TYPE_UNICODE:
				charset = StandardCharsets.UTF_16LE;
				break;
			default:
				typeMismatch();
				return null;
		}
		return new String(data, offset, length, charset);
	}

	/**
	 * The current payload, whatever its type.
	 */
	public byte[] getRaw() {
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * The current payload read as a nested tagged stream.
	 */
	public TaggedReader getStreamReader() {
		return new TaggedReader(data, offset, length);
	}

	/**
	 * Moves to the next item, which must have the given tag.
	 */
	protected void nextWithTag(int expected) throws IOException {
		if (!next()) {
			throw new TaggedReaderException(String.format("Ожидался тег %d, поток закончился", expected));
		}
		if (tag != expected) {
			throw new TaggedReaderException(String.format("Ожидался тег %d, прочитан %d", expected, tag));
		}
	}

	/**
	 * Reads the next item as a double; it must have the given tag.
	 */
	public double getDouble(int expected) throws IOException {
		nextWithTag(expected);
		return getDouble();
	}

	/**
	 * Reads the next item as a nested stream; it must have the given tag.
	 */
	public TaggedReader getStreamReader(int expected) throws IOException {
		nextWithTag(expected);
		return getStreamReader();
	}
}
