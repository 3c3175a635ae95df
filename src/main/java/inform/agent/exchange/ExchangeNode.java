/*
 * A node of an exchange tree: the record of the metadata node, the nodes linked under it, the
 * entry path it was exported under and the count of its data entries.
 */
package inform.agent.exchange;

import inform.agent.mtd.NodeRecord;

public class ExchangeNode {
	private final NodeRecord nodeRecord;
	private final ExportNodesList children = new ExportNodesList();
	private String entryPath;
	private int dataEntryCount;

	public ExchangeNode(NodeRecord nodeRecord) {
		this.nodeRecord = nodeRecord;
	}

	public NodeRecord nodeRecord() {
		return nodeRecord;
	}

	public ExportNodesList children() {
		return children;
	}

	public String entryPath() {
		return entryPath;
	}

	public void entryPath(String entryPath) {
		this.entryPath = entryPath;
	}

	public int dataEntryCount() {
		return dataEntryCount;
	}

	public void dataEntryCount(int dataEntryCount) {
		this.dataEntryCount = dataEntryCount;
	}
}
