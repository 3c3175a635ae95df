/*
 * A copy of a node's header fields, as the export keeps it.
 */
package inform.agent.mtd;

/**
 * Fields are package-private, so code in this package reads and sets them directly;
 * Node.getNodeRecord fills a record through assign.
 */
public class NodeRecord {
	double id;
	double parentId;
	int type;
	String name;
	long modificationContentTime;
	double modificationUserId;

	public NodeRecord() {
	}

	public NodeRecord(double id, double parentId, int type, String name, long modificationContentTime,
					  double modificationUserId) {
		this.id = id;
		this.parentId = parentId;
		this.type = type;
		this.name = name;
		this.modificationContentTime = modificationContentTime;
		this.modificationUserId = modificationUserId;
	}

	/**
	 * Copies all six fields, the name by reference, so the target matches the source without
	 * sharing the object.
	 */
	public void assign(NodeRecord other) {
		id = other.id;
		parentId = other.parentId;
		type = other.type;
		name = other.name;
		modificationContentTime = other.modificationContentTime;
		modificationUserId = other.modificationUserId;
	}

	public double getId() {
		return id;
	}

	public double getParentId() {
		return parentId;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/** Epoch milliseconds. */
	public long getModificationContentTime() {
		return modificationContentTime;
	}

	public double getModificationUserId() {
		return modificationUserId;
	}
}
