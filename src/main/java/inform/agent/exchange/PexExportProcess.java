/*
 * Builds an exchange package (a zip archive) from an export tree. prepareExport walks the tree,
 * gives every selected node a unique entry name and sorts nodes into content entries and
 * table-data entries. doExecute then emits, through an ExportAction, the folder structure, each
 * node's content, compressed table data blocks, the package metadata and a readme.
 * AddZipEntryAction turns each emitted blob into one zip entry, and createPexContent /
 * createPexFile wrap this in an in-memory archive and record the run in the replication audit
 * journal. Lists, readme text and per-node counters on ExportNode are filled by earlier steps and
 * read by later ones, so the steps must run in doExecute's order.
 */
package inform.agent.exchange;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Memory;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.TimeInfo;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.SendReadyResponse;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.VersionInfo;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.SymLinkNode;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.net.Client;
import inform.agent.replication.DownloadParams;
import inform.agent.replication.TableDataIO;
import inform.agent.scripts.SSContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static inform.agent.exchange.ExchangeConsts.*;

/**
 * One instance serves one export setup. prepareExport clears the lists on every run, but exportId
 * is fixed in the constructor, so repeated runs on the same instance write the same id.
 */
public class PexExportProcess {

  /**
   * Инициализировать сущность
   *
   * @param client  Текущий подключеный клиент, для работы с MTD
   * @param settings настройки выгрузки ПЭКС
   */
  public PexExportProcess(Client client, SSContext ssContext, ExchangeSettings settings, ExportNodesTree exportTree, boolean testMode) {
    // The client is used for the version, session and user name in the readme, for permission
    // checks while reading node content, and as the user in the journal record.
    this.client = client;
    this.ssContext = ssContext;
    this.settings = settings;
    this.exportTree = exportTree;
    readmeContent = new StringBuilder();
    // In test mode the package id is 0, so both the readme line and metadata tag 17 carry 0
    // instead of a value from Core.generateId.
    if (testMode)
      exportId = 0;
    else
      exportId = Core.generateId();
  }

  /**
   * Выгрузить дерево узлов.
   * Вызов метода осуществляет все необходимые задачи по подготовке и выгрузке данных.
   *
   * @param action - класс  обработки экспортируемых данных
   * @return возвращает внутренний идентификатор протокола экспорта (ПЭКС)
   */
  public double doExecute(ExportAction action) throws Exception {
    // A null action produces nothing and returns 0, which is also the id that test mode uses.
    if (action == null) return 0;
    // Resets all lists and computes entry names; every later step iterates only what this step
    // collected.
    prepareExport();
    // The folder hierarchy entry reads exportTree directly and does not depend on the prepared
    // lists.
    exportTreeFoldersContent(action);
    // Node content goes first because it fills pinId, contentSize and deleted-node readme lines,
    // which the readme entries below read.
    for (NodeExportInfo nodeInfo : exportedNodes)
      exportNodeContent(action, nodeInfo);
    // Table data must come before the metadata because it sets dataEntryCount on each node, which
    // the metadata reads for tag 21 and for the hasData flag.
    for (NodeExportInfo nodeInfo : exportedTables)
      exportNodeData(action, nodeInfo);
    // Readme node lines are written only after content and data, so they show the final
    // contentSize, loadedRowCount and pinId.
    for (NodeExportInfo nodeInfo : exportedNodes)
      writeNodeEntry2Readme(nodeInfo);
    // Metadata is emitted after all node and data entries because it lists their entry names and
    // data block counts.
    exportPexMetadataContent(action);
    // The footer counts exportedNodes, that is content entries, not data entries or database
    // nodes.
    finalizeReadmeContent(exportedNodes.size());
    // The readme is built last because every previous step may add lines to readmeContent.
    exportReadmeContent(action);
    return exportId;
  }

  /**
   * Генерация массива байт содержимого пэкса
   *
   * @param baos     выходной массив байт
   * @param fileName наименование файла (используется для сохранения в журнале репликации)
   * @throws Exception ошибка в ходе выгрузки
   */
  private void generatePexContent(ByteArrayOutputStream baos, String fileName) throws Exception {
    Date beginTime = new Date();
    double replicaId;
    // try-with-resources closes the ZipOutputStream before the size is read, so fileSize includes
    // the zip central directory written on close.
    try (ZipOutputStream zos = new ZipOutputStream(baos)) {
      AddZipEntryAction action = new AddZipEntryAction(zos);
      // replicaId is the exportId that doExecute returns; if doExecute throws, the exception
      // escapes and no journal record is written.
      replicaId = doExecute(action);
    }
    baos.flush();
    Date endTime = new Date();
    long fileSize = baos.size();
    // Only successful runs are journaled here, so the success flag is always true. fileName is
    // null for in-memory packages.
    registerInReplicationJournal(beginTime, endTime, replicaId, fileSize, fileName, settings.fileComment, true);
  }

  /**
   * Сгенерировать в памяти пэкс файл с указанными настройками
   */
  public byte[] createPexContent() throws Exception {
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      // A null fileName means the journal record carries no file name.
      generatePexContent(baos, null);
      return baos.toByteArray();
    }
  }

  /**
   * Сгенерировать в файле ПЭКС файл с указанными настройками
   */
  public void createPexFile(String fileName) throws Exception {
    // The whole archive is built in memory first and then written to the resolved path in one
    // write call.
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
         OutputStream os = new FileOutputStream(Core.mountFS.resolve(new File(fileName)))) {
      generatePexContent(baos, fileName);
      // internalBuffer is written with an explicit length because the backing array may be larger
      // than the data it holds.
      os.write(baos.internalBuffer(), 0, baos.size());
    }
  }

