/*
 * Wraps one Apache POI XWPFTable for a scripting layer. It can blank or replace text in a cell,
 * insert a paragraph into a cell, add rows or columns, and merge a block of cells. Every
 * script-facing method first turns its Object arguments into ints through ParseIndex or
 * ParseCount. Both throw InformException for anything that is not a Number. The method then finds
 * the row and cell and edits the underlying XML. New rows and new paragraphs take their formatting
 * from an existing neighbour through copyParagraphFormatting.
 */
package inform.agent.scripts.textdocuments.word;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import java.util.List;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

public class WordTable extends SmartScriptableObject {
	final static String MESSAGE_ROW_NOTFOUND = "Строка с индеком '%s' не найдена";
	final static String MESSAGE_CELL_NOTFOUND = "Ячейка с индеком '%s' не найдена";
	private static final String MESSAGE_BADPARAMETRS = "Введены неверные параметры";
	private static final String MESSAGE_BADINDEX = "Введен некорректный индекс '%s'";
	private static final String MESSAGE_BADCOUNT_ROWS = "Введено неверное количество строк '%s'";
	private static final String MESSAGE_BADCOUNT_COLUMNS = "Введено неверное количество колонок '%s'";
	private static final String MESSAGE_CREATEPARAGRAPH_ERROR="Не удалось создать параграф";
	private static final String MESSAGE_CREATECURSOR_ERROR = "Невозможно найти элемент с такой позицией в ячейке";
	private final WordDocument wordDocument;
	/**
	 * Assigned only by the two-argument constructor, and every table method dereferences it
	 * directly.
	 */
	private XWPFTable table;

	/**
	 * Registering the document as parent scope makes this object live inside the document's script
	 * scope.
	 */
	public WordTable(WordDocument wordDocument) {
		setParentScope(wordDocument);
		this.wordDocument = wordDocument;
	}

	
	public WordTable(WordDocument wordDocument,XWPFTable table) {
		setParentScope(wordDocument);
		this.wordDocument = wordDocument;
		this.table=table;
	}
	
	@Override
	public String getClassName() {
		return "WordTable";
	}
	
	@PropertyTag
	public int getType() {
		return 2;
	}
	
	@FunctionTag
	public void clearCell(Object rowPos, Object colPos) {
		
		int rowIndex = ParseIndex(rowPos);
		int colIndex = ParseIndex(colPos);

		// XWPFTable.getRow returns null for any position outside the row list, negatives included,
		// so this null check also serves as the bounds check; getCell below works the same way.
		XWPFTableRow row = table.getRow(rowIndex);
		if (row == null)
			throw new InformException(String.format(MESSAGE_ROW_NOTFOUND, rowIndex));

		XWPFTableCell cell = row.getCell(colIndex);
		if (cell == null)
			throw new InformException(String.format(MESSAGE_CELL_NOTFOUND, colIndex));

		// Only run text is blanked, so every paragraph and run stays in place with its formatting.
		List<XWPFParagraph> cellParagraphs = cell.getParagraphs();
		for (XWPFParagraph cellParagraph : cellParagraphs) {
			for (XWPFRun run : cellParagraph.getRuns()) {
				// Every text element of the run, such as those split by a break or tab, is
				// overwritten with the empty string.
				for (int i = 0; i < run.getCTR().sizeOfTArray(); i++)
					run.setText("", i);
			}
		}
	}
	
	@FunctionTag
	public boolean replaceTextAllInCell(Object sourceText, Object newText, Object rowPos, Object colPos) {
		
		int rowIndex = ParseIndex(rowPos);
		int colIndex = ParseIndex(colPos);

		XWPFTableRow row = table.getRow(rowIndex);
		if (row == null)
			throw new InformException(String.format(MESSAGE_ROW_NOTFOUND, rowIndex));

		XWPFTableCell cell = row.getCell(colIndex);
		if (cell == null)
			throw new InformException(String.format(MESSAGE_CELL_NOTFOUND, colIndex));

		List<XWPFParagraph> cellParagraphs = cell.getParagraphs();

		// success holds the result for the current paragraph, and successAll records whether any
		// paragraph matched.
		boolean success = false;
		boolean successAll = false;
		// The string check runs only after the row and cell are found, so a bad index is reported
		// before bad text arguments.
		if (sourceText instanceof String && newText instanceof String) {
			// Every paragraph is processed even after a match. With three paragraphs and a match
			// only in the second, the third is still searched and the method returns true.
			for (XWPFParagraph cellParagraph : cellParagraphs) {
				success = WordParagraph.replaceTextInParagraph(sourceText.toString(), newText.toString(), cellParagraph,
						true);
				if (success)
					successAll = true;
			}
			return successAll;
		}
		else
			throw new InformException(MESSAGE_BADPARAMETRS);
	}
	
