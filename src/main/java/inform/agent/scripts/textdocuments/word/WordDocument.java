/*
 * Wraps an Apache POI XWPFDocument as a scriptable object so scripts can open, edit and save Word
 * documents. The static openWordDocument factories are the only way to build an instance, and each
 * one fills the shared document field that every instance method then reads and writes. Text
 * replacement walks the top-level paragraphs, then the paragraphs inside table cells, and hands
 * each one to WordParagraph.replaceTextInParagraph. getComments combines three sources: the
 * comments part, the text found between comment range markers by a recursive DOM walk, and the
 * resolved and parent flags from commentsExtended.xml. It then nests replies under their parents.
 */
package inform.agent.scripts.textdocuments.word;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobFileField;
import inform.agent.scripts.DatasourceField;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ICell;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.odftoolkit.odfdom.type.Color;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Script-visible wrapper around one Word document; methods tagged FunctionTag or PropertyTag are
 * the ones exposed to scripts, and all of them assume the document was loaded by a factory.
 */
public class WordDocument extends SmartScriptableObject {

    /**
     * User-facing error texts; those containing %s are filled through String.format with a file
     * name, a type name, an index or the offending value.
     */
    private static final String MESSAGE_MISSINGFILE = "Не удалось найти файл '%s'. Проверьте правильность указания имени и месторасположения файла.";
    private static final String MESSAGE_UNKNOWNFILE = "Неизвестный формат документа";
    private static final String MESSAGE_BADPARAMETRS = "Введены неверные параметры";
    private static final String MESSAGE_EMPTYBINARY = "Невозможно прочитать Word-документ из пустого бинарного объекта";
    private static final String MESSAGE_EMPTYFIELD = "Невозможно прочитать Word-документ из пустого поля источника данных";
    private static final String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать Word-документ из поля источника данных c типом '%s'";
    private static final String MESSAGE_BADTYPE = "Невозможно сохранить Word-документ в объект с типом '%s'. Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) или строкой с именем файла.";
    private static final String MESSAGE_BADFIELDTYPE_WRITE = "Невозможно записать Word-документ в поле источника данных c типом '%s'";

    /**
     * These three texts carry no private modifier, so other classes in this package can reuse them
     * for the same errors.
     */
    static final String MESSAGE_BADFONT = "Некорректное задание шрифта";
    static final String MESSAGE_BADSTYLE = "Некорректное задание стиля";
    static final String MESSAGE_TABLE_NOTFOUND = "Таблица с индеком '%s' не найдена";
    private static final String MESSAGE_BADINDEX = "Введен некорректный индекс %s";
    private static final String MESSAGE_BADCOLOR = "Неправильные параметры установки цвета: '%s'";

    /**
     * Namespace used to recognise comment range markers, text, tab, break and paragraph elements,
     * and the id attribute, during the context walk.
     */
    public static final String W_NAMESPACE = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    public static final String W14_NAMESPACE = "http://schemas.microsoft.com/office/word/2010/wordml";

    /**
     * Namespace of the commentEx elements and of their paraId, paraIdParent and done attributes
     * read from commentsExtended.xml.
     */
    public static final String W15_NAMESPACE = "http://schemas.microsoft.com/office/word/2012/wordml";

    /**
     * Set only inside the factories; an instance is returned only after XWPFDocument parsing
     * succeeded, so callers never see one with this field unset.
     */
    XWPFDocument document;


    /**
     * Private so instances come only from the factories; the parent scope ties the object to the
     * script scope it was created in.
     */
    private WordDocument(Scriptable scope) {
        this.setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "WordDocument";
    }

    /**
     * Открывает word-документ из файла с указанным именем
     *
     * @param fileName имя файла
     */
    public static WordDocument openWordDocument(Scriptable scope, String fileName) throws IOException {
        WordDocument wordDocument = new WordDocument(scope);
        // The name is resolved through Core.mountFS, so relative names are interpreted by that
        // mount, and saveToFile resolves names the same way.
        File file = Core.mountFS.resolve(new File(fileName));
        if (!file.exists()) {
            throw new InformException(String.format(MESSAGE_MISSINGFILE, fileName));
        }
        // Any IOException while opening or parsing is reported as an unknown format; the
        // underlying cause is not passed on.
        try (InputStream is = new FileInputStream(file);) {
            wordDocument.document = new XWPFDocument(is);

        } catch (IOException ex) {
            throw new InformException(MESSAGE_UNKNOWNFILE);
        }

        return wordDocument;
    }

