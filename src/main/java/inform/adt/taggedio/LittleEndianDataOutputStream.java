/*
 * Writes numbers little-endian to the stream it wraps.
 */
package inform.adt.taggedio;

import inform.adt.LittleEndian;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes 16-bit, 32-bit and double values, low byte first, to the wrapped stream. Ints and doubles
 * go through one shared eight-byte buffer.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream {
	private final byte[] buffer = new byte[8];

	public LittleEndianDataOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Hands the whole range to the wrapped stream, where FilterOutputStream would write it byte by
	 * byte.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void writeShort(int value) throws IOException {
		out.write(value & 0xFF);
		out.write((value >>> 8) & 0xFF);
	}

	public void writeInt(int value) throws IOException {
		LittleEndian.setInteger(value, buffer, 0);
		out.write(buffer, 0, 4);
	}

	public void writeDouble(double value) throws IOException {
		LittleEndian.setDouble(value, buffer, 0);
		out.write(buffer, 0, 8);
	}
}