//region === Нутренние классы   ================================================

  /**
   * Информация о выгружаемом узле
   */
  private static class NodeExportInfo {
    /**
     * The same ExportNode can appear in two infos, one in exportedNodes and one in exportedTables.
     */
    ExportNode node;
    /**
     * Holds the full archive entry name including the ".cnt" or ".dat" suffix; data blocks append
     * ".N" to it.
     */
    String fileName;
    /**
     * Set by exportNodeContent from tag 19 of the node content; nonzero marks a node taken from
     * change history, which the readme warning lists.
     */
    double pinId = 0;
  }

  /**
   * Действие при добавлении файла в архив
   */
  private static class AddZipEntryAction implements ExportAction {

    /**
     * Инициализировать действие
     *
     * @param zipStream экспортируемый поток
     */
    AddZipEntryAction(ZipOutputStream zipStream) {
      this.zipStream = zipStream;
    }

    /**
     * Внутренний экспортируемый поток
     */
    private final ZipOutputStream zipStream;

    /**
     * Добавить один узел в ПЭКС
     */
    @Override
    public void execute(String name, byte[] data, int size, ExportNode node, boolean /*unused*/ compressed) throws Exception {
      // ZipOutputStream rejects a second entry with the same name, which is why names pass through
      // getUniqueEntryName and data blocks get numeric suffixes.
      ZipEntry entry = new ZipEntry(name);
      zipStream.putNextEntry(entry);
      zipStream.write(data, 0, size);
      zipStream.closeEntry();
    }

  }

  /**
   * Класс для формирования Сжатых пакетов данных, получаемых при отправке данных от сервера экспорта объекта с данными
   */
  private static class SendReadyResponseHost implements SendReadyResponse {
    /**
     * Инициализировать сущность
     *
     * @param action      обработчик успешно отправленных данных
     * @param nodeInfo    экспортируемый узел
     */
    SendReadyResponseHost(ExportAction action, NodeExportInfo nodeInfo) {
      this.action = action;
      this.nodeInfo = nodeInfo;
    }

    /**
     * The action receives each finished data block; nodeInfo supplies the base file name and the
     * node whose dataEntryCount is advanced.
     */
    private final ExportAction action;
    private final NodeExportInfo nodeInfo;
    /**
     * result and compression are replaced after every emitted block, so each block is a separate,
     * complete deflate stream.
     */
    private ByteArrayOutputStream result = new ByteArrayOutputStream();
    private DeflaterOutputStream compression = new DeflaterOutputStream(result);
    /**
     * Stays null until exportNodeData assigns it; notifications that arrive before then are
     * ignored by the guard below.
     */
    private SendReadyTaggedWriter writer = null;

    @Override
    public void notifyReadyToSend() throws Exception {
      // Ignores the callback until a writer is attached, because flushing and resetting need it.
      if (writer == null)
        return;
      writer.flush();
      // Closing the deflater writes its trailer into result; without this the emitted block could
      // not be inflated on its own.
      compression.close();
      // сначала разбираем ответ и после обработки создаем следующий блоб
      int dataEntryCount = nodeInfo.node.dataEntryCount() + 1;
      nodeInfo.node.dataEntryCount(dataEntryCount);
      action.execute(nodeInfo.fileName + "." + dataEntryCount,
              result.internalBuffer(), result.size(),
              nodeInfo.node, true);
      // A fresh buffer and deflater are created because the previous deflater is closed and cannot
      // be reused.
      result = new ByteArrayOutputStream();
      compression = new DeflaterOutputStream(result);
      // Points the writer at the new deflater so that later rows go into the next block.
      writer.reset(compression);
    }
  }

//endregion

//region ========   Настройки экспорта ===========================================

  private final DoubleSet usedNodes = new DoubleSet();
  // Нужно использовать еще отдельный список узлов, для того чтобы поддержать связность имен файлов пэкса,
  // используемую при загрузке из пакета узлов, дерева узлов и и.д. файлов.
  private final ArrayList<NodeExportInfo> exportedNodes = new ArrayList<>();
  /**
   * Only table nodes that passed the data checks in prepareExportNode are listed; exportNodeData
   * runs once per entry.
   */
  private final ArrayList<NodeExportInfo> exportedTables = new ArrayList<>();
  private final Client client;
  private final ExportNodesTree exportTree;
  private final ExchangeSettings settings;
  /**
   * Built only in writeNodeEntry2Readme, starting with the first node that has a pinId; the shown
   * code does not read it back.
   */
  private String warning;
  /**
   * Fixed at construction; written into the readme, metadata tag 17 and the journal record.
   */
  private final double exportId;
  private final StringBuilder readmeContent;
  /**
   * Names already given out in this run; getUniqueEntryName adds to it, and prepareExport clears
   * it.
   */
  private final HashSet<String> usedEntryNames = new HashSet<>();
  private final SSContext ssContext;
  /**
   * Replaced for every table exported through the download path.
   */
  private SendReadyTaggedWriter sendReadyTaggedWriter = null;

  //endregion

//region === Теги ПЭКС файла  ================================================

  /**
   * Тег идентификатора таблицы корня файловой системы поиска
   */
  private static final int TAG_FS_ROOT_TABLE = 1;

//endregion

