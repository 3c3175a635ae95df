/*
 * A request as it arrives in tagRequestHeader: its id, command, node id and content, with the
 * client that sent it.
 */
package inform.agent;

import inform.adt.taggedio.TaggedReader;
import inform.agent.net.Client;

import java.io.IOException;

/**
 * Filled by parse from a tagged header; a field whose tag is absent keeps its default, 0 for the
 * numbers and an empty array for content.
 */
public class RequestHeader {
	public static final int TAG_REQUEST_ID = 1;
	public static final int TAG_COMMAND = 2;
	public static final int TAG_NODE_ID = 3;
	public static final int TAG_CONTENT = 4;

	public final Client client;
	public int requestId;
	public int command;
	public double nodeId;
	public byte[] content = new byte[0];

	public RequestHeader(Client client) {
		this.client = client;
	}

	public static RequestHeader parse(Client client, byte[] header) throws IOException {
		RequestHeader rq = new RequestHeader(client);
		TaggedReader in = new TaggedReader(header);
		// Tags are handled in stream order: a tag the switch does not name is ignored, and a tag
		// given twice leaves its last value.
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case TAG_REQUEST_ID:
					rq.requestId = in.getInt();
					break;
				case TAG_COMMAND:
					rq.command = in.getInt();
					break;
				case TAG_NODE_ID:
					rq.nodeId = in.getDouble();
					break;
				case TAG_CONTENT:
					rq.content = in.getRaw();
					break;
			}
		}
		return rq;
	}
}
