/*
 * A request's reply built as tagged items: getWriter() writes into a buffer that sendChunk sends
 * as one chunk; sendResult sends what is left and ends the reply.
 */
package inform.agent;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class RequestResult {
	private final Request request;
	private ByteArrayOutputStream buffer;
	private TaggedWriter writer;
	private final int size;

	public RequestResult(Request request) {
		this(request, 1024);
	}

	public RequestResult(Request request, int size) {
		this.request = request;
		this.size = size;
		buffer = new ByteArrayOutputStream(size);
		writer = new TaggedWriter(buffer);
	}

	public TaggedWriter getWriter() {
		return writer;
	}

	public void sendChunk() throws IOException {
		writer.flush();
		request.sendChunk(buffer.internalBuffer(), buffer.size());
		buffer = new ByteArrayOutputStream(size);
		writer = new TaggedWriter(buffer);
	}

	public void sendResult() throws IOException {
		writer.flush();
		if (buffer.size() > 0) {
			request.sendResult(buffer.internalBuffer(), buffer.size());
		} else {
			request.sendResult();
		}
	}
}
