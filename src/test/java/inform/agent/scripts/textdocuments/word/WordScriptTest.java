/*
 * Runs JavaScript through SSContext against Word documents and checks both the values the scripts
 * return and the files they save, read back with Apache POI. A fixture document built with POI has
 * paragraphs around a table, a run boundary inside "NAME", and a comment with a reply whose done
 * states live in commentsExtended.xml. Before all tests that document is written to the files
 * directory and into an H2 table, and two metabase nodes let scripts reach the table through
 * getTableField. The tests cover editing and saving, appending paragraphs, empty bodies, cleared
 * cells, error messages, and copies of fonts and styles.
 */
package inform.agent.scripts.textdocuments.word;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.AgentTestSupport;
import inform.agent.scripts.SSContext;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFComments;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WordScriptTest extends AgentTestSupport {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so later
	 * connections to this URL still see the docs table created here.
	 */
	static final String DATA_URL = "jdbc:h2:mem:worddata;DB_CLOSE_DELAY=-1";
	static Connection data;

	/**
	 * Adds a w14:paraId attribute to the paragraph element; commentsExtended.xml below links
	 * comments to their done state and parent by these ids.
	 */
	static void paraId(XWPFParagraph p, String id) {
		p.getCTP().getDomNode();
		org.apache.xmlbeans.XmlCursor c = p.getCTP().newCursor();
		c.toFirstContentToken();
		c.insertAttributeWithValue(new javax.xml.namespace.QName(WordDocument.W14_NAMESPACE, "paraId", "w14"), id);
		c.dispose();
	}

	/** Two paragraphs and a table; a comment with a resolved reply on the third paragraph. */
	static byte[] document() throws Exception {
		// The body elements in order are the first paragraph, the table, the commented paragraph
		// and "End", which is why scripts report elementCount 4.
		try (XWPFDocument doc = new XWPFDocument(); java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream()) {
			XWPFParagraph p0 = doc.createParagraph();
			// "NAME" is split over two runs, so a replacement has to match across the run
			// boundary.
			p0.createRun().setText("Hello NA");
			p0.createRun().setText("ME and NAME!");
			XWPFTable table = doc.createTable(2, 2);
			table.getCTTbl().addNewTblGrid().addNewGridCol();
			table.getRow(0).getCell(0).setText("A1");
			table.getRow(0).getCell(1).setText("B1 NAME");
			table.getRow(1).getCell(0).setText("A2");
			table.getRow(1).getCell(1).setText("NAME");
			XWPFParagraph p1 = doc.createParagraph();
			// Comment 0's range wraps the "Commented text" run; comment 1 has no range of its own.
			p1.getCTP().addNewCommentRangeStart().setId(BigInteger.ZERO);
			p1.createRun().setText("Commented text");
			p1.getCTP().addNewCommentRangeEnd().setId(BigInteger.ZERO);
			XWPFComments comments = doc.createComments();
			XWPFComment c0 = comments.createComment(BigInteger.ZERO);
			c0.setAuthor("Анна");
			c0.setDate(Calendar.getInstance());
			XWPFParagraph cp0 = c0.createParagraph();
			cp0.createRun().setText("Check this");
			paraId(cp0, "00000001");
			XWPFComment c1 = comments.createComment(BigInteger.ONE);
			c1.setAuthor("Иван");
			XWPFParagraph cp1 = c1.createParagraph();
			cp1.createRun().setText("Done");
			paraId(cp1, "00000002");
			doc.createParagraph().createRun().setText("End");
			PackagePart part = doc.getPackage().createPart(PackagingURIHelper.createPartName("/word/commentsExtended.xml"),
					"application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtended+xml");
			try (OutputStream out = part.getOutputStream()) {
				// paraId 00000001 marks comment 0 as done; 00000002 names it as parent, making
				// comment 1 an unresolved reply.
				out.write(("<w15:commentsEx xmlns:w15=\"" + WordDocument.W15_NAMESPACE + "\">"
						+ "<w15:commentEx w15:paraId=\"00000001\" w15:done=\"1\"/>"
						+ "<w15:commentEx w15:paraId=\"00000002\" w15:paraIdParent=\"00000001\" w15:done=\"0\"/>"
						+ "</w15:commentsEx>").getBytes("UTF-8"));
			}
			doc.write(os);
			return os.toByteArray();
		}
	}

	@BeforeAll
	static void files() throws Exception {
		Files.write(dir.resolve("files/in.docx"), document());
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("files/pic.png").toFile());
		data = DriverManager.getConnection(DATA_URL);
		// Row 1 holds the document as a blob and the relative file name d/one.docx; row 2 has both
		// fields null for the save tests.
		data.createStatement().execute("CREATE TABLE docs (id INT, doc BLOB, docfile VARCHAR(200), title VARCHAR(20))");
		try (PreparedStatement st = data.prepareStatement("INSERT INTO docs VALUES (1, ?, 'd/one.docx', 'x'), (2, NULL, NULL, 'y')")) {
			st.setBytes(1, document());
			st.executeUpdate();
		}
		Files.createDirectories(dir.resolve("files/d"));
		Files.write(dir.resolve("files/d/one.docx"), document());
		// Node 900 describes the docs table and names docfile as a field; node 901 holds the JDBC
		// URL of the data database.
		node(900, 1, 12, "docs");
		sql("UPDATE nodes SET content = ? WHERE id = 900", tagged(w -> {
			w.putEmpty(20);
			w.putDouble(151, 901);
			w.putString(21, "docfile");
		}));
		node(901, 1, 10, "WordDb");
		sql("UPDATE nodes SET content = ? WHERE id = 901", tagged(w -> w.putString(1, DATA_URL)));
	}

	static String run(String script) throws Exception {
		// Returns the value of the script's last expression as a string.
		return String.valueOf(new SSContext(null).runScript(script, "test.js"));
	}

	@Test
	void aScriptEditsReadsAndSavesWordDocuments() throws Exception {
		String result = run(String.join("\n",
				"var doc = openWordDocument('in.docx');",
				"var out = [];",
				"out.push(doc.replaceText('NAME', 'Bob'), doc.replaceTextAll('NAME', 'Ann'), doc.elementCount);",
				"out.push(doc.getParagraph('Commented').index, doc.getTable('A2').index, doc.getTable(0).type);",
				"var font = doc.createFont(); font.setBold(true); font.setFontSize(14); font.setColor(0xFF0000);",
				"var style = doc.createStyle(); style.setFont(font); style.setParagraphAlignment(2); style.setSpacingAfter(120);",
				"var p = doc.insertParagraph(1, style);",
				"p.add('Inserted'); p.addTab(); p.add('pic.png', null, 1, 20, 10);",
				"var lit = doc.createFont(); lit.setColor(0xFF0000); lit.setFontFamily('Arial'); lit.setTextHighlightColor('yellow');",
				"var litStyle = doc.createStyle(); litStyle.setFont(lit); p.add('Lit', litStyle);",
				"var t = doc.getTable(0);",
				"t.insertRow(1, 1); t.insertColumn(0, 1); t.clearCell(0, 1);",
				"out.push(t.replaceTextInCell('B1', 'X', 0, 2));",
				"t.insertParagraph(5, 2, 2, style).add('in cell');",
				"t.mergeCells(0, 1, 1, 1);",
				"var c = doc.getComments();",
				"out.push(c.length, c[0].getText(), c[0].getAuthor(), c[0].isResolved(), c[0].getContext(),",
				"  c[0].getReplies().length, c[0].getReplies()[0].getText(), c[0].getReplies()[0].isResolved());",
				"var b = new BinaryObject(); doc.saveToBlob(b); out.push(openWordDocument(b).elementCount);",
				"doc.saveToFile('out.docx');",
				"var blob = getTableField(900, 1, 'doc'); out.push(openWordDocument(blob).elementCount);",
				"doc.saveToBlob(getTableField(900, 2, 'doc')); out.push(openWordDocument(getTableField(900, 2, 'doc')).elementCount);",
				"var file = getTableField(900, 1, 'docfile'); out.push(file.isNull, openWordDocument(file).elementCount);",
				"doc.saveToBlob(getTableField(900, 2, 'docfile')); out.push(openWordDocument(getTableField(900, 2, 'docfile')).elementCount);",
				"out.join('|');"));
		// The two replacements succeed on 4 elements; "Commented" is element 2 and the table
		// holding "A2" element 1; replaceTextInCell succeeds; getComments returns only the top
		// comment, resolved, with its one unresolved reply; each copy saved after the insert
		// counts 5 elements, while the stored blob and file still count 4.
		assertEquals("true|true|4|2|1|2|true|1|Check this|Анна|true|Commented text|1|Done|false|5|4|5|false|4|5", result);

		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(dir.resolve("files/out.docx").toFile()))) {
			// replaceText took the first NAME across the run break and replaceTextAll the second,
			// as well as the table cell that now reads Ann.
			assertEquals("Hello Bob and Ann!", doc.getParagraphs().get(0).getText());
			XWPFParagraph inserted = doc.getParagraphs().get(1);
			// Alignment value 2 comes out as CENTER.
			assertEquals(ParagraphAlignment.CENTER, inserted.getAlignment());
			assertEquals(120, inserted.getSpacingAfter());
			XWPFRun run = inserted.getRuns().get(0);
			assertEquals("Inserted", run.getText(0));
			assertTrue(run.isBold());
			assertEquals(14, run.getFontSizeAsDouble());
			// setColor takes an RGB colour value, as setUnderlineColor does
			assertEquals("FF0000", run.getColor());
			// Run 1 is the tab, so the picture sits in run 2 and the styled "Lit" in run 3.
			assertEquals(1, inserted.getRuns().get(2).getEmbeddedPictures().size());
			// font values never set are left out, so the saved document.xml stays valid
			java.util.List<org.apache.xmlbeans.XmlError> errors = new java.util.ArrayList<>();
			assertTrue(doc.getDocument().validate(new org.apache.xmlbeans.XmlOptions().setErrorListener(errors)), errors::toString);
			XWPFRun lit = inserted.getRuns().get(3);
			assertEquals("Arial", lit.getFontFamily());
			assertEquals("FF0000", lit.getColor());
			assertEquals("yellow", lit.getTextHighlightColor().toString());
			assertFalse(lit.isBold());
			XWPFTable table = doc.getTables().get(0);
			// One inserted row and one inserted column make the table 3 by 3; clearCell(0,1)
			// emptied the old A1 cell, which the column insert had moved to column 1.
			assertEquals(3, table.getRows().size());
			assertEquals(3, table.getRow(0).getTableCells().size());
			assertEquals("", table.getRow(0).getCell(1).getText());
			// The old "NAME" cell, now "Ann", moved to (2,2); paragraph index 5 lies past its
			// paragraphs, so "in cell" is appended after the text.
			assertEquals("Annin cell", table.getRow(2).getCell(2).getText());
		}
		try (ResultSet rs = data.createStatement().executeQuery("SELECT docfile FROM docs WHERE id = 2")) {
			rs.next();
			// Saving into row 2's null docfile stored a path built from the table name, row id and
			// field name in upper case.
			assertEquals("DOCS/2.DOCFILE", rs.getString(1));
		}
	}

	@Test
	void paragraphsPastTheEndGoLastOrBeforeTheSectionProperties() throws Exception {
		try (XWPFDocument doc = new XWPFDocument(new java.io.ByteArrayInputStream(document()));
				OutputStream os = Files.newOutputStream(dir.resolve("files/sect.docx"))) {
			// A sectPr as the body's last child is the case where appended paragraphs must go
			// before it.
			doc.getDocument().getBody().addNewSectPr();
			doc.write(os);
		}
		for (String name : new String[] { "in", "sect" }) {
			// Index elementCount and an index 5 past it both append; an index beyond the end does
			// not fail.
			run("var doc = openWordDocument('" + name + ".docx'); var style = doc.createStyle(); style.setParagraphAlignment(2);"
					+ " doc.insertParagraph(doc.elementCount, style).add('Last');"
					+ " doc.insertParagraph(doc.elementCount + 5, style).add('Very last'); doc.saveToFile('" + name + "-end.docx');");
			try (XWPFDocument doc = new XWPFDocument(new FileInputStream(dir.resolve("files/" + name + "-end.docx").toFile()))) {
				java.util.List<XWPFParagraph> paragraphs = doc.getParagraphs();
				int count = paragraphs.size();
				assertEquals("End|Last|Very last", paragraphs.get(count - 3).getText() + "|" + paragraphs.get(count - 2).getText() + "|"
						+ paragraphs.get(count - 1).getText(), name);
				assertEquals(ParagraphAlignment.CENTER, paragraphs.get(count - 1).getAlignment());
				org.apache.xmlbeans.XmlCursor cursor = doc.getDocument().getBody().newCursor();
				cursor.toLastChild();
				// In the sect copy the section properties stay last; without them the last child
				// is the new paragraph.
				assertEquals(name.equals("sect") ? "sectPr" : "p", cursor.getName().getLocalPart());
				cursor.dispose();
			}
		}
	}

	@Test
	void anEmptyBodyTakesAParagraphAndAClearedCellLosesTheTextAfterABreak() throws Exception {
		try (XWPFDocument doc = new XWPFDocument(); OutputStream os = Files.newOutputStream(dir.resolve("files/empty.docx"))) {
			doc.write(os);
		}
		try (XWPFDocument doc = new XWPFDocument(); OutputStream os = Files.newOutputStream(dir.resolve("files/break.docx"))) {
			XWPFRun run = doc.createTable(1, 1).getRow(0).getCell(0).getParagraphs().get(0).createRun();
			run.setText("one");
			run.addBreak();
			run.setText("two");
			doc.write(os);
		}
		// insertParagraph(0) works on a body with no elements, and clearCell removes the text on
		// both sides of the break.
		run("var doc = openWordDocument('empty.docx'); doc.insertParagraph(0, doc.createStyle()).add('First'); doc.saveToFile('empty-first.docx');"
				+ " var b = openWordDocument('break.docx'); b.getTable(0).clearCell(0, 0); b.saveToFile('break-clear.docx');");
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(dir.resolve("files/empty-first.docx").toFile()))) {
			assertEquals("First", doc.getParagraphs().get(0).getText());
		}
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(dir.resolve("files/break-clear.docx").toFile()))) {
			assertEquals("", doc.getTables().get(0).getRow(0).getCell(0).getText().trim());
		}
	}

	@Test
	void errorsReachTheScriptWithTheFilesMessages() throws Exception {
		// Each attempt records the message the script receives, or 'none'; the expected messages
		// follow the attempts in order: missing file, empty binary object, table index 5, index
		// -1, non-numeric index, row 9, empty picture object and a number passed as the style.
		String result = run(String.join("\n",
				"var errors = [];",
				"function attempt(f) { try { f(); errors.push('none'); } catch (e) { errors.push(e.message); } }",
				"attempt(function() { openWordDocument('missing.docx'); });",
				"attempt(function() { openWordDocument(new BinaryObject()); });",
				"var doc = openWordDocument('in.docx');",
				"attempt(function() { doc.getTable(5); });",
				"attempt(function() { doc.insertParagraph(-1, null); });",
				"attempt(function() { doc.insertParagraph('x', null); });",
				"attempt(function() { doc.getTable(0).clearCell(9, 0); });",
				"attempt(function() { doc.getParagraph('Hello').add(new BinaryObject(), null, 1, 5, 5); });",
				"attempt(function() { doc.insertParagraph(0, 5); });",
				"errors.join('\\n');"));
		assertEquals(String.join("\n",
				"Не удалось найти файл 'missing.docx'. Проверьте правильность указания имени и месторасположения файла.",
				"Невозможно прочитать Word-документ из пустого бинарного объекта",
				"Таблица с индеком '5' не найдена",
				"Задан некорректный индекс",
				"Введен некорректный индекс x",
				"Строка с индеком '9' не найдена",
				"Невозможно прочитать картинку из пустого бинарного объекта",
				"Неверный аргумент: ожидается WordStyle"), result);
	}

	@Test
	void propertiesAreReadOnlyAndFontsAndStylesCopy() throws Exception {
		String result = run(String.join("\n",
				"var doc = openWordDocument('in.docx');",
				"var font = doc.createFont();",
				"font.setBold(true); font.setItalic(1); font.setFontSize('12'); font.setColor('255'); font.setUnderline(5);",
				"font.bold = false;",
				"var copy = doc.createFont(font);",
				"var odd = doc.createFont(); odd.setUnderline(19);",
				"var style = doc.createStyle(); style.setFont(font); style.setSpacingBetween(1.5); style.setIndentationLeft(200);",
				"var styleCopy = doc.createStyle(style); font.setBold(false);",
				"[font.bold, font.isItalic, copy.bold, copy.fontSize, copy.color, copy.underline, doc.createFont(odd).underline,",
				" styleCopy.font.bold, styleCopy.spacingBetween, styleCopy.indentationLeft, doc.elementCount, typeof doc.nothing].join('|');"));
		// Assigning font.bold has no effect, since the copy made right after still reads bold, and
		// the later setBold(false) reaches neither that copy nor the style copy; string arguments
		// are converted ('12' to size 12, '255' to colour 0000ff), a copy of a font with underline
		// 19 reads 0, and an unknown property reads undefined.
		assertEquals("false|true|true|12|0000ff|5|0|true|1.5|200|4|undefined", result);
	}
}
