/*
 * Round-trips a scheme through SchemeParser. Tagged data holding a diagram, an image, a block of
 * polylines and a diagram table is parsed, written back with toBytes and parsed again, and values
 * from both passes are compared. The helpers table, diagramRecord, image and block each build one
 * object; item 1 carries shapes in order and item 2 carries tables. Two smaller tests pin down the
 * colour packing and the refusal of an unknown shape type.
 */
package inform.agent.schemes;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import static inform.agent.AgentTestSupport.tagged;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SchemeParserTest {

	/**
	 * Four columns of three rows: strings m0 to m2 in the first, 0, 1, 0 from r % 2 in the flag
	 * column, and 45000.5, 45010.5, 45020.5 in the other two.
	 */
	static DiagramTable table() {
		DiagramTable t = new DiagramTable();
		t.ID = 7;
		t.Name = "Продажи";
		String[] names = { "Месяц", "Сумма", "Дата", "Флаг" };
		int[] types = { DiagramTable.COLUMN_TYPE_STRING, DiagramTable.COLUMN_TYPE_DOUBLE, DiagramTable.COLUMN_TYPE_DATETIME,
				DiagramTable.COLUMN_TYPE_BOOLEAN };
		for (int c = 0; c < names.length; c++) {
			DiagramTable.DiagramColumn col = new DiagramTable.DiagramColumn();
			col.Name = names[c];
			col.ValueType = types[c];
			for (int r = 0; r < 3; r++) {
				DiagramTable.DiagramValue v = c == 0 ? DiagramTable.DiagramValue.createStrValue("m" + r)
						: DiagramTable.DiagramValue.createNumValue(c == 3 ? r % 2 : 45000.5 + r * 10);
				// ValueType is set on each value as well as on the column.
				v.ValueType = types[c];
				col.Values.add(v);
			}
			t.Columns.add(col);
		}
		return t;
	}

	/** A diagram record whose extra items carry a serie, a title and an axis, as a client writes them. */
	static byte[] diagramRecord() throws Exception {
		Diagram d = new Diagram();
		d.SideX = 100;
		d.SideY = 80;
		d.OrgX = 50;
		d.OrgY = 40;
		d.setbColor(new Color(10, 20, 30));
		// Item 1 of the serie names table 7, and item 6 carries its colour, 0xFF000000, which
		// reads back as red.
		byte[] serie = tagged(w -> {
			w.putDouble(1, 7);
			w.putInt08(2, Diagram.Serie.SERIE_TYPE_BAR);
			w.putInt32(3, 0);
			w.putInt32(4, 1);
			w.putInt32(5, 0);
			w.putInt32(6, 0xFF000000);
		});
		byte[] title = tagged(w -> {
			w.putString(DiagramTitle.TAG_TITLE_TEXT, "Выручка");
			w.putBool(DiagramTitle.TAG_TITLE_VISIBLE, true);
			w.putInt32(DiagramTitle.TAG_TITLE_FONT_COLOR, 0x00FF0000); // green as 0xRRGGBB00
		});
		byte[] axis = tagged(w -> {
			w.putInt32(DiagramAxis.TAG_AXIS_PLACE, 2);
			w.putBool(DiagramAxis.TAG_AXIS_GRID_VISIBLE, true);
		});
		// Each 202 block follows an empty item 1, 3 or 4; the test then finds serie, title and
		// axis in their places on the diagram.
		byte[] series = tagged(w -> {
			w.putEmpty(1);
			w.putRaw(202, serie);
			w.putEmpty(3);
			w.putRaw(202, title);
			w.putEmpty(4);
			w.putRaw(202, axis);
		});
		return tagged(w -> {
			// Record layout: class info, the diagram's own data under item 10, and extra items
			// under item 11, with content bytes {4, 1} in item 41 and the series in item 27.
			SchemeUtils.writeShapeClassInfo(w, d.getClassInfo());
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter dw = new TaggedWriter(data);
			d.writeTaggedData(dw, false, false);
			dw.flush();
			w.putRaw(10, data);
			w.putRaw(11, tagged(e -> {
				e.putRaw(41, new byte[] { 4, 1 });
				e.putRaw(27, series);
			}));
		});
	}

	/**
	 * A 3×2 TIFF with one coloured pixel, stored in the object, plus picture settings and two
	 * vertices at (-5, -5) and (5, 5).
	 */
	static PhxImage image() throws Exception {
		BufferedImage picture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(1, 1, 0x336699);
		java.io.ByteArrayOutputStream tiff = new java.io.ByteArrayOutputStream();
		// ImageIO.write returns false when no TIFF writer is present, so the test stops here
		// instead of storing empty content.
		assertTrue(ImageIO.write(picture, "tiff", tiff));
		PhxImage image = new PhxImage();
		image.setStoreImage(true);
		image.setContent(tiff.toByteArray());
		image.Brightness = 70;
		image.Contrast = 40;
		image.Gamma = 1.5;
		image.LeftCropPercentage = 0.25;
		image.addVertex(-5, -5);
		image.addVertex(5, 5);
		return image;
	}

	/**
	 * Two polylines: line i runs from (0, 0) to (i + 1, 2) with a glue point at (i, 1) and contact
	 * number i + 1, so the second line gives vertex x 2, glue x 1 and contact 2.
	 */
	static GraphicBlock block() {
		GraphicBlock block = new GraphicBlock();
		block.OrgX = 10;
		for (int i = 0; i < 2; i++) {
			Polyline line = new Polyline();
			line.addVertex(0, 0);
			line.addVertex(i + 1, 2);
			line.addGluePoint(i, 1);
			line.GluePoints.get(0).contactNumber = i + 1;
			block.Objects.add(line);
		}
		return block;
	}

	@Test
	void aSchemeReadsWritesAndReadsBackTheSameValues() throws Exception {
		// Shapes go in as repeated item 1 in the order diagram, image, block; the table goes in
		// item 2.
		byte[] data = tagged(w -> {
			w.putRaw(1, diagramRecord());
			w.putRaw(1, Scheme.shapeRecord(image()));
			w.putRaw(1, Scheme.shapeRecord(block()));
			w.putRaw(2, DiagramTable.diagramTableToBlob(table()));
		});
		Scheme first = new SchemeParser().parse(data);
		Diagram diagram = (Diagram) first.Objects.get(0);
		assertEquals("Выручка", diagram.title.getText());
		// The title colour written as 0x00FF0000 reads as green.
		assertEquals(new Color(0, 0xFF, 0), diagram.title.getColor());
		assertEquals(2, diagram.axisList.get(0).getPlace());
		assertTrue(diagram.axisList.get(0).isGridVis());
		assertEquals(new Color(0xFF, 0, 0), diagram.SeriesList.get(0).color);
		PhxImage image = (PhxImage) first.Objects.get(1);
		// After parsing, the stored TIFF comes back as content beginning with 'B', 'M' that
		// ImageIO still decodes to the 3-pixel width.
		assertEquals('B', image.getContent()[0]);
		assertEquals('M', image.getContent()[1]);
		assertEquals(3, ImageIO.read(new java.io.ByteArrayInputStream(image.getContent())).getWidth());

		// Second pass: the parsed scheme is written with toBytes and parsed again, and the values
		// below come from that copy.
		Scheme second = new SchemeParser().parse(first.toBytes());
		Diagram d2 = (Diagram) second.Objects.get(0);
		assertEquals(List.of(100.0, 80.0, 50.0, 40.0), List.of(d2.SideX, d2.SideY, d2.OrgX, d2.OrgY));
		assertEquals(new Color(10, 20, 30), d2.getbColor());
		Diagram.Serie serie = d2.SeriesList.get(0);
		assertEquals(new Color(0xFF, 0, 0), serie.color);
		// The extra content bytes of item 41 survive the round trip.
		assertArrayEquals(new byte[] { 4, 1 }, d2.content);
		assertEquals("Выручка", d2.title.getText());
		assertEquals(new Color(0, 0xFF, 0), d2.title.getColor());
		assertTrue(d2.axisList.get(0).isGridVis());
		assertEquals(List.of(7.0, 4.0, 0.0, 1.0), List.of(serie.TableId, (double) serie.SType, (double) serie.XFieldIndex,
				(double) serie.YFieldIndex));
		PhxImage i2 = (PhxImage) second.Objects.get(1);
		// The converted image bytes are kept byte for byte on the second pass.
		assertArrayEquals(image.getContent(), i2.getContent());
		assertEquals(List.of(70.0, 40.0, 1.5, 0.25), List.of(i2.getBrightness(), i2.getContrast(), i2.getGamma(), i2.LeftCropPercentage));
		PhxImage copy = new PhxImage();
		// assign copies into its argument; the three picture settings carry over.
		i2.assign(copy);
		assertEquals(List.of(70.0, 40.0, 1.5), List.of(copy.getBrightness(), copy.getContrast(), copy.getGamma()));
		assertEquals(2, i2.getVerticesCount());
		assertEquals(5.0, i2.getVertexY(1));
		GraphicBlock b2 = (GraphicBlock) second.Objects.get(2);
		assertEquals(10.0, b2.OrgX);
		Polyline line = (Polyline) b2.Objects.get(1);
		assertEquals(2.0, line.getVertexX(1));
		assertEquals(1.0, line.GluePoints.get(0).ptX);
		assertEquals(2, line.GluePoints.get(0).contactNumber);

		DiagramTable t2 = second.diagTables.get(0);
		assertEquals("Продажи", t2.Name);
		// Compares every cell of the rebuilt table with a fresh table(), both NumValue and
		// StrValue, with the column name as the failure message.
		for (int c = 0; c < 4; c++) {
			DiagramTable.DiagramColumn expected = table().Columns.get(c);
			assertEquals(expected.Name, t2.Columns.get(c).Name);
			for (int r = 0; r < 3; r++) {
				assertEquals(expected.Values.get(r).NumValue, t2.Columns.get(c).Values.get(r).NumValue, expected.Name);
				assertEquals(expected.Values.get(r).StrValue, t2.Columns.get(c).Values.get(r).StrValue);
			}
		}
	}

	@Test
	void coloursPackAsBgrAndFltkRgb() throws Exception {
		// writeColor packs red into the low byte and blue into the high byte, so (0x12, 0x34,
		// 0x56) becomes 0x563412; parseColor reverses that, and parseFltkColor reads the same
		// colour from 0x12345600, red in the top byte.
		Color color = new Color(0x12, 0x34, 0x56);
		TaggedReader r = new TaggedReader(tagged(w -> SchemeUtils.writeColor(w, 30, color)));
		r.next();
		assertEquals(0x563412, r.getInt());
		assertEquals(color, SchemeParser.parseColor(0x563412));
		assertEquals(color, SchemeParser.parseFltkColor(0x12345600));
	}

	@Test
	void anUnknownShapeTypeIsRefused() throws Exception {
		// A single shape record whose ints 999 and 0 go in item 2; no shape type matches, and
		// parse throws InformException.
		byte[] data = tagged(w -> w.putRaw(1, tagged(r -> SchemeUtils.writeInts(r, 2, 999, 0))));
		assertThrows(inform.adt.InformException.class, () -> new SchemeParser().parse(data));
	}
}