	@FunctionTag
	public boolean replaceTextInCell(Object sourceText, Object newText, Object rowPos, Object colPos) {

		// Unlike replaceTextAllInCell, this method checks the argument types first and compares
		// the indexes against the row and cell counts explicitly.
		if (sourceText instanceof String && newText instanceof String) {
			int rowIndex = ParseIndex(rowPos);
			int colIndex = ParseIndex(colPos);
			if (rowIndex >= 0 && rowIndex < table.getRows().size()) {
				XWPFTableRow row = table.getRow(rowIndex);
				if (colIndex >= 0 && colIndex < row.getTableICells().size()) {

					XWPFTableCell cell = row.getCell(colIndex);
					List<XWPFParagraph> cellParagraphs = cell.getParagraphs();
					boolean success = false;
					// The loop stops at the first paragraph where replaceTextInParagraph reports
					// success, so later paragraphs are left untouched.
					for (XWPFParagraph cellParagraph : cellParagraphs) {
						success = WordParagraph.replaceTextInParagraph(sourceText.toString(), newText.toString(),
								cellParagraph, false);
						if (success)
							return true;
					}
					return success;
				}
				else
					throw new InformException(String.format(MESSAGE_CELL_NOTFOUND, colIndex));
			}
			else
				throw new InformException(String.format(MESSAGE_ROW_NOTFOUND, rowIndex));
		}
		else
			throw new InformException(MESSAGE_BADPARAMETRS);
	}
	
