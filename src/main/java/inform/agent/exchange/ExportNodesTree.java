/*
 * Collects, under one user's security session, the metadata nodes to export from a list of root
 * ids, then builds the tree from them. findNodesForExport checks that each root exists and is
 * accessible. It adds the root through processRootNode and, when child processing is on, walks its
 * descendants or link target through addChildren and addNodePointedByLink, filtering by type and
 * time. It then either repeats addDependencies until a pass adds nothing, or adds only type-10
 * dependencies, before buildTree runs. Matches go into _nodes and, for non-link nodes of type 12
 * or 10, also into _tableNodes or _databaseNodes.
 */
package inform.agent.exchange;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.SymLinkNode;
import inform.agent.mtd.request.NodeDependeceEngine;
import inform.agent.net.Security;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Дерево экспорта.
 */
public class ExportNodesTree extends NodesTree {

    /**
     * Used by isAccessible and getChildren, which both assert it is non-null before computing an
     * access mask.
     */
    private final Security _security; //сессия безопасности для экспорта от лица пользователя
    private double[] lastRoots = null; //список id корневых нод при первом поиске для экспорта. В дальнейшем сохраняется для повторного перестроения дерева.

    public ExportNodesTree(ExchangeSettings settings, Security security) {
        this._settings = settings;
        _security = security;
    }

    /**
     * Stays empty until findNodesForExport has run once; after that it repeats the search with the
     * stored roots and the current _settings, so settings changed in between take effect.
     */
    public void rebuild() {
        clear();
        if (lastRoots != null)
            findNodesForExport(lastRoots);
    }

    /**
     * Находит ноды для экспорта при текущих настройках фильтра.
     * После этого вызова в списке _nodes находятся все ноды, которые подходят по фильтрам.
     *
     * @param hierarchyRoots - список api ID нод, с которых надо начать экспорт
     */
    public void findNodesForExport(double[] hierarchyRoots) {
        // Stored before any lookup, so rebuild reuses these roots even if this call throws below.
        lastRoots = hierarchyRoots;
        // A second call starts from a cleared tree instead of merging into the previous result.
        if (isBuild()) {
            clear();
        }

        try {
            // A missing or inaccessible root aborts the whole search with an exception, unlike
            // descendants and link targets, which are skipped silently.
            for (double id : hierarchyRoots) {
                Node node = MtdEngine.getNode(id);
                if (node == null) {
                    throw new InformException("Не найден экспортируемый узел: " + NumberConverter.doubleToString(id));
                }
                if (!isAccessible(node)) {
                    throw new InformException("Нет доступа к экспортируемому узлу: " + NumberConverter.doubleToString(id));
                }
                processRootNode(node);
            }
            // With neither link tracking nor search data requested, dependencies are not followed
            // recursively; only type-10 dependencies are added, in one pass over all collected
            // nodes.
            if (!_settings.exportTrackLinks  && !_settings.exportSearchesData) {
                addReferencedDatabases();
            } else {
                //нам надо искать рекурсивно добавленные зависимости
                int startWithNodeIndex = 0;
                int prevNodesCount;
                // Each pass checks only the nodes added since the previous pass, and the loop
                // stops when a pass adds nothing. Example: the roots yield 5 nodes; pass one
                // checks indices 0..4 and adds 3; pass two checks 5..7 and adds none, so the loop
                // ends with 8 nodes.
                do {
                    prevNodesCount = _nodes.size();
                    addDependencies(startWithNodeIndex, _settings.nodesTypesFilter);
                    startWithNodeIndex = prevNodesCount;
                } while (prevNodesCount != _nodes.size());

                if (!fitsTypeFilter(10)) {
                    addReferencedDatabases();
                }
            }

        } catch (Exception ex) {
            // Any failure, including the not-found and access errors above, is rethrown through
            // InformException.wrap, and neither buildTree nor the built flag is reached.
            throw InformException.wrap(ex);
        }

        // Runs only after every root, descendant and dependency has been collected; _isBuild then
        // tells a later call to clear first.
        buildTree();
        _isBuild = true;
    }