    /**
     * Открывает word-документ из бинарного объекта
     *
     * @param binary бинарный объект
     */
    public static WordDocument openWordDocument(Scriptable scope, BinaryObject binary) throws IOException {
        WordDocument wordDocument = new WordDocument(scope);
        // Empty binaries are rejected before parsing so the user gets a specific message instead
        // of the generic format error.
        if (binary.getSize() == 0) {
            throw new InformException(MESSAGE_EMPTYBINARY);
        }
        // Parses directly from the binary's internal buffer.
        try (InputStream is = new ByteArrayInputStream(binary.getInternalBuffer());) {
            wordDocument.document = new XWPFDocument(is);
        } catch (IOException ex) {
            throw new InformException(MESSAGE_UNKNOWNFILE);
        }
        return wordDocument;
    }

    /**
     * Открывает word-документ из поля источника данных с типом BLOB или FILE
     *
     * @param field поле источник данных
     */
    public static WordDocument openWordDocument(Scriptable scope, DatasourceField field) throws Exception {
        WordDocument wordDocument = new WordDocument(scope);

        // A null field is rejected before its type is inspected.
        if (field.getIsNull()) {
            throw new InformException(MESSAGE_EMPTYFIELD);
        }

        InputStream is;
        switch (field.getDataType()) {
            case BLOB: {
                // Only BLOB fields holding raw binary data can be read; other raw types are
                // reported as BLOB(rawType).
                if (field.getDescriptor().getBlobRawType() == FieldDescriptor.BlobRawType.BINARY) {
                    BinaryObject binary = field.getAsBinary();
                    assert binary != null;
                    is = new ByteArrayInputStream(binary.getInternalBuffer());
                } else {
                    throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));
                }
                break;
            }
            case FILE: {
                is = ((BlobFileField) field).openFileStream();
                break;
            }

