/*
 * A metadata node, as a row of the nodes table. MtdEngine creates the class that fits its type:
 * SymLinkNode for links, AccountNode for accounts, BasicNode for nodes with content and Node
 * itself for folders and system nodes. Times are epoch milliseconds.
 */
package inform.agent.mtd.nodes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.obj.attr.DAttributes;
import inform.agent.net.Client;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Node {
	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_SYSTEM = 1;
	public static final int TYPE_LINK = 2;
	public static final int TYPE_ACCOUNT = 3;

	protected double id;
	protected double parentId;
	protected int type;
	protected String name;
	protected int orderNo;
	protected long created;
	protected long modified;
	protected long attrModified;
	protected double modUser;
	protected double refNodeId;
	protected String assembly;
	protected boolean deleted;

	/**
	 * The node of the current row of a query over the nodes table's columns, in their order.
	 */
	public static Node create(ResultSet rs) throws SQLException {
		int type = rs.getInt("type");
		Node node;
		switch (type) {
			case TYPE_FOLDER:
			case TYPE_SYSTEM:
				node = new Node();
				break;
			case TYPE_LINK:
				node = new SymLinkNode();
				break;
			case TYPE_ACCOUNT:
				node = new AccountNode();
				break;
			default:
				node = new BasicNode();
		}
		node.id = rs.getDouble("id");
		node.parentId = rs.getDouble("parent_id");
		node.type = type;
		node.name = rs.getString("name");
		node.orderNo = rs.getInt("order_no");
		node.created = rs.getLong("created");
		node.modified = rs.getLong("modified");
		node.attrModified = rs.getLong("attr_modified");
		node.modUser = rs.getDouble("mod_user");
		node.refNodeId = rs.getDouble("ref_node_id");
		node.assembly = rs.getString("assembly");
		node.deleted = rs.getBoolean("deleted");
		return node;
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

	public int getOrderNo() {
		return orderNo;
	}

	public long getCreationTime() {
		return created;
	}

	/** The time the content last changed. */
	public long lastModificationTime() {
		return modified;
	}

	public long getModificationAttributeTime() {
		return attrModified;
	}

	public double getModificationUserId() {
		return modUser;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/** A node of an assembly belongs to it and is not edited through the server. */
	public boolean isAssembly() {
		return assembly != null;
	}

	public void getNodeRecord(NodeRecord record) {
		record.assign(new NodeRecord(id, parentId, type, name, modified, modUser));
	}

	/**
	 * The ids of the children that are not deleted, by order number.
	 */
	public double[] getChildren(Connector.Metabase c) throws SQLException {
		List<Double> ids = new ArrayList<>();
		try (PreparedStatement st = c.prepare(
				"SELECT id FROM nodes WHERE parent_id = ? AND deleted = FALSE ORDER BY order_no, id", id);
			 ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				ids.add(rs.getDouble(1));
			}
		}
		return ids.stream().mapToDouble(Double::doubleValue).toArray();
	}

	public DAttributes getAttributesObjectPresentation() throws SQLException {
		return DAttributes.load(id);
	}

	/**
	 * Writes the node for replication: its attributes' text under tag, its content under 14 and,
	 * under 35, a nested stream with a double 1 per deleted child. Returns the pin id of the change
	 * history entry written, always 0: the metabase keeps no change history.
	 */
	public double replicationStore(TaggedWriter writer, int tag, Connector.Metabase connector, Client client)
			throws IOException, SQLException {
		StringBuilder attributes = new StringBuilder();
		DAttributes attr = getAttributesObjectPresentation();
		attr.storeTextContent(0, attributes, 0, false);
		attr.storeTextContent(0, attributes, 0, true);
		writer.putString(tag, attributes.toString());
		if (this instanceof BasicNode basic) {
			byte[] content = basic.getNodeContent(0, false).getBinaryContent();
			if (content != null) {
				writer.putRaw(14, content);
			}
		}
		ByteArrayOutputStream deleted = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(deleted);
		try (PreparedStatement st = connector.prepare(
				"SELECT id FROM nodes WHERE parent_id = ? AND deleted = TRUE ORDER BY id", id);
			 ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				w.putDouble(1, rs.getDouble(1));
			}
		}
		if (deleted.size() > 0) {
			writer.putRaw(35, deleted);
		}
		return 0;
	}

	/**
	 * The node that ref_node_id names, when it has content; null otherwise.
	 */
	public BasicNode getRefNode() {
		if (refNodeId == 0) {
			return null;
		}
		Node node = MtdEngine.getNode(refNodeId);
		return node instanceof BasicNode basic ? basic : null;
	}
}