    /**
     * Adds the root only if it passes the type, time, modifying-user and id filters. Its children
     * or link target are still walked when exportProcessChildNodes is set, even if the root itself
     * was rejected. The user and id filters are applied only here, to roots.
     */
    private void processRootNode(Node root) throws Exception {
        boolean isSymLink = (root instanceof SymLinkNode);
        if (fitsTypeFilter(root.getType())
                && fitsMTimeFilter(DateTime.fromUnixTime(root.getCreationTime()),
                        DateTime.fromUnixTime(root.lastModificationTime()),
                        DateTime.fromUnixTime(root.getModificationAttributeTime()))
                && fitsMUserFilter(root.getModificationUserId())
                && fitsIDFilter(root.getId())) {

            NodeRecord nodeRecord = new NodeRecord();
            root.getNodeRecord(nodeRecord);
            ExchangeNode node = new ExportNode(nodeRecord);
            _nodes.addNode(node);
            if (!isSymLink) {
                // A symbolic link is listed in _nodes but never in _tableNodes or _databaseNodes,
                // whatever its type.
                if (root.getType() == 12) {
                    _tableNodes.addNode(node);
                }
                if (root.getType() == 10) {
                    _databaseNodes.addNode(node);
                }
            }
        }
        if (_settings.exportProcessChildNodes) {
            if (isSymLink) {
                // For a link, its own children are not walked; the node it refers to is added and
                // walked instead.
                addNodePointedByLink(((SymLinkNode) root).getRefNodeId());
            } else {
                addChildren(root.getId());
            }
        }
    }

    /**
     * TYPE_SYSTEM is always rejected. A null or empty filter accepts everything else, and so does
     * a filter holding only TYPE_SYSTEM. Example: filter {12} accepts 12 and rejects 10; filter
     * {TYPE_SYSTEM} accepts both.
     */
    private boolean fitsTypeFilter(int nodeTypeId) {
        if (nodeTypeId == Node.TYPE_SYSTEM) {
            // узлы типа 1 не экспортируются
            return false;
        }

        if (_settings.nodesTypesFilter == null || _settings.nodesTypesFilter.empty()) {
            return true;
        }

        if (_settings.nodesTypesFilter.size() == 1 && _settings.nodesTypesFilter.contains(Node.TYPE_SYSTEM)) {
            return true;
        }

        return _settings.nodesTypesFilter.contains(nodeTypeId);
    }

    /**
     * A zero exportChangedSince disables the check. ecAll keeps a node if any of its creation,
     * content or attribute times is at or after the threshold; ecContentOnly looks only at content
     * time; any other mode keeps everything.
     */
    private boolean fitsMTimeFilter(double creationTime, double contentTime, double attributeTime) {
        if (_settings.exportChangedSince == 0.0) {
            return true;
        }

        switch (_settings.exportChanges) {
            case ecAll:
                double maxTime = Math.max(Math.max(creationTime, contentTime), attributeTime);
                return (maxTime >= _settings.exportChangedSince);
            case ecContentOnly:
                return (contentTime >= _settings.exportChangedSince);
            default:
                return true;
        }
    }

    @Override
    public boolean fitsMUserFilter(double modUser) {
        // A null list disables the filter, but an empty list rejects every node because the loop
        // finds no match. Matching is a linear scan with exact double equality.
        if (_settings.exportUsersFilter == null) {
            return true;
        }

        for (double uid : _settings.exportUsersFilter.toArray()) {
            if (uid == modUser)
                return true;
        }

        return false;
    }

    @Override
    public boolean fitsIDFilter(double id) {
        // Same rules as fitsMUserFilter, applied to the node id.
        if (_settings.exportIdFilter == null) {
            return true;
        }

        for (double eid : _settings.exportIdFilter.toArray()) {
            if (eid == id)
                return true;
        }

        return false;
    }