	@FunctionTag
	public WordParagraph insertParagraph(Object indexPos, Object rowPos, Object colPos, WordStyle style) {
		int index = ParseIndex(indexPos);
		int rowIndex = ParseIndex(rowPos);
		int colIndex = ParseIndex(colPos);

		XWPFTableRow row = table.getRow(rowIndex);
		if (row == null)
			throw new InformException(String.format(MESSAGE_ROW_NOTFOUND, rowIndex));

		XWPFTableCell cell = row.getCell(colIndex);
		if (cell == null)
			throw new InformException(String.format(MESSAGE_CELL_NOTFOUND, colIndex));

		// Body elements include nested tables as well as paragraphs, so index counts both kinds.
		List<IBodyElement> elements = cell.getBodyElements();

		XWPFParagraph paragraph = null;

		// ищем в ячейке пустой параграф для вставки текста
		XWPFParagraph blankParagraph = null;
		// An empty cell, or a cell holding a single paragraph with no text, is filled in place. In
		// that case index is ignored and no formatting is copied.
		if (elements.isEmpty()) {
			blankParagraph = cell.addParagraph();
		} else if (elements.size() == 1 && (elements.get(0) instanceof XWPFParagraph)) {
			XWPFParagraph onlyParagraph = (XWPFParagraph) elements.get(0);
			String cellText = onlyParagraph.getText();
			blankParagraph = cellText.isEmpty() ? onlyParagraph : null;
		}

		if (blankParagraph != null)
			paragraph = blankParagraph;
		else {
			// index is validated only when a new paragraph really has to be created.
			if (index < 0)
				throw new InformException(String.format(MESSAGE_BADINDEX, index));

			// The last paragraph in the cell serves as the formatting template, whatever the
			// insertion point.
			XWPFParagraph referenceParagraph = lastParagraph(elements);
			// An index at or beyond the element count appends. For example, elements [p0, table,
			// p1] with index 5 add a new paragraph after p1.
			if (index >= elements.size())
				paragraph = cell.addParagraph();
			else {
				// Otherwise the new paragraph goes before the element at index. With [p0, table,
				// p1] and index 1, it lands before the nested table and copies p1's formatting.
				IBodyElement anchor = elements.get(index);
				XmlCursor cursor = null;
				if (anchor instanceof XWPFParagraph)
					cursor = ((XWPFParagraph) anchor).getCTP().newCursor();
				else if (anchor instanceof XWPFTable)
					cursor = ((XWPFTable) anchor).getCTTbl().newCursor();
				else
					throw new InformException(MESSAGE_CREATECURSOR_ERROR);

				paragraph = cell.insertNewParagraph(cursor);
				cursor.dispose();
				if (paragraph == null)
					throw new InformException(MESSAGE_CREATEPARAGRAPH_ERROR);
			}

			if (referenceParagraph != null)
				copyParagraphFormatting(referenceParagraph, paragraph);
		}
		
		// Spacing after is always overwritten, and it is reset to 0 when no style is given.
		paragraph.setSpacingAfter(style != null ? style.getSpacingAfter() : 0);

		if(style != null) {
			// Alignment is applied only for style values 1 through 12. Any other value keeps
			// whatever was copied or already set.
			if (style.getParagraphAlignment() > 0 && style.getParagraphAlignment() < 13)
				paragraph.setAlignment(ParagraphAlignment.valueOf(style.getParagraphAlignment()));
			paragraph.setIndentationLeft(style.getIndentationLeft());
			paragraph.setIndentationRight(style.getIndentationRight());
			
			// Spacing between lines is changed only for positive values, so 0 keeps the copied
			// spacing.
			if(style.getSpacingBetween() > 0) {
				paragraph.setSpacingBetween(style.getSpacingBetween());				
			}
			paragraph.setSpacingBefore(style.getSpacingBefore());
			
			WordParagraph.applyFontToParagraphMark(paragraph, style.getFont());
		}

		return new WordParagraph(wordDocument, paragraph);
	}
	
	/**
	 * Scans from the end and returns the last paragraph. It returns null when the cell holds only
	 * tables or nothing.
	 */
	private XWPFParagraph lastParagraph(List<IBodyElement> elements) {
		for (int i = elements.size() - 1; i >= 0; i--)
			if (elements.get(i) instanceof XWPFParagraph)
				return (XWPFParagraph) elements.get(i);
		return null;
	}
	

	@FunctionTag
	public void insertRow(Object pos, Object count) throws Exception {

		int index = ParseIndex(pos);
		boolean toEnd = false;
		
		if (index < 0)
			throw new InformException(String.format(MESSAGE_BADINDEX, index));
		// A position past the end is clamped to the last row, and toEnd makes the copies go after
		// it. With 3 rows, pos 5 and count 2, index becomes 2 and rows are inserted at 3 and 4.
		if (index >= table.getRows().size()) {
			index = table.getRows().size() - 1;
			toEnd = true;
		}
		if (count instanceof Number && ((Number) count).intValue() > 0) {
			int cnt = ((Number) count).intValue();
			// The row at index is the template. When toEnd is false, each copy is inserted at the
			// same index above it. For pos 1 and count 2, the template ends up at row 3.
			XWPFTableRow oldRow = table.getRow(index);
			List<XWPFTableCell> oldCells = oldRow.getTableCells();
			CTTrPr oldTrPr = oldRow.getCtRow().getTrPr();

			for (int i = 0; i < cnt; i++) {
				int insertPos = (toEnd) ? (index + 1 + i) : index;
				XWPFTableRow newRow = table.insertNewTableRow(insertPos);

				// Row-level properties are cloned as a whole, so each copy gets the same row
				// settings as the template.
				if (oldTrPr != null) {
					CTTrPr newTrPr = newRow.getCtRow().addNewTrPr();
					newTrPr.set(oldTrPr.copy()); // копируем форматирование строки
				}

				// One new cell is created per template cell. Cell properties and first-paragraph
				// formatting are copied, but no text is.
				for (XWPFTableCell oldCell : oldCells) {
					XWPFTableCell newCell = newRow.createCell();

					// Копируем форматирование ячейки
					CTTcPr oldTcPr = oldCell.getCTTc().getTcPr();
					if (oldTcPr != null) {
						CTTcPr newTcPr = newCell.getCTTc().addNewTcPr();
						newTcPr.set(oldTcPr.copy()); // полное копирование
					}

					// Копируем форматирование первого параграфа
					List<XWPFParagraph> oldParagraphs = oldCell.getParagraphs();
					if (!oldParagraphs.isEmpty()) {
						XWPFParagraph oldPara = oldParagraphs.get(0);
						// Only the first paragraph of the new cell is used, and it is taken as
						// already present after createCell.
						XWPFParagraph newPara = newCell.getParagraphs().get(0);
						copyParagraphFormatting(oldPara, newPara);
					}
				}
			}
		}
		else
			throw new InformException(MESSAGE_BADPARAMETRS);
	}

