/*
 * Wraps one paragraph of a Word document (Apache POI XWPF) as an object that scripts can call. The
 * static insert places a new paragraph at a body position through an XmlCursor and styles it. The
 * instance methods then work on the shared paragraph field: they append text, picture or tab runs,
 * clear runs, replace text across run borders, and report the paragraph's body position. The
 * paragraph field must be set, either by insert or by the public constructor, before any instance
 * method runs. The paragraphStyle field is kept as a fallback run style for add.
 */
package inform.agent.scripts.textdocuments.word;

import inform.adt.InformException;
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
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.mozilla.javascript.Undefined;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;

public class WordParagraph extends SmartScriptableObject {

	private static final String MESSAGE_CREATEPARAGRAPH_ERROR = "Не удалось создать параграф";
	private static final String MESSAGE_CREATECURSOR_ERROR = "Невозможно найти элемент с такой позицией в документе";
	private static final String MESSAGE_BADINDEX_ERROR = "Задан некорректный индекс";
	private static final String MESSAGE_BADPARAMETRS = "Введены неверные параметры";
	private static final String MESSAGE_EMPTYBINARY = "Невозможно прочитать картинку из пустого бинарного объекта";
	private static final String MESSAGE_UNKNOWNFILE = "Неизвестный формат картинки";
	private static final String MESSAGE_UNKNOWNCONTENT = "Неизвестный тип содержимого";

	private static final String MESSAGE_EMPTYFIELD = "Невозможно прочитать картинку из пустого поля источника данных";
	/**
	 * The placeholder receives the field's data type, and for BLOB fields also the raw blob type
	 * in parentheses.
	 */
	private static final String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать картинку из поля источника данных c типом '%s'";

	private static final String MESSAGE_MISSINGFILE = "Не удалось найти файл '%s'. Проверьте правильность указания имени и месторасположения файла.";

	/**
	 * Serves as the parent scope and as the source of the body element list for insert and
	 * getIndex.
	 */
	private final WordDocument wordDocument;
	/**
	 * Stays null after the private constructors until insert assigns it, and every instance method
	 * dereferences it without a check.
	 */
	XWPFParagraph paragraph;
	/**
	 * Set only through insert; add uses it as the run style when the caller passes none and it has
	 * a font.
	 */
	WordStyle paragraphStyle;

	private WordParagraph(WordDocument wordDocument) {
		setParentScope(wordDocument);
		this.wordDocument = wordDocument;
	}

	private WordParagraph(WordDocument wordDocument, WordStyle paragraphStyle) {
		setParentScope(wordDocument);
		this.wordDocument = wordDocument;
		if (paragraphStyle != null)
			this.paragraphStyle = paragraphStyle;
	}

	/**
	 * Конструктор для существующего параграфа документа
	 */
	public WordParagraph(WordDocument wordDocument, XWPFParagraph paragraph) {
		setParentScope(wordDocument);
		this.wordDocument = wordDocument;
		this.paragraph = paragraph;
	}

	@Override
	public String getClassName() {
		return "WordParagraph";
	}

	/**
	 * Код типа элемента документа для параграфа
	 */
	@PropertyTag
	public int getType() {
		return 1;
	}

	/**
	 * The new paragraph goes before the element at index, so with three body elements index 1 puts
	 * it between elements 0 and 1. Any index of 3 or more uses element 2 and moves the cursor past
	 * it, appending at the end (before the section properties, or as the body's last element when
	 * there are none). A negative index throws.
	 */
	public static WordParagraph insert(WordDocument wordDocument, int index, WordStyle paragraphStyle) throws Exception {
		WordParagraph wordParagraph = new WordParagraph(wordDocument, paragraphStyle);

		List<IBodyElement> bodyelements = wordDocument.document.getBodyElements();
		IBodyElement element;
		if (index < 0)
			throw new InformException(MESSAGE_BADINDEX_ERROR);
		else if (index >= bodyelements.size()) {
			int lastIndex = bodyelements.size() - 1;
			element = lastIndex < 0 ? null : bodyelements.get(lastIndex);
		} else
			element = bodyelements.get(index);

		XmlCursor cursor = null;
		// Only paragraphs and tables can anchor the cursor; any other body element type leaves it
		// null and ends in the cursor error.
		if (element instanceof XWPFParagraph) {
			XWPFParagraph par = (XWPFParagraph) element;
			cursor = par.getCTP().newCursor();
		} else if (element instanceof XWPFTable) {
			XWPFTable table = (XWPFTable) element;
			cursor = table.getCTTbl().newCursor();
		}
		if (cursor == null && !bodyelements.isEmpty())
			throw new InformException(MESSAGE_CREATECURSOR_ERROR);

		// index past the end: insert after the last element, or append to the body when it is
		// empty or nothing (no section properties) follows the last element
		if (cursor == null || index >= bodyelements.size() && !cursor.toNextSibling())
			wordParagraph.paragraph = wordDocument.document.createParagraph();
		else
			wordParagraph.paragraph = wordDocument.document.insertNewParagraph(cursor);
		if (cursor != null)
			cursor.dispose();
		// The style is applied here once, to the paragraph properties and the paragraph mark; run
		// styling happens later in add.
		wordParagraph.applyStyleToParagraph(wordParagraph.paragraph, paragraphStyle);

		if (wordParagraph.paragraph == null)
			throw new InformException(MESSAGE_CREATEPARAGRAPH_ERROR);

		return wordParagraph;
	}