            default:
                throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, field.getDataType()));
        }

        assert is != null;
        // Unlike the other two overloads, parse failures here propagate unchanged rather than as
        // the unknown-format message, while the finally block still closes the stream.
        try {
            wordDocument.document = new XWPFDocument(is);
        } finally {
            is.close();
        }
        return wordDocument;
    }


    @FunctionTag
    public void saveToFile(String fileName) throws IOException {
        assert document != null;
        try (OutputStream os = new FileOutputStream(Core.mountFS.resolve(new File(fileName)));) {
            document.write(os);
        }
    }

    @FunctionTag
    public void saveToBlob(Object dataSource) throws Exception {
        if (dataSource instanceof BinaryObject) {
            saveToBinaryObject((BinaryObject) dataSource);
        } else if (dataSource instanceof DatasourceField) {
            saveToDatasourceField((DatasourceField) dataSource);
        } else {
            throw new InformException(String.format(MESSAGE_BADTYPE, dataSource == null ? "null" : dataSource.getClass().getName()));
        }
    }

    /**
     * Serialises the document to memory first and only then clears the target, so if write fails
     * the binary keeps its previous content.
     */
    private void saveToBinaryObject(BinaryObject binary) throws IOException {
        assert document != null;
        assert binary != null;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
            document.write(os);
            binary.clear();
            // The binary is reloaded from a copy of the written bytes rather than by sharing the
            // stream's buffer.
            try (InputStream is = new ByteArrayInputStream(os.toByteArray())) {
                binary.loadFromStream(is);
            }
        }
    }

    private void saveToDatasourceField(DatasourceField field) throws Exception {

        assert document != null;
        assert field != null;
        // The field is cleared only once its type is known to take the document.
        switch (field.getDataType()) {
            case BLOB: {
                if (field.getDescriptor().getBlobRawType() == FieldDescriptor.BlobRawType.BINARY) {
                    field.clear();
                    BinaryObject binary = new BinaryObject();
                    saveToBinaryObject(binary);
                    field.setAsBinary(binary);
                } else {
                    throw new InformException(String.format(MESSAGE_BADFIELDTYPE_WRITE, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));
                }
                break;
            }
            case FILE: {
                field.clear();
                BinaryObject binary = new BinaryObject();
                saveToBinaryObject(binary);
                field.setAsBinary(binary);
                break;
            }
            default:
                throw new InformException(String.format(MESSAGE_BADFIELDTYPE_WRITE, field.getDataType()));
        }

    }

    @FunctionTag
    public void close() throws IOException {
        document.close();
    }

    /**
     * ищет параграф, в котором содержится первое вхождение заданной строки, затем заменяет эту строку в исходном тексте.
     */
    @FunctionTag
    public boolean replaceText(Object sourceText, Object newText) throws Exception {
        boolean success = false;
        if (!(sourceText instanceof String) || !(newText instanceof String)) throw new InformException(MESSAGE_BADPARAMETRS);
        List<IBodyElement> bodyElements = document.getBodyElements();
        {
            for (IBodyElement bodyElement : bodyElements) {
                if (bodyElement instanceof XWPFParagraph) {
                    XWPFParagraph paragraph = (XWPFParagraph) bodyElement;
                    success = WordParagraph.replaceTextInParagraph(sourceText.toString(), newText.toString(), paragraph, false);
                    if (success) {
                        return true;
                    }

                } else if (bodyElement instanceof XWPFTable) {
                    XWPFTable table = (XWPFTable) bodyElement;
                    List<XWPFTableRow> rows = table.getRows();
                    for (XWPFTableRow row : rows) {
                        List<ICell> tableICells = row.getTableICells();
                        for (ICell tableICell : tableICells) {
                            // Cells that are not XWPFTableCell are skipped, since only that type
                            // exposes paragraphs here.
                            if (tableICell instanceof XWPFTableCell) {
                                XWPFTableCell cell = (XWPFTableCell) tableICell;
                                List<XWPFParagraph> cellParagraphs = cell.getParagraphs();
                                for (XWPFParagraph cellParagraph : cellParagraphs) {
                                    success = WordParagraph.replaceTextInParagraph(sourceText.toString(), newText.toString(), cellParagraph, false);
                                    if (success) {
                                        return true;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }


        // Reached only when no paragraph reported a replacement, so this is always false.
        return success;
    }


    /**
     * добавляет к исходному документу параграф с заданным стилем в определённом месте.
     */
    @FunctionTag
    public WordParagraph insertParagraph(Object index, WordStyle paragraphStyle) throws Exception {
        int parIndex = ParseIndex(index);
        return WordParagraph.insert(this, parIndex, paragraphStyle);


    }

    /**
     * создаёт новый Word-шрифт; если задан исходный шрифт, новый создаётся на его основе
     */
    @FunctionTag
    public WordFont createFont(Object font) {
        // A missing script argument arrives as Undefined and is treated like null, giving a
        // default font; a WordFont argument is used as the base of a new one, and anything else is
        // rejected.
        if (font == null || font instanceof Undefined) {
            return new WordFont(this);
        }
        if (font instanceof WordFont) {
            return new WordFont(this, (WordFont) font);
        } else {
            throw new InformException(MESSAGE_BADFONT);
        }
    }

    /**
     * создаёт новый Word-стиль; если задан исходный стиль, новый создаётся на его основе
     */
    @FunctionTag
    public WordStyle createStyle(Object paragraphStyle) {
        // Same rules as createFont: null or Undefined gives a default style, a WordStyle seeds a
        // new one, and any other value throws MESSAGE_BADSTYLE.
        if (paragraphStyle == null || paragraphStyle instanceof Undefined) {
            return new WordStyle(this);
        }
        if (paragraphStyle instanceof WordStyle) {
            return new WordStyle(this, (WordStyle) paragraphStyle);
        } else {
            throw new InformException(MESSAGE_BADSTYLE);
        }
    }

    /**
     * ищет в исходном документе все вхождения текста `sourceText` и заменяет их на `newText`
     */
    @FunctionTag
    public boolean replaceTextAll(Object sourceText, Object newText) throws Exception {
        boolean success = false;
        boolean successAll = false;

        if (!(sourceText instanceof String) || !(newText instanceof String)) throw new InformException(MESSAGE_BADPARAMETRS);
        List<IBodyElement> bodyElements = document.getBodyElements();
        {
            for (IBodyElement bodyElement : bodyElements) {
                if (bodyElement instanceof XWPFParagraph) {
                    XWPFParagraph paragraph = (XWPFParagraph) bodyElement;
                    success = WordParagraph.replaceTextInParagraph(sourceText.toString(), newText.toString(), paragraph, true);
                    if (success) {
                        successAll = true;
                    }
                } else if (bodyElement instanceof XWPFTable) {
                    XWPFTable table = (XWPFTable) bodyElement;
                    List<XWPFTableRow> rows = table.getRows();
                    for (XWPFTableRow row : rows) {
                        List<ICell> tableICells = row.getTableICells();
                        for (ICell tableICell : tableICells) {
                            if (tableICell instanceof XWPFTableCell) {
                                XWPFTableCell cell = (XWPFTableCell) tableICell;
                                List<XWPFParagraph> cellParagraphs = cell.getParagraphs();
                                for (XWPFParagraph cellParagraph : cellParagraphs) {
                                    success = WordParagraph.replaceTextInParagraph(sourceText.toString(), newText.toString(), cellParagraph, true);
                                    if (success) {
                                        successAll = true;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        return successAll;
    }

    /**
     * получает таблицу по номеру или тексту
     */
    @FunctionTag
    public WordTable getTable(Object id) throws Exception {
        if (id instanceof String) {
            String text = id.toString();
            List<XWPFTable> tables = document.getTables();
            for (XWPFTable table : tables) {
                List<XWPFTableRow> rows = table.getRows();
                for (XWPFTableRow row : rows) {
                    List<XWPFTableCell> cells = row.getTableCells();
                    for (XWPFTableCell cell : cells) {
                        if (cell.getText().contains(text)) {
                            return new WordTable(this, table);
                        }
                    }
                }
            }
        } else if (id instanceof Number) {
            int tablePos = ParseIndex(id);
            List<XWPFTable> tables = document.getTables();
            if (tablePos >= 0 && tablePos < tables.size()) {
                XWPFTable table = tables.get(tablePos);
                return new WordTable(this, table);
            } else {
                throw new InformException(String.format(MESSAGE_TABLE_NOTFOUND, tablePos));
            }
        }

        return null;
    }

    /**
     * возвращает количество элементов тела документа
     */
    @PropertyTag
    public int getElementCount() {
        return document.getBodyElements().size();
    }


    /**
     * получает параграф по тексту
     */
    @FunctionTag
    public WordParagraph getParagraph(Object text) {
        if (text instanceof String) {
            List<XWPFParagraph> paragraphs = document.getParagraphs();
            for (XWPFParagraph paragraph : paragraphs) {
                String paragraphText = paragraph.getText();
                if (paragraphText.contains(text.toString())) {
                    return new WordParagraph(this, paragraph);
                }
            }
        } else {
            throw new InformException(MESSAGE_BADPARAMETRS);
        }
        return null;
    }

    /**
     * Accepts any Number and truncates with intValue; for example, 2.7 gives 2 and -0.5 gives 0.
     * Anything else, including numeric strings, throws with the value shown or "null".
     */
    private int ParseIndex(Object index) {
        if (index instanceof Number) {
            return ((Number) index).intValue();
        } else {
            throw new InformException(String.format(MESSAGE_BADINDEX, index == null ? "null" : index.toString()));
        }
    }

    /**
     * A Number, or a String parsed as a base-10 integer, becomes a java.awt.Color whose low 24
     * bits are read as RGB with full alpha; for example, 16711680 (0xFF0000) gives pure red. A
     * non-decimal string makes Integer.parseInt throw NumberFormatException rather than
     * MESSAGE_BADCOLOR, and other types throw MESSAGE_BADCOLOR.
     */
    public static Color parseColor(Object value) {
        if (value instanceof Number) {
            int c = ((Number) value).intValue();
            return new Color(new java.awt.Color(c));
        } else if (value instanceof String) {
            int c = Integer.parseInt(value.toString());
            return new Color(new java.awt.Color(c));
        } else {
            throw new InformException(String.format(MESSAGE_BADCOLOR, value));
        }
    }

    @FunctionTag
    public Object getComments() throws Exception {
        XWPFComment[] comments = document.getComments();
        if (comments == null || comments.length == 0) {
            return new NativeArray(new WordComment[0]);
        }

        CommentExtendedData commentExtendedData = getCommentExtendedData(document);
        Map<String, String> commentContexts = getCommentContexts(document);
        List<WordComment> parsedComments = new ArrayList<>();
        for (XWPFComment comment : comments) {
            String paraId = WordComment.getCommentParaId(comment);
            WordComment wordComment = new WordComment(this);
            wordComment.setId(comment.getId());
            wordComment.setParagraphId(paraId);
            wordComment.setAuthor(comment.getAuthor());
            wordComment.setText(comment.getText());
            // When a date is present, it is shifted back by DateTime.serverZoneOffset() before
            // being stored; comments without a date keep whatever default WordComment has.
            Calendar cal = comment.getDate();
            if (cal != null) {
                wordComment.setDate(new Date(cal.getTimeInMillis() - DateTime.serverZoneOffset()));
            }
            // Comments whose range markers were not found in the body get an empty context.
            wordComment.setContext(commentContexts.getOrDefault(comment.getId(), ""));
            // The resolved flag is looked up by the comment's paragraph id, not its comment id,
            // because commentsExtended.xml is keyed by paragraph id.
            wordComment.setResolved(commentExtendedData.resolvedParaIds.contains(paraId));
            parsedComments.add(wordComment);
        }

        List<WordComment> result = attachReplies(parsedComments, commentExtendedData);
        return new NativeArray(result.toArray());
    }

    /**
     * Makes two passes. First, each comment whose paragraph id has a recorded parent is appended
     * to the first comment carrying that parent id and marked as a reply; a comment whose parent
     * is missing stays top-level, and one naming itself is ignored. Second, it keeps the
     * non-replies in their original order. For example, if A has id 1 and B names parent 1, the
     * result is [A] with B in A.replies. A reply to B lands in B.replies, not in A's.
     */
    private static List<WordComment> attachReplies(List<WordComment> parsedComments, CommentExtendedData commentExtendedData) {
        for (WordComment parsedComment : parsedComments) {
            WordComment parent = null;
            // A null paragraph id simply finds no entry here, because null keys are never stored
            // and HashMap.get(null) returns null.
            String parentParaId = commentExtendedData.parentParaIds.get(parsedComment.getParagraphId());
            if (parentParaId == null) {
                continue;
            }
            for (WordComment p : parsedComments) {
                if (Objects.equals(p.getParagraphId(), parentParaId)) {
                    parent = p;
                    break;
                }
            }
            if (parent != null && parent != parsedComment) {
                parent.replies.add(parsedComment);
                parsedComment.isReply = true;
            }
        }


        List<WordComment> result = new ArrayList<>();
        for (WordComment parsedComment : parsedComments) {
            if (!parsedComment.isReply) {
                result.add(parsedComment);
            }
        }
        return result;
    }

    /**
     * Both collections are keyed by comment paragraph ids and stay empty when the package has no
     * commentsExtended part.
     */
    private static class CommentExtendedData {
        private final Set<String> resolvedParaIds = new HashSet<>();
        private final Map<String, String> parentParaIds = new HashMap<>();
    }

    /**
     * Walks top-level paragraphs and tables in document order while sharing one set of open
     * comment ids across them, so a range that spans several paragraphs or enters a table collects
     * all of its text. Each collected context is trimmed, which drops the separators gathered
     * before the first or after the last text.
     */
    private static Map<String, String> getCommentContexts(XWPFDocument document) {
        Map<String, StringBuilder> contextBuilders = new HashMap<>();
        Set<String> activeCommentIds = new HashSet<>();

        List<IBodyElement> bodyElements = document.getBodyElements();
        for (IBodyElement bodyElement : bodyElements) {
            if (bodyElement instanceof XWPFParagraph) {
                XWPFParagraph paragraph = (XWPFParagraph) bodyElement;
                processNode(paragraph.getCTP().getDomNode(), activeCommentIds, contextBuilders);
            } else if (bodyElement instanceof XWPFTable) {
                XWPFTable table = (XWPFTable) bodyElement;
                processNode(table.getCTTbl().getDomNode(), activeCommentIds, contextBuilders);
            }
        }

        Map<String, String> contexts = new HashMap<>();
        for (Map.Entry<String, StringBuilder> entry : contextBuilders.entrySet()) {
            contexts.put(entry.getKey(), entry.getValue().toString().trim());
        }
        return contexts;
    }

    /**
     * Pre-order depth-first walk: the element itself is handled before its children, and non-Word
     * elements are still descended into. Because a paragraph adds its newline before its own
     * children, a range that starts on text "ab" and ends after "cd" in the next paragraph
     * collects "ab\ncd".
     */
    private static void processNode(Node node, Set<String> activeCommentIds, Map<String, StringBuilder> contextBuilders) {
        if (node.getNodeType() == Node.ELEMENT_NODE && W_NAMESPACE.equals(node.getNamespaceURI())) {
            switch (node.getLocalName()) {
                case "commentRangeStart":
                    String commentId = getAttribute(node);
                    // Blank ids are ignored. putIfAbsent keeps an existing builder, so a reopened
                    // range continues the same text.
                    if (!commentId.isBlank()) {
                        activeCommentIds.add(commentId);
                        contextBuilders.putIfAbsent(commentId, new StringBuilder());
                    }
                    break;
                case "commentRangeEnd":
                    commentId = getAttribute(node);
                    if (!commentId.isBlank()) {
                        activeCommentIds.remove(commentId);
                    }
                    break;
                case "t":
                    appendToActiveComments(getNodeText(node), activeCommentIds, contextBuilders);
                    break;
                // Tab elements become a tab character, and break, carriage return and paragraph
                // elements become a newline, in every context that is open at that point.
                case "tab":
                    appendToActiveComments("\t", activeCommentIds, contextBuilders);
                    break;
                case "br":
                case "cr":
                case "p":
                    appendToActiveComments("\n", activeCommentIds, contextBuilders);
                    break;
            }
        }

        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            processNode(childNodes.item(i), activeCommentIds, contextBuilders);
        }
    }

    /**
     * Appends the same text to the builder of every open comment, so overlapping ranges each
     * receive it; with no open comments, nothing is recorded.
     */
    private static void appendToActiveComments(String text, Set<String> activeCommentIds, Map<String, StringBuilder> contextBuilders) {
        for (String commentId : activeCommentIds) {
            StringBuilder builder = contextBuilders.computeIfAbsent(commentId, k -> new StringBuilder());
            builder.append(text);
        }
    }

    /**
     * Reads the namespaced id attribute; a node without attributes, or without that attribute,
     * yields an empty string, which callers skip as blank.
     */
    private static String getAttribute(Node node) {
        NamedNodeMap attributes = node.getAttributes();
        Node attribute = attributes == null ? null : attributes.getNamedItemNS(W_NAMESPACE, "id");
        return attribute == null ? "" : attribute.getNodeValue();
    }

    /**
     * Concatenates the values of the direct children only; element children have a null node value
     * and contribute nothing.
     */
    private static String getNodeText(Node node) {
        StringBuilder text = new StringBuilder();
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            String value = childNode.getNodeValue();
            if (value != null) {
                text.append(value);
            }
        }
        return text.toString();
    }

    /**
     * Only the first part matching the name pattern is read. A namespace-aware parser is required,
     * because both the element lookup and the attribute reads are namespace-qualified, and secure
     * processing is switched on for this parse.
     */
    private static CommentExtendedData getCommentExtendedData(XWPFDocument document) throws Exception {
        CommentExtendedData commentExtendedData = new CommentExtendedData();
        List<PackagePart> parts = document.getPackage().getPartsByName(Pattern.compile("/word/commentsExtended.xml"));
        if (parts.isEmpty()) {
            return commentExtendedData;
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setNamespaceAware(true);

        try (InputStream inputStream = parts.get(0).getInputStream()) {
            Document commentsExtended = factory.newDocumentBuilder().parse(inputStream);
            NodeList commentExList = commentsExtended.getElementsByTagNameNS(W15_NAMESPACE, "commentEx");
            for (int i = 0; i < commentExList.getLength(); i++) {
                Element commentEx = (Element) commentExList.item(i);
                // getAttributeNS returns an empty string for missing attributes, so the isBlank
                // checks below skip entries that lack an id or a parent.
                String paraId = commentEx.getAttributeNS(W15_NAMESPACE, "paraId");
                String parentParaId = commentEx.getAttributeNS(W15_NAMESPACE, "paraIdParent");
                String done = commentEx.getAttributeNS(W15_NAMESPACE, "done");
                if (!paraId.isBlank() && !parentParaId.isBlank()) {
                    commentExtendedData.parentParaIds.put(paraId, parentParaId);
                }
                // A comment counts as resolved when done is "1" or "true" in any letter case; for
                // example, done="TRUE" marks it resolved and done="0" does not.
                if (!paraId.isBlank() && ("1".equals(done) || "true".equalsIgnoreCase(done))) {
                    commentExtendedData.resolvedParaIds.add(paraId);
                }
            }
        }

        return commentExtendedData;
    }

}
