/*
 * A tagged writer that calls its response once the bytes written since the last reset reach the
 * notify size; the response sends them on and usually resets the writer to a new stream.
 */
package inform.adt.taggedio;

import java.io.IOException;
import java.io.OutputStream;

public class SendReadyTaggedWriter extends TaggedWriter {
	private final SendReadyResponse response;
	private long notifySize = Long.MAX_VALUE;
	private long written;

	public SendReadyTaggedWriter(OutputStream out, SendReadyResponse response) {
		super(out);
		this.response = response;
	}

	public void setNotifySize(long notifySize) {
		this.notifySize = notifySize;
	}

	/**
	 * Writes the following items to the given stream and starts counting again.
	 */
	public void reset(OutputStream out) {
		this.out = new LittleEndianDataOutputStream(out);
		written = 0;
	}

	@Override
	protected void writeItem(int tag, int type, byte[] data, int offset, int length) throws IOException {
		super.writeItem(tag, type, data, offset, length);
		written += HEADER_SIZE + length;
		if (written >= notifySize) {
			try {
				response.notifyReadyToSend();
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}
	}
}
