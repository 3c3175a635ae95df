/*
 * The JDK byte-array stream with access to its buffer, so that the written bytes can be passed on
 * without a copy (together with size()).
 */
package inform.adt.taggedio;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

	public ByteArrayOutputStream() {
		super();
	}

	public ByteArrayOutputStream(int size) {
		super(size);
	}

	public byte[] internalBuffer() {
		return buf;
	}
}