	@FunctionTag
	public void add(Object content, WordStyle wordStyle, int pictureType, Object width, Object height) throws Exception {
		XWPFRun run = paragraph.createRun();
		// Copied before content and style so that an explicit style applied at the end overrides
		// the inherited template properties.
		applyTemplateRunFormatting(run);

		if (((content instanceof String) && pictureType == 0 && (width instanceof Undefined) && (height instanceof Undefined))) {
			run.setText((String) content);
		} else {
			InputStream is = null;
			if (content instanceof BinaryObject) {
				BinaryObject binary = (BinaryObject) content;
				if (binary.getSize() == 0)
					throw new InformException(MESSAGE_EMPTYBINARY);
				is = new ByteArrayInputStream(binary.getInternalBuffer());
			} else if (content instanceof String) {
				File file = Core.mountFS.resolve(new File(content.toString()));
				if (!file.exists())
					throw new InformException(String.format(MESSAGE_MISSINGFILE, content.toString()));
				is = new FileInputStream(file);
			} else if (content instanceof DatasourceField) {
				DatasourceField field = (DatasourceField) content;
				if (field.getIsNull())
					throw new InformException(MESSAGE_EMPTYFIELD);
				// BLOB fields must hold raw binary data; FILE fields are read as a stream from the
				// BlobFileField; every other type throws.
				switch (field.getDataType()) {
				case BLOB:
					if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY)
						throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));
					BinaryObject binary = field.getAsBinary();
					assert binary != null;
					is = new ByteArrayInputStream(binary.getInternalBuffer());
					break;
				case FILE:
					is = ((BlobFileField)field).openFileStream();
					break;
				default:
					throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, field.getDataType()));
				}
			} else
				throw new InformException(MESSAGE_UNKNOWNCONTENT);

			assert is != null;
			// The stream is closed once the picture is added, or when a check below fails.
			try (InputStream picture = is) {
				int pt;
				// Script codes map as 1 to PNG and 2 to JPEG; any other code, including 0 for
				// non-text content, throws.
				switch (pictureType) {
				case 1:
					pt = Document.PICTURE_TYPE_PNG;
					break;
				case 2:
					pt = Document.PICTURE_TYPE_JPEG;
					break;
				default:
					throw new InformException(MESSAGE_UNKNOWNFILE);
				}

				// Both sizes must be numbers and are truncated to whole points, so 10.7 becomes 10
				// before the EMU conversion.
				if (!((width instanceof Number) && (height instanceof Number)))
					throw new InformException(MESSAGE_BADPARAMETRS);
				run.addPicture(is, pt, "", Units.toEMU(((Number) width).intValue()), Units.toEMU(((Number) height).intValue()));
			}
		}

		// An explicit style wins; the paragraph's own style is used only when it carries a font,
		// because applyStyleToRun ignores everything else.
		if (wordStyle != null)
			applyStyleToRun(run, wordStyle);
		else if (paragraphStyle != null && paragraphStyle.getFont() != null)
			applyStyleToRun(run, paragraphStyle);
	}

	/**
	 * Copies run properties to the new run from the first other run of the paragraph that has no text but has
	 * formatting. Runs with text are skipped.
	 */
	private void applyTemplateRunFormatting(XWPFRun newRun) {
		// createRun already added the new run to this list, so it is skipped. Only the text at
		// index 0 is checked, and the first empty run with an rPr wins.
		for (XWPFRun candidate : paragraph.getRuns()) {
			if (candidate == newRun)
				continue;
			String text = candidate.getText(0);
			if (text != null && !text.isEmpty())
				continue;
			CTRPr rPr = candidate.getCTR().getRPr();
			if (rPr == null)
				continue;
			// A copy is set so later changes to the new run do not alter the template run's
			// properties.
			newRun.getCTR().addNewRPr().set(rPr.copy());
			return;
		}
	}

	@FunctionTag
	public void addTab() {
		// Unlike add, this run gets neither template formatting nor a style.
		XWPFRun run = paragraph.createRun();
		run.addTab();
	}

	@FunctionTag
	public void clear() {
		// Removes the runs only; paragraph properties and the paragraph mark formatting stay.
		List<XWPFRun> runs = paragraph.getRuns();
		if (runs != null)
			// remove from the end so that removal does not shift the remaining indexes
			for (int i = runs.size() - 1; i >= 0; i--) {
				paragraph.removeRun(i);
			}
	}

	/*
	 * Проставляет стиль для рана
	 */
	private void applyStyleToRun(XWPFRun run, WordStyle style) {
		// Without a font nothing changes. With one, each flag is written, so false values clear
		// bold or italic on the run; family, size, color and highlight only when they are set.
		if (style.getFont() != null) {
			WordFont font = style.getFont();
			run.setBold(font.getBold());
			run.setCapitalized(font.getIsCapitalized());
			run.setItalic(font.getIsItalic());
			if (font.getFontFamily() != null)
				run.setFontFamily(font.getFontFamily());
			if (font.getFontSize() > 0)
				run.setFontSize(font.getFontSize());
			if (font.getColor() != null)
				run.setColor(font.getColor());
			// Codes 1 to 18 map through UnderlinePatterns.valueOf; 0 or an out-of-range code
			// leaves underline and its color as they are.
			if (font.getUnderline() > 0 && font.getUnderline() < 19) {
				run.setUnderline(UnderlinePatterns.valueOf(font.getUnderline()));
				if (font.getUnderlineColor() != null)
					run.setUnderlineColor(font.getUnderlineColor());
			}
			run.setStrikeThrough(font.getIsStrikeThrough());
			if (font.getTextHighlightColor() != null)
				run.setTextHighlightColor(font.getTextHighlightColor());
			run.setVanish(font.getIsVanish());
		}

	}


	/*
	 * Апплаит указанные свойства к параграфу документа
	 */
	private void applyStyleToParagraph(XWPFParagraph paragraph, WordStyle style) {
		if (style != null) {

			// Codes 1 to 12 map through ParagraphAlignment.valueOf; other codes keep the current
			// alignment.
			if (style.getParagraphAlignment() > 0 && style.getParagraphAlignment() < 13) {
				paragraph.setAlignment(ParagraphAlignment.valueOf(style.getParagraphAlignment()));
			}
			// Indentation and before or after spacing are always written, zeros included, while
			// line spacing is written only when positive.
			paragraph.setIndentationLeft(style.getIndentationLeft());
			paragraph.setIndentationRight(style.getIndentationRight());
			if (style.getSpacingBetween() > 0)
				paragraph.setSpacingBetween(style.getSpacingBetween());
			paragraph.setSpacingBefore(style.getSpacingBefore());
			paragraph.setSpacingAfter(style.getSpacingAfter());
			applyFontToParagraphMark(paragraph, style.getFont());
		}
	}

	/**
	 * Applies font to the paragraph mark ({@code w:pPr/w:rPr}).
	 */
	public static void applyFontToParagraphMark(XWPFParagraph paragraph, WordFont font) {
		if (font == null)
			return;
		CTP ctp = paragraph.getCTP();
		CTPPr pPr = ctp.isSetPPr() ? ctp.getPPr() : ctp.addNewPPr();
		CTParaRPr rPr = pPr.isSetRPr() ? pPr.getRPr() : pPr.addNewRPr();

		if (font.getBold())
			(rPr.sizeOfBArray() > 0 ? rPr.getBArray(0) : rPr.addNewB()).setVal(STOnOff1.ON);
		if (font.getIsItalic())
			(rPr.sizeOfIArray() > 0 ? rPr.getIArray(0) : rPr.addNewI()).setVal(STOnOff1.ON);
		if (font.getIsCapitalized())
			(rPr.sizeOfCapsArray() > 0 ? rPr.getCapsArray(0) : rPr.addNewCaps()).setVal(STOnOff1.ON);
		if (font.getIsStrikeThrough())
			(rPr.sizeOfStrikeArray() > 0 ? rPr.getStrikeArray(0) : rPr.addNewStrike()).setVal(STOnOff1.ON);

		if (font.getFontFamily() != null) {
			CTFonts fonts = rPr.sizeOfRFontsArray() > 0 ? rPr.getRFontsArray(0) : rPr.addNewRFonts();
			fonts.setAscii(font.getFontFamily());
			fonts.setHAnsi(font.getFontFamily());
			fonts.setCs(font.getFontFamily());
			fonts.setEastAsia(font.getFontFamily());
		}
		// size is stored in half-points
		if (font.getFontSize() > 0)
			(rPr.sizeOfSzArray() > 0 ? rPr.getSzArray(0) : rPr.addNewSz()).setVal(BigInteger.valueOf(font.getFontSize() * 2L));
		if (font.getColor() != null)
			(rPr.sizeOfColorArray() > 0 ? rPr.getColorArray(0) : rPr.addNewColor()).setVal(font.getColor());
		if (font.getUnderline() > 0 && font.getUnderline() < 19)
			(rPr.sizeOfUArray() > 0 ? rPr.getUArray(0) : rPr.addNewU()).setVal(STUnderline.Enum.forInt(font.getUnderline()));
	}

	/**
	 * Заменяет в указанном параграфе переданный текст на новый, в том числе если текст разбит на несколько ранов
	 */
	public static boolean replaceTextInParagraph(String sourceText, String newText, XWPFParagraph paragraph, boolean all) {
		// An empty search text returns false before searching, since it would match at every
		// position.
		if (sourceText == null || sourceText.isEmpty()) {
			return false;
		}

		List<XWPFRun> runs = paragraph.getRuns();
		if (runs == null || runs.isEmpty()) {
			return false;
		}

		String[] runTexts = new String[runs.size()];
		int[] runStart = new int[runs.size()];
		StringBuilder combinedTextBuilder = new StringBuilder();
		for (int i = 0; i < runs.size(); ++i) {
			String runText = runs.get(i).getText(0);
			runTexts[i] = runText == null ? "" : runText;
			runStart[i] = combinedTextBuilder.length();
			combinedTextBuilder.append(runTexts[i]);
		}

		String combinedText = combinedTextBuilder.toString();
		List<int[]> matches = new ArrayList<>();
		int searchFrom = 0;
		while (searchFrom <= combinedText.length() - sourceText.length()) {
			int idx = combinedText.indexOf(sourceText, searchFrom);
			if (idx < 0) {
				break;
			}
			matches.add(new int[] { idx, idx + sourceText.length() });
			// Searching resumes after the match, so in "aaa" the text "aa" is matched once, not
			// twice.
			searchFrom = idx + sourceText.length();
			if (!all) {
				break;
			}
		}

		if (matches.isEmpty()) {
			return false;
		}

		// the replacement text goes into the run where the match starts; other covered parts are dropped
		for (int i = 0; i < runs.size(); ++i) {
			int runTextStart = runStart[i];
			int runTextEnd = runTextStart + runTexts[i].length();
			boolean touched = false;
			StringBuilder sb = new StringBuilder();
			int pos = runTextStart;
			for (int[] match : matches) {
				int matchStart = match[0];
				int matchEnd = match[1];
				if (matchEnd <= runTextStart || matchStart >= runTextEnd) {
					continue;
				}
				touched = true;
				// Clamps the match start into this run's range, so only the run's own text before
				// the match is copied.
				int copyEnd = Math.max(runTextStart, Math.min(matchStart, runTextEnd));
				sb.append(runTexts[i], pos - runTextStart, copyEnd - runTextStart);
				pos = copyEnd;
				// The replacement goes only into the run where the match starts and takes that
				// run's formatting; later runs just lose the covered characters.
				if (matchStart >= runTextStart) {
					sb.append(newText);
				}
				pos = Math.min(matchEnd, runTextEnd);
			}
			// Runs outside every match keep both their text and their formatting objects.
			if (touched) {
				sb.append(runTexts[i], pos - runTextStart, runTexts[i].length());
				runs.get(i).setText(sb.toString(), 0);
			}
		}
		// True means at least one match was rewritten, even if the new text equals the old.
		return true;
	}

	@FunctionTag
	public boolean replaceText(Object sourceText, Object newText) {
		if ((sourceText instanceof String) && (newText instanceof String)) {
			return replaceTextInParagraph(sourceText.toString(), newText.toString(), paragraph, false);
		} else {
			throw new InformException(MESSAGE_BADPARAMETRS);
		}
	}


	/**
	 * Метод заменяет все искомые значения
	 */
	@FunctionTag
	public boolean replaceTextAll(Object sourceText, Object newText) {


		// Both arguments must be Strings; the search then continues after each match to the end of
		// the paragraph.
		if ((sourceText instanceof String) && (newText instanceof String)) {
			return replaceTextInParagraph(sourceText.toString(), newText.toString(), paragraph, true);
		}
		else
		{
			throw new InformException(MESSAGE_BADPARAMETRS);
		}

	}



	@PropertyTag
	public int getIndex() {
		List<IBodyElement> bodyelements = wordDocument.document.getBodyElements();
		int ind = 0;
		for(IBodyElement e:bodyelements)
		{
			if(e instanceof XWPFParagraph)
				if(e.equals(paragraph))
					return ind;
			ind++;
		}
		return -1;
	}




}