//region === Работа с выгружаемым деревом  ======================================

  /**
   * Подготовить выгрузку из дерева
   */
  private void prepareExport() {
    // rebuild is called at most once, and only when at least one node in the tree is flagged
    // isExported.
    int cnt = exportTree.nodes().size();
    for (int i = 0; i < cnt; i++) {
      ExchangeNode node = exportTree.nodes().get(i);
      if (node instanceof ExportNode && ((ExportNode) node).isExported) {
        exportTree.rebuild();
        break;
      }
    }

    // ++ подготавливаем информацию для readme.txt
    initReadmeContent();
    // Clearing here lets doExecute run again on the same instance without duplicate entries or
    // names from a previous run.
    usedNodes.clear();
    usedEntryNames.clear();
    exportedNodes.clear();
    exportedTables.clear();
    // подготавливаем информацию в цикле по всем узлам
    int cnt1 = exportTree.rootNodes().size();
    // Each iteration recurses through children, so the whole tree below these starting nodes is
    // prepared.
    for (int i = 0; i < cnt1; i++) {
      ExchangeNode exchangeNode = exportTree.rootNodes().get(i);
      prepareExportNode(exchangeNode, "");
    }
    // -- подготавливаем информацию для readme.txt
  }

  /**
   * Установить в экспортируемый список один узел и расчитать имя для файла по пути узла в дереве
   *
   * @param node узел для экспорта
   * @param path путь к узлу в дереве
   */
  private void prepareExportNode(ExchangeNode node, String path) {
    // Stays empty when the node is not an exported ExportNode, so its children get a bare "\\"
    // prefix instead of this node's path.
    String fileName = "";
    try {
      if (node instanceof ExportNode) {
        // проверить, надо ли выгружать данный узел
        if (settings.exportTrackLinks || !((ExportNode) node).isDependency) {
          NodeRecord nodeInfo = node.nodeRecord();
          double nodeId = nodeInfo.getId();
          // если этот узел уже один раз выгружали, то ничего не делаем
          if (usedNodes.contains(nodeId))
            return;

          // определяем, является ли данный узел ссылкой
          Node n = MtdEngine.getNode(nodeId);
          assert n != null;
          // Symbolic links never export table data, even when they point to a table.
          boolean isSymLink = n instanceof SymLinkNode;
          ExportNode exportNode = (ExportNode) node;
          // выгружать ли данные для таблиц
          boolean allOrEtalon = settings.exportData == ExchangeSettings.DataExportType.etAll ||
                  settings.exportData == ExchangeSettings.DataExportType.etEtalon;
          // A per-node data setting is honoured only when the global mode is etParticularly.
          boolean useDataSpecificDRT = (exportNode.specificDRT == ExportNode.DataReplicationType.drtData ||
                  exportNode.specificDRT == ExportNode.DataReplicationType.drtDataOnly) &&
                  settings.exportData == ExchangeSettings.DataExportType.etParticularly;
          // Type 12 nodes are the ones that exportNodeData treats as tables; all four conditions
          // must hold for a ".dat" entry.
          boolean isDataExported =
                  (nodeInfo.getType() == 12) &&
                          !isSymLink &&
                          (useDataSpecificDRT || allOrEtalon) &&
                          fitsDatabasesDataFilter(node);

          // The path already holds the parent's name, so "Folder" followed by child "a/b" gives
          // "Folder\\a_b"; a clash appends the node id.
          fileName = getUniqueEntryName(nodeInfo.getId(), path + translateFileNameChars(nodeInfo.getName()));
          // The ".cnt" entry holds the node's content; a table's data uses the same base name with
          // ".dat".
          String entryName = fileName + CONTENT_ENTRY_EXT;
          NodeExportInfo info = new NodeExportInfo();
          info.node = (ExportNode) node;
          info.fileName = entryName;
          exportedNodes.add(info);
          // The id is recorded only after the node is added, so an exception before this point
          // leaves the node free to be tried again.
          usedNodes.add(nodeId);
          // если выгрузили звгловок таблицы, то нужно добавить и ее имя
          if (isDataExported) {
            NodeExportInfo dataInfo = new NodeExportInfo();
            dataInfo.node = (ExportNode) node;
            dataInfo.fileName = fileName + DATA_ENTRY_EXT;
            exportedTables.add(dataInfo);
          }
        }
      }

      ExportNodesList children = node.children();
      int cnt = children.size();
      // fileName already contains the full path, so descendants nest under it with a backslash
      // separator.
      for (int i = 0; i < cnt; i++)
        prepareExportNode(children.get(i), fileName + "\\");

    } catch (Exception ex) {
      // Any failure, including a permission refusal from reading content, is only logged; this
      // node and the children not yet visited are left out.
      Core.logger.error(String.format("Ошибка подговки узла [%s] для экспорта",
              NumberConverter.doubleToString(node.nodeRecord().getId())), ex);
    }
  }
  //endregion

  //region === Формирование терста Readme файла и запись узлов  =======================

  private void initReadmeContent() {
    // Resets the text so a repeated run starts a new readme.
    readmeContent.setLength(0);
    TimeInfo tiCreated = new TimeInfo();
    // Creation time is taken at preparation time, formatted as day.month.year hour:minute.
    DateTime.toTimeInfo(DateTime.fromUnixTime(new java.util.Date().getTime()), tiCreated);
    readmeContent.append("Создан ")
            .append(String.format("%02d.%02d.%04d %02d:%02d",
                    tiCreated.getDay(), tiCreated.getMonth(), tiCreated.getYear(), tiCreated.getHour(), tiCreated.getMinute()))
            .append("; идентификатор ").append(NumberConverter.doubleToString(exportId)).append("\n");

    readmeContent.append("Клиент v ").append(client.getVersion().toString()).append("\n");
    VersionInfo serverVersion;
    serverVersion = new VersionInfo(Core.serverVersionMajor, Core.serverVersionMinor, Core.serverVersionRelease);
    readmeContent.append("Сервер v ").append(serverVersion.toString()).append("\n");
    readmeContent.append("Бд \"").append(Ini.AgentName).append("\" ").append(Ini.ServerID).append("\n");
    readmeContent.append("Сессия ").append(NumberConverter.doubleToString(client.getSessionId())).append("\n");

    // Only the itReplace import mode adds a restriction note.
    if (settings.dataImportAction == ExchangeSettings.DataImportType.itReplace)
      readmeContent.append("Загрузка данных возможна только в режиме обновления").append("\n");

    readmeContent.append("Выгрузил(а): ").append(client.getUserName()).append("\n");
    // The comment line is appended even when it is empty, giving an empty line.
    readmeContent.append(settings.fileComment).append("\n");
  }

  /**
   * Записать экспортируемый узел в readme
   *
   * @param info информация об узле, данные которого экспортируются
   */
  private void writeNodeEntry2Readme(NodeExportInfo info) throws IOException {
    // Produces one line in the form "[id] - <name>, изменен <user> в dd.MM.yyyy HH:mm", followed
    // by optional pin, content and row parts.
    NodeRecord nodeRecord = info.node.nodeRecord();
    StringBuilder sb = new StringBuilder();
    sb.append('[').append(NumberConverter.doubleToString(nodeRecord.getId()));
    sb.append("] - <").append(nodeRecord.getName());
    sb.append(">, изменен ");
    // A user id of 0, or an id with no node, leaves out the user name but still writes the time.
    if (nodeRecord.getModificationUserId() != 0) {
      Node n = MtdEngine.getNode(nodeRecord.getModificationUserId());
      if (n != null)
        sb.append(n.getName()).append(" в ");
    }
    TimeInfo contentTi = new TimeInfo();

    DateTime.toTimeInfo(DateTime.fromUnixTime(nodeRecord.getModificationContentTime()), contentTi);
    sb.append(String.format("%02d.%02d.%04d %02d:%02d",
            contentTi.getDay(), contentTi.getMonth(), contentTi.getYear(), contentTi.getHour(), contentTi.getMinute()));

    // A nonzero pinId is reported on the node's line and also added to the warning list.
    if (info.pinId != 0) {
      sb.append(" - pinId: ").append(info.pinId);
      // The first pinned node starts the warning with its header; each pinned node then adds one
      // "[pin] name" line.
      if (Strings.isVoid(warning))
        warning = "Следующие узлы выгружены из истории изменений, а не из метаданных:";
      warning += "\n" + "[" + ((int) info.pinId) + "] " + nodeRecord.getName();
    }
    // Sizes and row counts are appended only when non-negative, so the parts for unset values are
    // left out.
    if (info.node.contentSize >= 0)
      sb.append(", контент ").append(info.node.contentSize).append(" байт");
    if (info.node.loadedRowCount >= 0)
      sb.append(", данные ").append(info.node.loadedRowCount).append(" строк");

    sb.append("\n");
    readmeContent.append(sb.toString());
  }

  private void writeDeletedNode2Readme(double nodeId) throws IOException {
    Node n = MtdEngine.getNode(nodeId);
    // A deleted node that MtdEngine no longer resolves is shown as "???".
    String text = (n == null) ? "???" : n.getName();

    readmeContent.append("[").append(NumberConverter.doubleToString(nodeId)).
            append("] - <").append(text).append("> удаление узла").append("\n");

  }

  /**
   * Сформировать контент файла readme
   *
   * @param exportedNodesCount количество выгруженных узлов
   */
  private void finalizeReadmeContent(int exportedNodesCount) {
    // The first pass counts, so the section header is written only when at least one extra
    // database node exists.
    int extraCount = 0;
    for (int j = 0; j < exportTree.databaseNodes().size(); j++) {
      ExchangeNode dbNode = exportTree.databaseNodes().get(j);
      // Database nodes that are not flagged isExported are listed as extra nodes that the package
      // uses.
      if (dbNode instanceof ExportNode && !((ExportNode) dbNode).isExported) {
        extraCount++;
      }
    }
    if (extraCount > 0) {
      readmeContent.append("Дополнительные используемые узлы подключения к БД").append("\n");
      for (int j = 0; j < exportTree.databaseNodes().size(); j++) {
        ExchangeNode dbNode = exportTree.databaseNodes().get(j);
        if (dbNode instanceof ExportNode && !((ExportNode) dbNode).isExported) {
          readmeContent.append("[")
                  .append(NumberConverter.doubleToString(dbNode.nodeRecord().getId()))
                  .append(
                          "] - <").append(dbNode.nodeRecord().getName()).append(
                  ">").append("\n");
        }
      }
    }
    // The count passed in is exportedNodes.size(), the number of content entries.
    readmeContent.append("Выгружено ").append(exportedNodesCount).append(" узлов").append("\n");
  }

  private void exportReadmeContent(ExportAction action) throws Exception {
    // The readme is encoded with the UTF8 charset that TaggedWriter exposes, and the entry is
    // always named "readme.txt".
    byte[] data = readmeContent.toString().getBytes(TaggedWriter.UTF8);
    action.execute(README_ENTRY, data, data.length, null, false);
  }

  //endregion

  //region === Формирование метаданных пэкса  =======================================

  private void exportPexMetadataContent(ExportAction action) throws Exception {
    // Builds the ".PexInfo" tagged stream: header, one block per exported node, import options,
    // then database connection nodes.
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(byteStream);
    boolean hasData = false;
    // Tag 150 opens the stream, as it does in ".TreeFolders".
    writer.putEmpty(150);
    // версия формата файла
    writer.putInt32(TAG_EXPORT_MIN_CLIENT_VERSION, (int) MIN_PEX_CLIENT_VERSION);
    // версия сервера для использования совместимости
    writer.putInt32(TAG_EXPORT_MIN_SERVER_VERSION, (int) MIN_PEX_SERVER_VERSION);
    // добавляем ID пакета
    writer.putDouble(TAG_EXPORT_ID, exportId);
    // Описание пакета
    if (!Strings.isVoid(settings.fileComment))
      writer.putAnsi(TAG_EXPORT_COMMENT, settings.fileComment);
    else
      writer.putAnsi(TAG_EXPORT_COMMENT, "");

    // Tag 8 carries the size of the whole tree, not the number of node blocks written below.
    writer.putInt32(TAG_ENTRY_COUNT, exportTree.nodes().size());
    // The audit mode is written only when it is set and is not datNone.
    if (settings.dataAuditAction != null && settings.dataAuditAction != ExchangeSettings.DataAuditType.datNone) {
      writer.putInt32(TAG_EXPORT_DATA_AUDIT, settings.dataAuditAction.value());
    }

    int cnt = exportedNodes.size();
    for (int i = 0; i < cnt; i++) {
      NodeExportInfo info = exportedNodes.get(i);
      ExportNode exportNode = info.node;
      NodeRecord nodeRecord = exportNode.nodeRecord();
      // Search nodes (type 19) are left out when search data is exported; dependencies follow the
      // same rule as in prepareExportNode.
      if ((nodeRecord.getType() != 19 || !settings.exportSearchesData)
              && (settings.exportTrackLinks || !exportNode.isDependency)) {

        // кол=во файлов данных для узла
        if (exportNode.dataEntryCount() != 0) {
          hasData = true;
          writer.putInt32(TAG_ENTRY_DATA_CHUNK_COUNT, exportNode.dataEntryCount());
        }
        // имя файла ноды
        writer.putAnsi(TAG_ENTRY_NAME, info.fileName);
        writer.putEmpty(TAG_ENTRY_NODE_ID);
        // начало данных узла
        writer.putDouble(151, nodeRecord.getId());
        writer.putEmpty(TAG_ENTRY_PARENT_ID);
        writer.putDouble(151, nodeRecord.getParentId());
        // тип узла или ссылки
        // определяем, является ли данный узел ссылкой
        Node n = MtdEngine.getNode(nodeRecord.getId());
        boolean isSymLink = n instanceof SymLinkNode;
        // Links are written with type 2 instead of the node's own type, matching
        // writeTreeFoldersEntry.
        if (isSymLink) {
          writer.putInt32(TAG_ENTRY_NODE_TYPE, Node.TYPE_LINK);
        } else
          writer.putInt32(TAG_ENTRY_NODE_TYPE, nodeRecord.getType());
        // время контента узла
        writer.putDouble(TAG_ENTRY_DATE_TIME_MODIFICATION, DateTime.fromUnixTime(nodeRecord.getModificationContentTime()));
        // идентификатор пользователя внесутшего изменения в узле
        if (nodeRecord.getModificationUserId() != 0) {
          writer.putDouble(TAG_ENTRY_MOD_USER, nodeRecord.getModificationUserId());
        }
        // Links carry the target node id in a tag 151 that follows the marker tags 11 and 27.
        if (isSymLink) {
          writer.putEmpty(TAG_ENTRY_ISSYMLINK);
          writer.putEmpty(TAG_ENTRY_SYMLINK_ID);

          writer.putDouble(151, ((SymLinkNode)n).getRefNodeId());
        }
        // An empty tag 6 marks a dependency node.
        if (exportNode.isDependency)
          writer.putEmpty(TAG_ENTRY_NONE_PAR);
        // заканчиваем блок данных узла
        writer.putAnsi(TAG_ENTRY_NODE_NAME, nodeRecord.getName());
      }
    }

    // Tags 9 and 15 are written only when at least one node has data blocks, so a package without
    // data carries no data import options.
    if (settings.exportData != ExchangeSettings.DataExportType.etNone && hasData)
      writer.putEmpty(TAG_ENTRY_DATA_EXP);

    if (settings.dataImportAction != ExchangeSettings.DataImportType.itNone && hasData) {
      writer.putInt32(TAG_ENTRY_DATA_IMPORT_TYPE, settings.dataImportAction.value());
    }

    writer.putInt32(TAG_ENTRY_IMPORT_CONSTANTS, settings.importConstantsAction.value());

    writer.putBool(TAG_ENTRY_IMPORT_MOVE_NODES, settings.importMoveNodes);

    writer.putBool(TAG_ENTRY_IMPORT_DATA_ONLY, settings.importOnlyData);


    // информация об узлах подключения баз данных
    for (int j = 0; j < exportTree.databaseNodes().size(); j++) {
      if (exportTree.databaseNodes().get(j) instanceof ExportNode) {
        ExportNode dbExportNode = (ExportNode)exportTree.databaseNodes().get(j);
        writer.putEmpty(TAG_ENTRY_DATABASE_ID);
        writer.putDouble(151, dbExportNode.nodeRecord().getId());
        writer.putAnsi(TAG_ENTRY_DATABASE_NAME, dbExportNode.nodeRecord().getName());
      }
    }

    writer.flush();
    // The entry name ".PexInfo" is fixed, and so is ".TreeFolders" below.
    action.execute(PEXINFO_ENTRY_NAME, byteStream.internalBuffer(), byteStream.size(), null, false);
  }

  private void exportTreeFoldersContent(ExportAction action) throws Exception {
    // Parent ids already handled, so each distinct parent starts at most one chain of folder
    // records.
    DoubleSet writtenFolders = new DoubleSet();
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(byteStream);

    writer.putEmpty(150);
    writer.putEmpty(TAG_TREE_START_FOLDER);
    // With several roots the root id is written as 0 with a marker tag 6; otherwise the single
    // root's id is used, and get(0) requires at least one root.
    if (exportTree.rootNodes().size() > 1) {
      writer.putDouble(151, 0);
      writer.putEmpty(TAG_TREE_EXPORT_NODES);
    } else
      writer.putDouble(151, exportTree.rootNodes().get(0).nodeRecord().getId());

    // For each distinct parent id, only the first node under that parent in nodes() order is
    // written, with its missing ancestors; for siblings A and B only A's record is written.
    for (int i = 0; i < exportTree.nodes().size(); i++) {
      ExchangeNode node = exportTree.nodes().get(i);
      double parentId = node.nodeRecord().getParentId();
      if (!writtenFolders.contains(parentId)) {
        writeTreeFoldersEntry(writer, writtenFolders, node.nodeRecord());
        writtenFolders.add(parentId);
      }
    }
    writer.flush();
    action.execute(TREE_FOLDERS_ENTRY, byteStream.internalBuffer(), byteStream.size(), null, false);
  }

  //==================================================================

  /**
   * Выгрузить в поток контент для экспортируемого узла.
   * Структура контента - теги соответствующий пэкс файлу
   *
   * @param nodeInfo узел, данные и атрибуты которого выгружаем.
   */
  private void exportNodeContent(ExportAction action, NodeExportInfo nodeInfo) throws Exception {

    ByteArrayOutputStream content = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(content);

    // Reading the content also checks export permission; a refusal throws out of doExecute at this
    // point.
    byte[] downloadedNodeContent = getDownloadedNodeContent(nodeInfo.node.nodeRecord().getId());
    // Besides the pin id, this copies tags 2 and 3, sets contentSize and adds readme lines for
    // deleted nodes; those lines appear above the node lines written later.
    nodeInfo.pinId = writeDownloadedNode(nodeInfo.node, writer, downloadedNodeContent);

    writer.flush();
    // The node records the entry name it was exported under before the entry is emitted.
    nodeInfo.node.exportedAs(nodeInfo.fileName);
    action.execute(nodeInfo.fileName, content.internalBuffer(), content.size(), nodeInfo.node, false);
  }

  /**
   * Выгрузить в поток контент для экспортируемого узла.
   * Структура контента - теги соответствующий пэкс файлу
   *
   * @param nodeInfo узел, данные которого выгружаем. Может содержать предопределенное содержимое данных.
   */
  private void exportNodeData(ExportAction action, NodeExportInfo nodeInfo) throws Exception {
    // Null inputs are skipped quietly, so no data entry and no block count appear for them.
    if (action == null || nodeInfo == null || nodeInfo.node == null)
      return;

    ExportNode node = nodeInfo.node;
    NodeRecord nodeRecord = node.nodeRecord();
    // Only type 12 nodes reach this method, because prepareExportNode adds only those to
    // exportedTables.
    assert (nodeRecord.getType() == 12);

    // In search-data mode a table gets data only from a matching search; if no search returns a
    // buffer, no data entry is written and dataEntryCount stays as it was.
    if (settings.exportSearchesData) {
      // ищем в дереве поиски, корневая таблица которых совпадает с выгружаемой
      for (int i = 0; i < exportTree.nodes().size(); i++) {
        ExchangeNode n = exportTree.nodes().get(i);
        if (n.nodeRecord().getType() == 19) {
          // Matches searches whose root table, read from their linked node content, equals this
          // table's id.
          double tableId = getRootTableID(n);
          if (tableId == nodeRecord.getId()) {
            byte[] searchDataBuffer = getSearchData(n);
            if (searchDataBuffer != null) {
              node.dataEntryCount(1);
              // Search data is stored uncompressed under the plain ".dat" name as a single block.
              action.execute(nodeInfo.fileName, searchDataBuffer, searchDataBuffer.length, nodeInfo.node, false);
              return;
            }
          }
        }
      }
    } else {

      // Predefined data is emitted as one uncompressed block under the plain ".dat" name, with no
      // numeric suffix.
      if (node.specificDataContent != null) {
        node.dataEntryCount(1);
        action.execute(nodeInfo.fileName, node.specificDataContent, node.specificDataContent.length, nodeInfo.node, false);
      } else {

        // Otherwise rows are downloaded and streamed into compressed blocks named ".dat.1",
        // ".dat.2" and so on.
        double tableId = nodeInfo.node.nodeRecord().getId();
        DownloadParams params = createDownloadParams();
        // он здесь нужен непременно для того, чтобы быть на связи с TaggedWriter
        SendReadyResponseHost host = new SendReadyResponseHost(action, nodeInfo);
        // создаем загрузчик данных таблицы с минимальной функциональностью
        // он здесь нужен непременно для того, чтобы быть на связи с SendReadyResponseHost
        sendReadyTaggedWriter = new SendReadyTaggedWriter(host.compression, host);
        // The writer calls host.notifyReadyToSend based on this size setting; each call emits one
        // compressed block.
        sendReadyTaggedWriter.setNotifySize(33554432L);
        // Must be set before the download starts, because notifications are ignored while
        // host.writer is null.
        host.writer = sendReadyTaggedWriter;

        TableDataIO tableData = new TableDataIO(null, null, Core.serverTimeZoneHost);

        TableDataIO.RowStats stats;
        // The row download runs only when the parsed parameters request data processing; the final
        // block below is still emitted even when it does not run.
        if (params.getProcessData() != 0) {
          stats = tableData.download(tableId, params, sendReadyTaggedWriter);
          if (stats != null)
            nodeInfo.node.loadedRowCount = stats.modified;
        }
        // Flushing and closing the current deflater ends the last, partly filled block before it
        // is emitted.
        sendReadyTaggedWriter.flush();
        host.compression.close();
        // сначала разбираем ответ и после обработки создаем следующий блоб
        int dataEntryCount = nodeInfo.node.dataEntryCount() + 1;
        nodeInfo.node.dataEntryCount(dataEntryCount);
        action.execute(nodeInfo.fileName + "." + dataEntryCount,
                host.result.internalBuffer(), host.result.size(),
                nodeInfo.node, true);
      }
    }
  }

  /**
   * Выполнить чтение результата загрузки узла и запись необходимых тегов.
   *
   * @param node                  узел выгрузки. Может быть как параметрический узел так и ExportNode.
   * @param contentWriter         результирующий поток
   * @param downloadedNodeContent выгруженный тегированный поток байт данных узла внутренней БД выгрузки.
   * @return идентификатор pin узла, если он найден. Если 0, то значит pin не указан, а данные приведены в истории изменений.
   * @throws IOException некорректный поток чтения.
   */
  private double writeDownloadedNode(ExchangeNode node, TaggedWriter contentWriter, byte[] downloadedNodeContent) throws IOException {
    // Stays 0 unless tag 19 is present, and 0 means no pin.
    double id = 0;

    TaggedReader reader = new TaggedReader(downloadedNodeContent);
    while (reader.next()) {
      switch (reader.getCurrentTag()) {
        // Tags 2 and 3 are copied unchanged into the node's ".cnt" entry.
        case 2:
        case 3:
          int tag = reader.getCurrentTag();
          byte[] data = reader.getRaw();
          contentWriter.putRaw(tag, data);

          // Only tag 2 of an ExportNode is parsed further, for the content size and the list of
          // deleted nodes.
          if (tag == 2 && node instanceof ExportNode) {
            TaggedReader subReader = new TaggedReader(data);
            while (subReader.next()) {
              switch (subReader.getCurrentTag()) {
                // contentSize becomes the byte size of tag 14, which the readme reports.
                case 14:
                  ((ExportNode) node).contentSize = subReader.getCurrentTagSize();
                  break;
                // Tag 35 holds a nested stream in which every tag 1 is the id of a deleted node,
                // each written to the readme.
                case 35:
                  TaggedReader mtrReader = subReader.getStreamReader();
                  while (mtrReader.next()) {
                    if (mtrReader.getCurrentTag() == 1) {
                      double deletedNodeId = mtrReader.getDouble();
                      writeDeletedNode2Readme(deletedNodeId);
                    }
                  }
                  break;
              }
            }
          }
          break;
        // Tag 19 is the pin id that storeNodeContent writes when replicationStore returns a
        // nonzero value.
        case 19:
          id = reader.getDouble();
          break;
      }
    }

    return id;
  }

  /**
   * Записать в выходной поток сведения об одной папке
   *
   * @param writer класс еаписи в динамический тегированный поток
   * @param info   информация об экспортируемой папке
   */
  private void writeTreeFoldersEntry(TaggedWriter writer, DoubleSet writtenFolders, NodeRecord info) throws IOException {
    // Records that are null, or whose node MtdEngine cannot resolve, end the chain without writing
    // anything.
    if (info == null) return;
    Node node = MtdEngine.getNode(info.getId());
    if (node == null) return;
    boolean isSymLink = node instanceof SymLinkNode;
    // Each folder record is tag 1 with a tag 151 id, tag 3 with a tag 151 parent id, then type,
    // time and name.
    writer.putEmpty(TAG_TREE_NODE_ID);
    writer.putDouble(151, info.getId());
    writer.putEmpty(TAG_TREE_PARENT_ID);
    writer.putDouble(151, info.getParentId());

    if (isSymLink) {
      writer.putInt32(TAG_TREE_NODE_TYPE, Node.TYPE_LINK);
    } else
      writer.putInt32(TAG_TREE_NODE_TYPE, info.getType());

    writer.putDouble(TAG_ENTRY_DATE_TIME_MODIFICATION, DateTime.fromUnixTime(info.getModificationContentTime()));
    writer.putAnsi(TAG_TREE_NODE_NAME, info.getName());

    // надо выгружать все уровни, если не все есть в выгружаемом дереве
    double parentId = info.getParentId();
    // The walk goes up one level per call until it reaches parent 0, a parent already in
    // writtenFolders, or a parent that cannot be resolved.
    if (parentId != 0 && !writtenFolders.contains(parentId)) {
      // A parent inside the export tree uses its tree record; otherwise its record is read from
      // MtdEngine into a new NodeRecord.
      ExchangeNode n = exportTree.nodes().findNode(parentId);
      if (n instanceof ExportNode) {
        writeTreeFoldersEntry(writer, writtenFolders, n.nodeRecord());
      } else {
        Node parentNode = MtdEngine.getNode(parentId);
        if (parentNode == null) return;
        NodeRecord parentRecord = new NodeRecord();
        parentNode.getNodeRecord(parentRecord);
        writeTreeFoldersEntry(writer, writtenFolders, parentRecord);
      }
    }
  }

  //======================================================

  /**
   * Проверить, что данные в узле удовлетворяют настройкам выгрузки баз данных
   *
   * @param node узел базы данных для проверки
   * @return само условие
   */
  private boolean fitsDatabasesDataFilter(ExchangeNode node) throws Exception {

    // etAll and etParticularly accept every node; among the other modes, only etSelectedDatabase
    // goes on to inspect the node.
    if (settings.exportData == ExchangeSettings.DataExportType.etAll)
      return true;

    if (settings.exportData == ExchangeSettings.DataExportType.etParticularly)
      return true;

    if (settings.exportData != ExchangeSettings.DataExportType.etSelectedDatabase)
      return false;

    // An empty or missing database list accepts every node in etSelectedDatabase mode.
    if (settings.databasesToProcess == null || settings.databasesToProcess.isEmpty())
      return true;

    // The node content is read again here, so a permission refusal also throws from this check.
    byte[] content = getDownloadedNodeContent(node.nodeRecord().getId());
    if (Memory.isVoid(content)) return false;

    TaggedReader reader = new TaggedReader(content);
    while (reader.next()) {
      // Only the first tag 20 is examined: its nested tag 151 is the database id, and it must
      // match an enabled entry in databasesToProcess.
      if (reader.getCurrentTag() == 20) {
        reader.skip();
        double databaseId = reader.getDouble(151);
        for (ExchangeSettings.ExportDatabaseInfo info : settings.databasesToProcess) {
          if (info.nodeId == databaseId && info.enabled)
            return true;
        }
        break;
      }
    }

    return false;
  }

  /**
   * Создать стандартные параметры выгрузки данных узла
   *
   * @return созданный параметр
   */
  private DownloadParams createDownloadParams() throws IOException {
    // Builds parameters from a small tagged stream holding the empty tags 1 and 9, parsed by
    // DownloadParams.parse.
    try (ByteArrayOutputStream params = new ByteArrayOutputStream()) {
      TaggedWriter writer = new TaggedWriter(params);
      writer.putEmpty(DownloadParams.TAG_PROCESS_DATA);
      writer.putEmpty(DownloadParams.TAG_SKIP_ATTRIBUTES);
      writer.flush();
      TaggedReader reader = new TaggedReader(params.toByteArray());
      DownloadParams result = new DownloadParams();
      result.parse(reader);
      return result;
    }
  }

  /**
   * Рассчитать идентификатор самой верхней таблицы для файла поиска
   *
   * @param searchNode узел вычисления узла
   * @return идентификатор корневой таблицы для поиска. 0 - если там непонятно что :).
   */
  private double getRootTableID(ExchangeNode searchNode) throws IOException {

    // Returns 0 when the node, its linked node, its content or the TAG_FS_ROOT_TABLE tag is
    // missing, and 0 never equals a real table id.
    double tableId = 0;
    Node n = MtdEngine.getNode(searchNode.nodeRecord().getId());
    if (n != null) {
      BasicNode node = n.getRefNode();
      if (node != null) {
        // Reads version 0 of the linked node's content, and its nested tag 151 holds the root
        // table id.
        BasicNode.NodeContent mtdContent = node.getNodeContent(0, true);
        if (mtdContent != null) {
          byte[] content = mtdContent.getBinaryContent();
          if (!Memory.isVoid(content)) {
            TaggedReader reader = new TaggedReader(content);
            while (reader.next()) {
              if (reader.getCurrentTag() == TAG_FS_ROOT_TABLE) {
                reader.skip();
                tableId = reader.getDouble(151);
                break;
              }
            }
          }
        }
      }
    }
    return tableId;
  }

  // Заглушка: данные поиска не возвращаются
  private byte[] getSearchData(ExchangeNode n) {
    return null;
  }

  /**
   * Получить содержимое файла в виде потока байт. Проверяем на доступность.
   *
   * @param nodeId идентификатор узла, данные которого надо выгрузить
   * @return данные загрузки контента или данных
   */
  private byte[] getDownloadedNodeContent(double nodeId) throws Exception {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(buffer);
    DownloadParams params = new DownloadParams();
    // A default DownloadParams decides whether attributes are written and whether a type 12 node
    // is refused.
    storeNodeContent(writer, nodeId, client, ssContext, params);
    return buffer.toByteArray();
  }

  /**
   * Получение внутреннего представления узла для сохранения в поток тегов, а затем в пэкс
   *
   * @param out     - записыватель
   * @param nodeId  - идентификатор выгружаемого узла
   * @param client  - текущий клиент агента
   * @param ssContext - контекст КП
   * @param params  - параметры выгрузки
   */
  private static void storeNodeContent(TaggedWriter out, double nodeId, Client client, SSContext ssContext, DownloadParams params) throws Exception {

    // Non-admin users need canWritePex; otherwise an InformException naming the user stops the
    // export.
    if (client.security().role() != UserRole.ADMIN) {
      AccountNode.UserInterface ui = client.security().getUserInterface();
      if (!ui.canWritePex) {
        double userId = client.getUserId();
        String userName = MtdEngine.tryGetUserName(userId);
        throw new InformException(
                String.format("Пользователю %s [%s] запрещено выгружать в пекс", userName, NumberConverter.doubleToString(userId)));
      }
    }

    // The server zone offset is written before the header and again before the attributes.
    out.putInt32(22, DateTime.serverZoneOffset());

    Node node = MtdEngine.getValidNodeSync(ssContext, nodeId);

    // The tag 1 header is 24 little-endian bytes: id and parent id as doubles, type as int, then
    // an int 0.
    ByteArrayOutputStream tagNodeHeader = new ByteArrayOutputStream();
    LittleEndianDataOutputStream data = new LittleEndianDataOutputStream(tagNodeHeader);
    data.writeDouble(node.getId());
    data.writeDouble(node.getParentId());
    data.writeInt(node.getType());
    data.writeInt(0);
    data.flush();

    out.putRaw(1, tagNodeHeader);

    // сохраняем CP-атрибуты
    if (params.isProcessAttributes()) {
      ByteArrayOutputStream attributes = new ByteArrayOutputStream();
      TaggedWriter writer = new TaggedWriter(attributes);
      writer.putInt32(123, DateTime.serverZoneOffset());
      try (Connector.Metabase connector = new Connector.Metabase()) {
        // replicationStore writes the attributes under tag 13 through a metabase connection that
        // is committed before it closes; a nonzero pin id is written as tag 19.
        double pinId = node.replicationStore(writer, 13, connector, client);
        connector.commit();
        if (pinId != 0) out.putDouble(19, pinId);
      }
      writer.flush();

      out.putInt32(22, DateTime.serverZoneOffset());
      out.putRaw(2, attributes);
    }

    // Table rows are never put in node content; exportNodeData downloads them separately, and this
    // throws if the parameters request data for a type 12 node.
    if (node.getType() == 12 && (params.getProcessData() != 0))
      throw new IllegalStateException("Загрузка данных должна выполняться отдельным запросом");

    out.flush();
  }

