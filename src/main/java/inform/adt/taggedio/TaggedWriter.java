/*
 * Writes tagged items: tag (uint16), type (uint8), payload length (int32), all little-endian, then
 * the payload. The type numbers are those of AbstractTaggedReader.
 */
package inform.adt.taggedio;

import inform.adt.LittleEndian;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes each item as a seven-byte header and its payload through writeItem, which every put
 * method uses. Numbers are first encoded little-endian into a fresh array, and text is encoded in
 * the charset its type names, with null written as an empty payload. Subclasses can override
 * writeItem to see every item written.
 */
public class TaggedWriter {
	public static final Charset UTF8 = StandardCharsets.UTF_8;
	public static final Charset ANSI = Charset.forName("windows-1251");
	/**
	 * Two tag bytes, one type byte and a four-byte length; SendReadyTaggedWriter adds this to each
	 * payload length when counting bytes.
	 */
	protected static final int HEADER_SIZE = 7;

	protected LittleEndianDataOutputStream out;

	public TaggedWriter(OutputStream out) {
		this.out = new LittleEndianDataOutputStream(out);
	}

	protected void writeItem(int tag, int type, byte[] data, int offset, int length) throws IOException {
		// Only the low 16 bits of tag are kept.
		out.writeShort(tag);
		// Only the low byte of type reaches the stream.
		out.write(type);
		out.writeInt(length);
		// Skipping the body for zero length lets putEmpty pass a null array.
		if (length > 0) {
			out.write(data, offset, length);
		}
	}

	public void putEmpty(int tag) throws IOException {
		writeItem(tag, AbstractTaggedReader.TYPE_EMPTY, null, 0, 0);
	}

	public void putInt08(int tag, byte value) throws IOException {
		writeItem(tag, AbstractTaggedReader.TYPE_INT8, new byte[] { value }, 0, 1);
	}

	public void putBool(int tag, boolean value) throws IOException {
		writeItem(tag, AbstractTaggedReader.TYPE_BOOL, new byte[] { (byte) (value ? 1 : 0) }, 0, 1);
	}

	public void putInt32(int tag, int value) throws IOException {
		byte[] data = new byte[4];
		LittleEndian.setInteger(value, data, 0);
		writeItem(tag, AbstractTaggedReader.TYPE_INT32, data, 0, 4);
	}

	public void putDouble(int tag, double value) throws IOException {
		byte[] data = new byte[8];
		LittleEndian.setDouble(value, data, 0);
		writeItem(tag, AbstractTaggedReader.TYPE_DOUBLE, data, 0, 8);
	}

	public void putRaw(int tag, byte[] data) throws IOException {
		// A null array becomes an empty raw item.
		putRaw(tag, data, data == null ? 0 : data.length);
	}

	public void putRaw(int tag, byte[] data, int size) throws IOException {
		writeItem(tag, AbstractTaggedReader.TYPE_RAW, data, 0, size);
	}

	/**
	 * The bytes written to the stream so far, as one raw item.
	 */
	public void putRaw(int tag, ByteArrayOutputStream data) throws IOException {
		// The internal buffer may be longer than what was written, so size() bounds the payload;
		// the buffer is not copied.
		putRaw(tag, data.internalBuffer(), data.size());
	}

	public void putAnsi(int tag, String value) throws IOException {
		putText(tag, AbstractTaggedReader.TYPE_ANSI, value, ANSI);
	}

	public void putString(int tag, String value) throws IOException {
		putText(tag, AbstractTaggedReader.TYPE_UTF8, value, UTF8);
	}

	public void putUnicode(int tag, String value) throws IOException {
		putText(tag, AbstractTaggedReader.TYPE_UNICODE, value, StandardCharsets.UTF_16LE);
	}

	private void putText(int tag, int type, String value, Charset charset) throws IOException {
		byte[] data = value == null ? new byte[0] : value.getBytes(charset);
		writeItem(tag, type, data, 0, data.length);
	}

	public void flush() throws IOException {
		out.flush();
	}
}
