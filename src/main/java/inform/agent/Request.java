/*
 * One client request: execute() does its work and answers through sendChunk, sendResult or
 * sendError. The reply is tagResultHeader, then a tagContent per chunk and tagEndOfResult, or
 * tagResultError in place of the end. run() executes it and answers an error that escapes as
 * tagResultError.
 */
package inform.agent;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.Client;
import inform.agent.net.ClientProtocol;
import inform.agent.scripts.SSContext;

import java.io.IOException;

public abstract class Request {
	protected final RequestHeader header;
	protected final RequestDuration duration;
	/** The context the request runs in. */
	protected final SSContext ssContext;
	private boolean headerSent;
	private boolean finished;

	protected Request(RequestHeader rq, RequestDuration duration) {
		this.header = rq;
		this.duration = duration;
		this.ssContext = new SSContext(rq.client);
	}

	public abstract void execute() throws Throwable;

	public Client client() {
		return header.client;
	}

	public double getNodeID() {
		return header.nodeId;
	}

	public TaggedReader createRequestContentReader() {
		return new TaggedReader(header.content);
	}

	/**
	 * Executes the request and makes sure it is answered.
	 */
	public void run() {
		long start = System.currentTimeMillis();
		try {
			execute();
			if (!finished) {
				sendResult();
			}
		} catch (CancelRequestException e) {
			// already answered
		} catch (Throwable e) {
			Core.logger.warn("Ошибка запроса {}: {}", getClass().getName(), e.toString());
			try {
				if (!finished) {
					sendErrorItem(e.getMessage() != null ? e.getMessage() : e.toString());
				}
			} catch (IOException io) {
				Core.logger.warn("Ответ не отправлен: {}", io.getMessage());
			}
		}
		long elapsed = System.currentTimeMillis() - start;
		if (elapsed > duration.expectedMillis) {
			Core.logger.info("Запрос {} выполнялся {} мс", getClass().getSimpleName(), elapsed);
		}
	}

	private interface Items {
		void write(TaggedWriter out) throws IOException;
	}

	private void send(Items items) throws IOException {
		if (finished) {
			throw new IllegalStateException("Ответ на запрос уже отправлен");
		}
		client().getSession().send(out -> {
			if (!headerSent) {
				ByteArrayOutputStream rh = new ByteArrayOutputStream();
				TaggedWriter w = new TaggedWriter(rh);
				w.putInt32(RequestHeader.TAG_REQUEST_ID, header.requestId);
				out.putRaw(ClientProtocol.tagResultHeader, rh);
				headerSent = true;
			}
			items.write(out);
		});
	}

	public void sendChunk(byte[] data, int size) throws IOException {
		send(out -> out.putRaw(ClientProtocol.tagContent, data, size));
	}

	public void sendResult() throws IOException {
		send(out -> out.putEmpty(ClientProtocol.tagEndOfResult));
		finished = true;
	}

	public void sendResult(byte[] data, int size) throws IOException {
		send(out -> {
			out.putRaw(ClientProtocol.tagContent, data, size);
			out.putEmpty(ClientProtocol.tagEndOfResult);
		});
		finished = true;
	}

	private void sendErrorItem(String message) throws IOException {
		send(out -> out.putString(ClientProtocol.tagResultError, message));
		finished = true;
	}

	/**
	 * Answers the request with the error and ends it.
	 */
	public void sendError(String message, Throwable cause) throws IOException {
		if (cause != null) {
			Core.logger.warn(message, cause);
		}
		sendErrorItem(message);
		throw new CancelRequestException(message);
	}
}