//endregion  Методы файлов ввода-вывода

//==================================================================

//region === Внутренние методы  =====================================

/**
 * Транслировать имя файла, заменив недопустимые символы на "_"
 *
 * @param filePath имя файла |путь для транслиции символов
 * @return {@link String} исходное имя с транслированными символами
 */
private static String translateFileNameChars(String filePath) {
  // Replaces each of / \ : * " < > | ? with "_", so "a/b:c" becomes "a_b_c"; backslashes in names
  // therefore cannot create extra path levels.
  return filePath.replaceAll("\\/|\\\\|:|\\*|\"|<|>|\\||\\?", "_");
}

  /**
   * Сформировать новое уникальное имя в архиве. Если имя не уникально, то добавим к имени идентификатор узла.
   *
   * @param nodeId идентификатор узла
   * @param name   исходное имя узла
   */
  private String getUniqueEntryName(double nodeId, String name) {
    String newName = name;
    // Only one attempt is made: "Report" used twice gives "Report105" for node 105, and the new
    // name is not checked again.
    if (usedEntryNames.contains(newName))
      newName = newName + NumberConverter.doubleToString(nodeId);
    usedEntryNames.add(newName);
    return newName;
  }


  //===============================================================

  private void registerInReplicationJournal(Date beginDate, Date endDate, double replicaId, long replicaSize, String fileName,
                                            String resultMessage, boolean successfully) {

    // Read-only agents only log a warning and write no journal record.
    if (Ini.ReadonlyMode) {
      Core.logger.warn("Регистрация репликации не выполнена: Агент запущен в режиме только для чтения!");
      return;
    }

    // пишем в журнал аудита
    AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);
    // A disabled replication journal skips the record without any message.
    if (!journal.isEnabled())
      return;

    // Start and end times are converted from Java milliseconds with DateTime.fromUnixTime; opCode
    // and replNodeId are fixed values.
    AuditJournal.ReplicationParams rrParams = new AuditJournal.ReplicationParams();
    rrParams.timeBeginOperation = DateTime.fromUnixTime(beginDate.getTime());
    rrParams.timeEndOperation = DateTime.fromUnixTime(endDate.getTime());
    rrParams.opCode = 4;
    rrParams.userNodeId = client.getUserId();
    rrParams.replNodeId = 2.0;
    rrParams.replicaId = replicaId;
    rrParams.resultMessage = resultMessage;
    rrParams.successfullyResult = successfully;
    rrParams.replicaSize = replicaSize;
    rrParams.fileName = fileName;
    // The record is registered with the script context given to the constructor.
    journal.registerReplication(ssContext, rrParams);
  }

  //endregion

}
