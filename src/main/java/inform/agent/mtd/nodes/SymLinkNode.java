/*
 * A link to another node (type 2); ref_node_id names the target.
 */
package inform.agent.mtd.nodes;

public class SymLinkNode extends Node {

	public double getRefNodeId() {
		return refNodeId;
	}
}
