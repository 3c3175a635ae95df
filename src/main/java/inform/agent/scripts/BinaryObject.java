/*
 * A block of bytes a script holds, for instance a document saved or read from a table field;
 * scripts create it with new BinaryObject().
 */
package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.InputStream;

public class BinaryObject extends SmartScriptableObject {
	private static final long serialVersionUID = 1L;

	private byte[] data = new byte[0];

	public BinaryObject() {
	}

	@Override
	public String getClassName() {
		return "BinaryObject";
	}

	@PropertyTag
	public int getSize() {
		return data.length;
	}

	/** The bytes, exactly getSize() long. */
	public byte[] getInternalBuffer() {
		return data;
	}

	@FunctionTag
	public void clear() {
		data = new byte[0];
	}

	/** Appends the stream's bytes. */
	public void loadFromStream(InputStream in) throws IOException {
		byte[] more = in.readAllBytes();
		byte[] all = java.util.Arrays.copyOf(data, data.length + more.length);
		System.arraycopy(more, 0, all, data.length, more.length);
		data = all;
	}
}
