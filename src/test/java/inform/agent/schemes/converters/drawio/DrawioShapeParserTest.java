/*
 * Drives DrawioShapeParser on draw.io cells built from a style string and a geometry, then reads
 * back what it chose: the paint method, the shape box after a direction, the paths with fill,
 * stroke and width, and the label rectangle. The cell helper sets a parent origin of (5,5), so
 * every expected coordinate is shifted by 5. An unknown shape gives a null canvas and a null
 * label.
 */
package inform.agent.schemes.converters.drawio;

import static org.junit.jupiter.api.Assertions.*;

import com.mxgraph.util.mxPoint;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DrawioShapeParserTest {

	static DrawioCell cell(String style, double x, double y, double w, double h) {
		DrawioGeometry geometry = new DrawioGeometry(x, y, w, h);
		geometry.setParentOrigin(5, 5);
		return new DrawioCell(style, geometry);
	}

	/** each path as "fill/stroke: name points; name points" */
	static List<String> paths(DrawioCanvas canvas) {
		// Coordinates are rounded to two decimals so curve points compare as short strings.
		return canvas.getPaths().stream().map(p -> p.fill + "/" + p.stroke + ":" + p.commands.stream()
				.map(c -> c.name + java.util.Arrays.stream(c.points).mapToObj(v -> " " + Math.round(v * 100) / 100.0)
						.collect(Collectors.joining()))
				.collect(Collectors.joining(";"))).collect(Collectors.toList());
	}

	@Test
	void vertexShapesPaintTheirPathsWithTheCellsFillAndStroke() {
		// The 100 by 40 box at (10,20), shifted by the origin, spans 15..115 by 25..65;
		// strokeColor=default paints black.
		DrawioShapeParser parser = new DrawioShapeParser(cell("shape=rectangle;fillColor=#FF0000;strokeColor=default", 10, 20, 100, 40));
		DrawioCanvas canvas = parser.getCanvas();
		assertEquals(DrawioShapeParser.ShapeMethod.PAINT_VERTEX_SHAPE, canvas.getPaintMethod());
		assertEquals(List.of("#FF0000/#000000:moveTo 15.0 25.0;lineTo 115.0 25.0;lineTo 115.0 65.0;lineTo 15.0 65.0;close"),
				paths(canvas));

		// fillColor=default paints white; the 20 by 10 ellipse starts at its top middle (15,5) and
		// is drawn with four curves.
		canvas = new DrawioShapeParser(cell("ellipse;fillColor=default;strokeColor=#00FF00", 0, 0, 20, 10)).getCanvas();
		String ellipse = paths(canvas).get(0);
		assertTrue(ellipse.startsWith("#FFFFFF/#00FF00:moveTo 15.0 5.0;curveTo "), ellipse);
		assertEquals(4, ellipse.split("curveTo").length - 1);

		// A line shape has no fill and runs across the middle of the box, at y = 5 + 10/2 = 10.
		canvas = new DrawioShapeParser(cell("shape=line;strokeWidth=2", 0, 0, 20, 10)).getCanvas();
		assertEquals(List.of("null/#000000:moveTo 5.0 10.0;lineTo 25.0 10.0"), paths(canvas));
		assertEquals(2.0, canvas.getPaths().get(0).strokeWidth);
	}

	@Test
	void sixParameterPathsPaintTwiceAndNorthTurnsTheBox() {
		// The box (0,0,100,40) turned north keeps its centre (50,20) and swaps width and height,
		// so its corner moves to (50-20, 20-50) = (30,-30).
		DrawioShapeParser parser = new DrawioShapeParser(cell("shape=cylinder;direction=north", -5, -5, 100, 40));
		DrawioCanvas canvas = parser.getCanvas();
		assertEquals(DrawioShapeParser.ShapeMethod.REDRAW_PATH, parser.getShapeMethod());
		assertEquals(30.0, parser.getShapeX());
		assertEquals(-30.0, parser.getShapeY());
		// The first path outlines the whole cylinder; the second paints the front curve of the top
		// again on its own.
		List<String> paths = paths(canvas);
		assertEquals(2, paths.size());
		assertEquals("#FFFFFF/#000000:moveTo 30.0 -15.0;curveTo 30.0 -30.0 70.0 -30.0 70.0 -15.0;lineTo 70.0 55.0;"
				+ "curveTo 70.0 70.0 30.0 70.0 30.0 55.0;close", paths.get(0));
		assertEquals("#FFFFFF/#000000:moveTo 30.0 -15.0;curveTo 30.0 0.0 70.0 0.0 70.0 -15.0", paths.get(1));
	}

	@Test
	void aBackgroundIsFollowedByTheForegroundAndEdgesGetTheirPoints() {
		DrawioShapeParser parser = new DrawioShapeParser(cell("shape=internalStorage", 0, 0, 50, 50));
		DrawioCanvas canvas = parser.getCanvas();
		assertEquals(DrawioShapeParser.ShapeMethod.PAINT_BACKGROUND, parser.getShapeMethod());
		assertEquals(List.of("#FFFFFF/#000000:moveTo 5.0 5.0;lineTo 55.0 5.0;lineTo 55.0 55.0;lineTo 5.0 55.0;close",
				"null/#000000:moveTo 15.0 5.0;lineTo 15.0 55.0;moveTo 5.0 15.0;lineTo 55.0 15.0"), paths(canvas));

		// An edge has a zero-size geometry; its source and target points are shifted by the parent
		// origin (100,0).
		DrawioGeometry edge = new DrawioGeometry(0, 0, 0, 0);
		edge.setParentOrigin(100, 0);
		edge.setSourcePoint(new mxPoint(0, 0));
		edge.setTargetPoint(new mxPoint(50, 10));
		parser = new DrawioShapeParser(new DrawioCell("shape=connector", edge));
		canvas = parser.getCanvas();
		assertEquals(DrawioShapeParser.ShapeMethod.PAINT_EDGESHAPE, parser.getShapeMethod());
		assertEquals(List.of("null/#000000:moveTo 100.0 0.0;lineTo 150.0 10.0"), paths(canvas));

		assertNull(new DrawioShapeParser(cell("shape=nothing", 0, 0, 10, 10)).getCanvas());
	}

	@Test
	void labelsComeFromMarginsOrBounds() {
		DrawioShapeParser parser = new DrawioShapeParser(cell("shape=internalStorage", 0, 0, 50, 40));
		DrawioLabel label = parser.getLabel();
		assertTrue(label.isMargin());
		assertEquals(DrawioShapeParser.LabelMethod.LABEL_MARGINS, parser.getLabelMethod());
		// For internalStorage the label is given as margins, and its rectangle starts at x 8.
		assertEquals(8.0, label.getRectangle().getX());

		// For a card the label rectangle comes from the bounds: y 30 and height 20 inside a box
		// spanning y 25..65.
		label = new DrawioShapeParser(cell("shape=card", 10, 20, 100, 40)).getLabel();
		assertFalse(label.isMargin());
		assertEquals(30.0, label.getRectangle().getY());
		assertEquals(20.0, label.getRectangle().getHeight());

		// A plain rectangle gets a canvas but no label.
		assertNull(new DrawioShapeParser(cell("shape=rectangle", 0, 0, 10, 10)).getLabel());
		assertNull(new DrawioShapeParser(cell("shape=nothing", 0, 0, 10, 10)).getLabel());
	}
}