    //добавляет узел, на который указывает ссылка
    private void addNodePointedByLink(double nodeId) throws Exception {
        try {
            Node node = MtdEngine.getNode(nodeId);
            if (node == null || !isAccessible(node)) {
                return;
            }

            if (fitsTypeFilter(node.getType())
                    && fitsMTimeFilter(DateTime.fromUnixTime(node.getCreationTime()),
                            DateTime.fromUnixTime(node.lastModificationTime()),
                            DateTime.fromUnixTime(node.getModificationAttributeTime()))) {

                if (_nodes.findNode(nodeId) == null) {
                    boolean isSymLink = (node instanceof SymLinkNode);
                    NodeRecord nodeRecord = new NodeRecord();
                    node.getNodeRecord(nodeRecord);
                    ExchangeNode expNode = new ExportNode(nodeRecord);
                    _nodes.addNode(expNode);
                    if (!isSymLink) {
                        if (node.getType() == 12) {
                            _tableNodes.addNode(expNode);
                        }
                        if (node.getType() == 10) {
                            _databaseNodes.addNode(expNode);
                        }

                        if (_settings.exportProcessChildNodes) {
                            addChildren(node.getId());
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // Only IOException is wrapped here; other exceptions propagate as declared.
            throw InformException.wrap(ex);
        }
    }

    private boolean isAccessible(Node node) throws Exception {
        assert(_security != null);
        // The decision rests solely on AccessMask.accessDenied over the mask the session computes
        // for this node; getChildren repeats the same test inline.
        int aMask = _security.accessMask(node);
        return !AccessMask.accessDenied(Integer.MIN_VALUE, aMask);
    }

    /**
     * Returns null only for a null node. Child ids are read over a read-only metabase connection
     * and resolved through MtdEngine; unresolved or inaccessible children are dropped, so their
     * subtrees are never visited.
     */
    private List<Node> getChildren(Node node) throws SQLException {
        if (node == null) {
            return null;
        }

        List<Node> result = new ArrayList<>();

        try (Connector.Metabase c =
                new Connector.Metabase("ExportNodesTree.getChildren()")) {

            c.markAsReadonly();

            double[] children = node.getChildren(c);

            for (double childId : children) {
                Node childNode = MtdEngine.getNode(childId);
                if (childNode != null) {
                    assert(_security != null);
                    int aMask = _security.accessMask(childNode);
                    if (!AccessMask.accessDenied(Integer.MIN_VALUE, aMask)) {
                        result.add(childNode);
                    }
                }
            }
            // Reached only on normal completion; on an exception, try-with-resources closes the
            // connection without this commit.
            c.commit();
        }
        return result;
    }

    //добавляет потомков ноды
    private void addChildren(double parentId) throws Exception {
        List<Node> children = getChildren(MtdEngine.getNode(parentId));
        if (children == null || children.isEmpty()) {
            return;
        }

        for (Node node : children) {
            if (node.getType() == Node.TYPE_SYSTEM) {
                continue;
            }

            if (_nodes.findNode(node.getId()) != null) {
                continue;
            }

            boolean isSymLink = (node instanceof SymLinkNode);
            if (fitsTypeFilter(node.getType())
                    && fitsMTimeFilter(DateTime.fromUnixTime(node.getCreationTime()),
                            DateTime.fromUnixTime(node.lastModificationTime()),
                            DateTime.fromUnixTime(node.getModificationAttributeTime()))) {

                NodeRecord nodeRecord = new NodeRecord();
                node.getNodeRecord(nodeRecord);
                ExchangeNode expNode = new ExportNode(nodeRecord);
                _nodes.addNode(expNode);
                if (!isSymLink) {
                    if (node.getType() == 12) {
                        _tableNodes.addNode(expNode);
                    }
                    if (node.getType() == 10) {
                        _databaseNodes.addNode(expNode);
                    }

                    if (_settings.exportProcessChildNodes) {
                        addChildren(node.getId());
                    }
                }
            } else if (_settings.exportProcessChildNodes && !isSymLink) {
                addChildren(node.getId());
            }
        }
    }

    //возвращает список нод от которых зависит входящий список
    private List<Node> getNodesDependency(double[] nodeIds, IntegerSet typeFilter) throws Exception {
        DoubleSet set = new DoubleSet();
        List<Node> result = new ArrayList<>();
        if (nodeIds == null || nodeIds.length == 0) {
            return result;
        }

        try (Connector.Metabase connector = new Connector.Metabase("ExportNodesTree.getNodesDependency()")) {
            //Собираем зависимости искомых нод.
            for (double nodeId : nodeIds) {
                NodeDependeceEngine.getNodeDependencies(nodeId, set);
            }

            if (typeFilter != null && !typeFilter.empty()) {
                //Создаем маску типов
                BitSet types = new BitSet(128);
                for (int filter : typeFilter.toArray()) {
                    types.set(filter);
                }
                //Формируем список зависимых узлов для запроса.
                ArrayList<MetadataNodeReader.NodeAndType> validNodes = new ArrayList<>();
                MetadataNodeReader.getValidNodesFiltered(null, set,	types,
                        connector, validNodes);
                //Добавляем к результирующей коллекции
                if (!validNodes.isEmpty()) {
                    for (MetadataNodeReader.NodeAndType nodeAndType : validNodes) {
                        Node node = MtdEngine.getNode(nodeAndType.nodeId);
                        if (node != null) {
                            result.add(node);
                        }
                    }
                }

            } else {
                //Формируем список зависимых узлов для запроса.
                DoubleList validNodes = new DoubleList(1);
                MetadataNodeReader.getValidNodes(null, set,
                        connector, validNodes);
                //Добавляем к результирующей коллекции
                if (!validNodes.empty()) {
                    for (double id : validNodes.toArray()) {
                        Node node = MtdEngine.getNode(id);
                        if (node != null) {
                            result.add(node);
                        }
                    }
                }

            }
        }

        return result;
    }

    /**
     * Checks only the _nodes entries from startNodeIndex to the end. A dependency must pass the
     * type and time filters and be absent from _nodes, and every one added is flagged
     * isDependency.
     */
    private void addDependencies(int startNodeIndex, IntegerSet typeFilter) throws Exception {
        if (startNodeIndex >= _nodes.size()) {
            return;
        }

        double[] nodeIDsToCheck = new double[_nodes.size() - startNodeIndex];
        for (int i = startNodeIndex; i < _nodes.size(); i++) {
            nodeIDsToCheck[i - startNodeIndex] = _nodes.get(i).nodeRecord().getId();
        }
        List<Node> nodesDependency = getNodesDependency(nodeIDsToCheck, typeFilter);
        if (nodesDependency != null) {
            for (Node node : nodesDependency) {
                if (fitsTypeFilter(node.getType())
                        && fitsMTimeFilter(DateTime.fromUnixTime(node.getCreationTime()),
                                DateTime.fromUnixTime(node.lastModificationTime()),
                                DateTime.fromUnixTime(node.getModificationAttributeTime()))) {
                    if (_nodes.findNode(node.getId()) == null) {
                        // Normally the dependency joins _nodes, and type 10 also joins
                        // _databaseNodes. When search data is exported without link tracking, only
                        // type 12 joins _nodes; type 10 goes only to _databaseNodes and other
                        // types are dropped, so type 10 never extends the pass loop.
                        if (!_settings.exportSearchesData || _settings.exportTrackLinks || node.getType() == 12) {
                            NodeRecord nodeRecord = new NodeRecord();
                            node.getNodeRecord(nodeRecord);
                            ExportNode expNode = new ExportNode(nodeRecord);
                            expNode.isDependency = true;
                            _nodes.addNode(expNode);
                            if (node.getType() == 10) {
                                _databaseNodes.addNode(expNode);
                            }
                        }
                        else {
                            if (node.getType() == 10) {
                                // These nodes are absent from _nodes, so the earlier findNode
                                // check doesn't stop them repeating across passes; _databaseNodes
                                // is checked instead.
                                if (_databaseNodes.findNode(node.getId()) == null) {
                                    NodeRecord nodeRecord = new NodeRecord();
                                    node.getNodeRecord(nodeRecord);
                                    ExportNode expNode = new ExportNode(nodeRecord);
                                    expNode.isDependency = true;
                                    _databaseNodes.addNode(expNode);
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * A single pass from index 0 over every collected node, with the dependency query limited to
     * type 10.
     */
    private void addReferencedDatabases() throws Exception {
        IntegerSet typeFilter = new IntegerSet();
        typeFilter.add(10);
        addDependencies(0, typeFilter);//ищем базы.
    }
}