	/**
	 * Copies paragraph properties whole. Font properties are copied only from the source's first
	 * run, and they are attached to a newly created empty run appended to the target.
	 */
	private void copyParagraphFormatting(XWPFParagraph oldParagraph, XWPFParagraph newParagraph) {
		// Копируем параметры абзаца
		CTPPr oldPPr = oldParagraph.getCTP().getPPr();
		if (oldPPr != null) {
			CTPPr newPPr = newParagraph.getCTP().addNewPPr();
			newPPr.set(oldPPr.copy()); // полное копирование
		}

		// Копируем параметры шрифта (из первого run)
		List<XWPFRun> oldRuns = oldParagraph.getRuns();
		// Nothing font-related is copied when the source has no runs or its first run has no run
		// properties.
		if (!oldRuns.isEmpty()) {
			XWPFRun oldRun = oldRuns.get(0);
			CTRPr oldRPr = oldRun.getCTR().getRPr();
			if (oldRPr != null) {
				XWPFRun tmpRun = newParagraph.createRun();
				CTRPr newRPr = tmpRun.getCTR().addNewRPr();
				newRPr.set(oldRPr.copy());
			}
		}
	}
	
	@FunctionTag
	public void insertColumn(Object pos, Object count){
				int index = ParseIndex(pos);
				if (index < 0)
					throw new InformException(String.format(MESSAGE_BADINDEX, index));
				// The column count is read from row 0 only, and a position past it is clamped to
				// that count, which appends.
				if (index >= table.getRow(0).getTableCells().size()) 
					index = table.getRow(0).getTableCells().size();
				

				if(count instanceof Number && ((Number) count).intValue() > 0) {
					int cnt = ((Number) count).intValue();
					for(int j = 0; j < cnt; j++) {
						for (XWPFTableRow row : table.getRows()) {

							// Each pass adds one cell at the end of every row. Text is then copied
							// right to left from the end down to index+1, and the cell at index is
							// finally set to empty text. With 3 cells and index 1, the loop visits
							// i=3 and then i=2.
							row.addNewTableCell();

							for (int i = row.getTableCells().size() - 1; i > index; i--) {
								XWPFTableCell prevCell = row.getCell(i - 1);
								XWPFTableCell curCell = row.getCell(i);
								curCell.setText(prevCell.getText());
							}
							XWPFTableCell emptyCell = row.getCell(index);
							emptyCell.setText("");
						}
					}
				}
				else {
					throw new InformException(MESSAGE_BADPARAMETRS);
				}
	}

