/*
 * Answers a request to export one metadata node as a series of tagged chunks. The node's order
 * number always comes first. Then, depending on the node's type and class, the reply carries its
 * attributes, its DSL text or raw binary content, and its shared attributes. Each private sender
 * writes exactly one tag into the shared RequestResult and flushes it with sendChunk, so the call
 * order in execute is the order in which the client receives the chunks. sendResult closes the
 * reply.
 */
package inform.agent.mtd.request;

import inform.adt.Memory;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.obj.attr.DAttributes;

public class ExportAssembly extends Request {
	
	/**
	 * The client tells chunks apart only by these tag numbers, so each value must stay stable.
	 */
	public final int TAG_ASSEMBLY_ATTRIBUTES      = 1;
	public final int TAG_ASSEMBLY_DSL_CONTENT     = 2;
	public final int TAG_ASSEMBLY_BIN_CONTENT     = 3;
	public final int TAG_ASSEMBLY_SHARED_ATTRIBUTES = 4;
	public final int TAG_ASSEMBLY_ORDER_NO        = 5;
	
	public ExportAssembly(RequestHeader rq) {
		super(rq, RequestDuration.COMPLEX);
	}

	@Override
	public void execute() throws Throwable {
        double nodeId = getNodeID();
		Node node = MtdEngine.getValidNode(nodeId);

		// The reply buffer gets 8 * 1024 (8192) as its size argument. The order number is written
		// before any chunk is flushed, so it travels with the first chunk sent.
		RequestResult result = new RequestResult(this, 8 * 1024);
		result.getWriter().putInt32(TAG_ASSEMBLY_ORDER_NO, node.getOrderNo());
		
		DAttributes attributes = node.getAttributesObjectPresentation();

		if(node.getType() == Node.TYPE_FOLDER) {
			sendAttributes(attributes, result);
		} else {
			
			// For unsupported DSL types and for BasicNodes, attributes are sent only when unshared
			// ones exist, because the shared ones follow in their own chunk. Any other node class
			// sends the full attribute text instead.
			if(DslRuntime.isUnsupportedDslPresentation( node.getType() )) {
				if (attributes.containsUnsharedAttr()) {
					sendAttributes(attributes, result);
				}
				sendNodeContent(node, result);
			}
			else if (node instanceof BasicNode) {
				if(attributes.containsUnsharedAttr()) {
					sendAttributes(attributes, result);
				}
				sendDslContent((BasicNode)node, result);
			} else {
				sendAttributes(attributes, result);
			}
			sendSharedAttributes(attributes, result);
		}

		result.sendResult();
	}

	private void sendAttributes(final DAttributes attributes, final RequestResult result) throws Exception {
		StringBuilder text = new StringBuilder();
		attributes.storeTextContent(0, text, 0, false);			
		result.getWriter().putRaw(TAG_ASSEMBLY_ATTRIBUTES, text.toString().getBytes(TaggedWriter.UTF8));
		result.sendChunk();
	}
	
	private void sendSharedAttributes(final DAttributes attributes, final RequestResult result) throws Exception {
		StringBuilder text = new StringBuilder();
		attributes.storeSharedAttributes(text);			
		result.getWriter().putRaw(TAG_ASSEMBLY_SHARED_ATTRIBUTES, text.toString().getBytes(TaggedWriter.UTF8));
		result.sendChunk();
	}
	
	private void sendNodeContent(Node node, RequestResult result) throws Exception {
		if(node instanceof BasicNode) {
			BasicNode basicNode = (BasicNode)node;
			// Stored DSL text wins over binary content. Binary is written only when Memory.isVoid
			// says it is not empty, yet a chunk is flushed either way. A node that is not a
			// BasicNode sends nothing and flushes nothing.
			BasicNode.NodeContent nodeContent = basicNode.getNodeContent( 0.0, true );
			if(nodeContent.dslContent == null) {
				if(!Memory.isVoid(nodeContent.content)) {
					result.getWriter().putRaw(TAG_ASSEMBLY_BIN_CONTENT, nodeContent.content);
				}
			} else {
				result.getWriter().putRaw(TAG_ASSEMBLY_DSL_CONTENT, nodeContent.dslContent.getBytes(TaggedWriter.UTF8));
			}
			result.sendChunk();
		}
	}
	
	private void sendDslContent(final BasicNode node, final RequestResult result) throws Exception {
		BasicNode.NodeContent nodeContent = node.getNodeContent( 0.0, true );
		String dsl;
		// When no DSL text is stored, the binary content is converted to DSL for this node's type
		// and id, so this path always produces a DSL chunk.
		if(nodeContent.dslContent == null) {
			StringBuilder sb = new StringBuilder();
			DslRuntime.convertToDslPresentation(this, node.getType(), node.getId(), nodeContent.content, sb);
			dsl = sb.toString();
		} else {
			dsl = nodeContent.dslContent;
		}
		result.getWriter().putRaw(TAG_ASSEMBLY_DSL_CONTENT, dsl.getBytes(TaggedWriter.UTF8));
		result.sendChunk();
	}

	
}
