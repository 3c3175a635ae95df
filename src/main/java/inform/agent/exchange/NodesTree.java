/*
 * The nodes chosen for an exchange and the tree they form. A subclass fills _nodes (and the table
 * and database lists) and calls buildTree, which links each node under its parent when the parent
 * is in the list; the others are the roots, in list order.
 */
package inform.agent.exchange;

public abstract class NodesTree {
	protected ExchangeSettings _settings;
	protected final ExportNodesList _nodes = new ExportNodesList();
	protected final ExportNodesList _tableNodes = new ExportNodesList();
	protected final ExportNodesList _databaseNodes = new ExportNodesList();
	private final ExportNodesList _rootNodes = new ExportNodesList();
	protected boolean _isBuild;

	public boolean isBuild() {
		return _isBuild;
	}

	public void clear() {
		_nodes.clear();
		_tableNodes.clear();
		_databaseNodes.clear();
		_rootNodes.clear();
		_isBuild = false;
	}

	protected void buildTree() {
		_rootNodes.clear();
		for (ExchangeNode node : _nodes) {
			node.children().clear();
		}
		for (ExchangeNode node : _nodes) {
			ExchangeNode parent = _nodes.findNode(node.nodeRecord().getParentId());
			if (parent != null && parent != node) {
				parent.children().addNode(node);
			} else {
				_rootNodes.addNode(node);
			}
		}
	}

	public ExportNodesList nodes() {
		return _nodes;
	}

	public ExportNodesList rootNodes() {
		return _rootNodes;
	}

	public ExportNodesList databaseNodes() {
		return _databaseNodes;
	}

	public abstract boolean fitsMUserFilter(double modUser);

	public abstract boolean fitsIDFilter(double id);
}