	@FunctionTag
	public void mergeCells( Object rowIndex, Object columnIndex, Object rowCount, Object columnCount) throws Exception {

		int rowStart = ParseIndex(rowIndex);
		int colStart = ParseIndex(columnIndex);
		// ParseCount turns a count into a span beyond the start cell, so a count of 1 or 0 gives 0
		// and a count of 3 gives 2.
		int rowSpan = ParseCount(rowCount);
		int colSpan = ParseCount(columnCount);

		// Проверка корректности параметров
		if (rowStart < 0 || rowStart >= table.getRows().size())
			throw new InformException(String.format(MESSAGE_BADINDEX, rowStart));

		if (colStart < 0 || colStart >= table.getRow(0).getTableCells().size())
			throw new InformException(String.format(MESSAGE_BADINDEX, colStart));

		// The last merged row, rowStart+rowSpan, must be an existing row. The message reports
		// rowSpan+1, which is the count the caller passed.
		if (rowSpan < 0 || rowStart + rowSpan >= table.getRows().size())
			throw new InformException(String.format(MESSAGE_BADCOUNT_ROWS, rowSpan + 1));

		// Column limits come from the width of row 0.
		if (colSpan < 0 || colStart + colSpan >= table.getRow(0).getTableCells().size())
			throw new InformException(String.format(MESSAGE_BADCOUNT_COLUMNS, colSpan + 1));

		// Объединяем ячейки по вертикали
		for (int i = rowStart; i <= rowSpan + rowStart; i++) {
			XWPFTableCell cell = table.getRow(i).getCell(colStart);
			CTVMerge vMerge = CTVMerge.Factory.newInstance();
			if (i == rowStart) {
				// Первая строка объединения
				vMerge.setVal(STMerge.RESTART);
			} else {
				// Последующие строки объединения
				vMerge.setVal(STMerge.CONTINUE);

				// очищаем ячейку
				int paragraphCount = cell.getParagraphs().size();
				// Removing index 0 once per paragraph empties the cell. A blank paragraph is then
				// added so the cell keeps one paragraph.
				for (int k = paragraphCount; k > 0; k--)
					cell.removeParagraph(0);
				cell.addParagraph();
			}
			CTTcPr tcPr = cell.getCTTc().getTcPr();
			if (tcPr == null)
				tcPr = cell.getCTTc().addNewTcPr();
			tcPr.setVMerge(vMerge);
		}

		// Объединяем ячейки по горизонтали
		for (int i = rowStart; i <= rowSpan + rowStart; i++) {
			for (int j = colStart; j <= colSpan + colStart; j++) {
				XWPFTableCell cell = table.getRow(i).getCell(j);
				CTHMerge hMerge = CTHMerge.Factory.newInstance();
				if (j == colStart)
					// Первая колонка объединения
					hMerge.setVal(STMerge.RESTART);
				else {
					hMerge.setVal(STMerge.CONTINUE);

					// очищаем ячейку
					int paragraphCount = cell.getParagraphs().size();
					for (int k = paragraphCount; k > 0; k--)
						cell.removeParagraph(0);
					cell.addParagraph();
				}
				CTTcPr tcPr = cell.getCTTc().getTcPr();
				if (tcPr == null)
					tcPr = cell.getCTTc().addNewTcPr();
				tcPr.setHMerge(hMerge);
			}
		}
	}
	
	@PropertyTag
	public int getIndex() {
		// The position counts every body element of the document, paragraphs included, not just
		// tables.
		List<IBodyElement> bodyElements = wordDocument.document.getBodyElements();

		int index = 0;
		for (IBodyElement element : bodyElements) {
			if (element instanceof XWPFTable)
				if (element.equals(table))
					return index;
			index++;
		}
		return -1; // Таблица не найдена
	}

	/**
	 * Non-integral numbers are truncated by intValue, so 2.7 becomes 2.
	 */
	private int ParseIndex(Object index) {
		if (index instanceof Number)
			return ((Number) index).intValue();
		else
			throw new InformException(
					String.format(MESSAGE_BADINDEX, index == null ? "null" : index.toString()));
	}

	/**
	 * The count is reduced by one. Count 0 gives -1, which is returned as 0, so it behaves like 1.
	 * Counts below 0 are rejected.
	 */
	private int ParseCount(Object index) {
		if (index instanceof Number) {
			int count = ((Number) index).intValue() - 1;
			if (count == -1)
				return 0;
			else if (count < -1)
				throw new InformException(String.format(MESSAGE_BADINDEX, index.toString()));
			else
				return count;
		} else
			throw new InformException(
					String.format(MESSAGE_BADINDEX, index == null ? "null" : index.toString()));
	}
}
