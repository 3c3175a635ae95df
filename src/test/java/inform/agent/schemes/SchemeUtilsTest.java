/*
 * Exercises SchemeUtils in three areas: image edits applied to encoded PNG bytes (crop, brightness
 * and contrast, gamma), plane geometry that turns arcs, ellipses and Bezier curves into point
 * lists or rounded contours, and the lifting of glue points out of nested graphic blocks. The
 * static helpers make a solid-colour PNG, decode the stream an edit returns, and compare points
 * within 1e-9. The last test follows a polyline's origin, vertices and glue points into its bounds
 * under a global transform and under a rotation.
 */
package inform.agent.schemes;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.schemes.BaseGraphic.RealPoint;
import inform.agent.schemes.BaseGraphic.RealPoints;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SchemeUtilsTest {

	/**
	 * Fills every pixel of a TYPE_INT_RGB image with one colour and returns it PNG-encoded, the
	 * byte form the edit methods take.
	 */
	static byte[] png(int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
		ImageIO.write(image, "png", os);
		return os.toByteArray();
	}

	static BufferedImage read(java.io.ByteArrayOutputStream os) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(os.toByteArray()));
	}

	static void assertPoint(double x, double y, RealPoint p) {
		assertEquals(x, p.X, 1e-9);
		assertEquals(y, p.Y, 1e-9);
	}

	@Test
	void imageEditsCropAndAdjustBrightnessContrastAndGamma() throws Exception {
		PhxImage image = new PhxImage();
		// On the 20 by 10 picture the crop removes 2 columns on the left (10%), 1 on the right
		// (5%) and 2 rows on top (20%), leaving 17 by 8.
		image.LeftCropPercentage = 0.1;
		image.RightCropPercentage = 0.05;
		image.TopCropPercentage = 0.2;
		assertTrue(SchemeUtils.hasCrop(image));
		BufferedImage cropped = read(SchemeUtils.cropImage(png(20, 10, 0x404040), image, "png"));
		assertEquals(17, cropped.getWidth());
		assertEquals(8, cropped.getHeight());

		// With Brightness 75 every channel of 0x644080 gains 0x7F: 0x64 becomes 0xE3, 0x40 becomes
		// 0xBF and 0x80 becomes 0xFF; Gamma is still unset, so hasGamma is false.
		image.Brightness = 75;
		assertTrue(SchemeUtils.hasBrightnessContrast(image));
		assertFalse(SchemeUtils.hasGamma(image));
		BufferedImage brighter = read(SchemeUtils.adjustBrightnessContrast(png(2, 2, 0x644080), image, "png"));
		assertEquals(0xE3BFFF, brighter.getRGB(0, 0) & 0xFFFFFF);

		// Gamma 2 lifts the red sample 64 to 128 while the zero channels stay zero; Brightness 75
		// is still set on the same PhxImage.
		image.Gamma = 2;
		BufferedImage gamma = read(SchemeUtils.adjustGamma(png(2, 2, 0x400000), image, "png"));
		assertEquals(0x800000, gamma.getRGB(1, 1) & 0xFFFFFF);

		// a gray picture with alpha reads back with the custom image type 0
		java.awt.image.ColorModel grayAlpha = new java.awt.image.ComponentColorModel(java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_GRAY),
				true, false, java.awt.Transparency.TRANSLUCENT, java.awt.image.DataBuffer.TYPE_BYTE);
		// A two-band raster with gray 64 and alpha 255 decodes as TYPE_CUSTOM, so the edits must
		// handle images without a standard type.
		java.awt.image.WritableRaster raster = grayAlpha.createCompatibleWritableRaster(2, 2);
		for (int x = 0; x < 2; x++) {
			for (int y = 0; y < 2; y++) {
				raster.setPixel(x, y, new int[] { 64, 255 });
			}
		}
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(grayAlpha, raster, false, null), "png", png);
		assertEquals(BufferedImage.TYPE_CUSTOM, read(png).getType());
		// Gamma changes the gray band from 64 to 128 and leaves alpha at 255.
		assertArrayEquals(new int[] { 128, 255 }, read(SchemeUtils.adjustGamma(png.toByteArray(), image, "png")).getRaster().getPixel(1, 1, (int[]) null));
		assertTrue(read(SchemeUtils.adjustBrightnessContrast(png.toByteArray(), image, "png")).getRaster().getSample(0, 0, 0) > 64);
	}

	@Test
	void aPointOnTheLineOfAVerticalSegmentButPastItsEndsIsNotOnIt() {
		// The segment runs from (5,0) to (5,10); (5,14) and (5,-1) lie on its line but beyond its
		// y range, so only (5,4) counts.
		assertTrue(SchemeUtils.isPointOnLine(5, 0, 5, 10, 5, 4));
		assertFalse(SchemeUtils.isPointOnLine(5, 0, 5, 10, 5, 14));
		assertFalse(SchemeUtils.isPointOnLine(5, 0, 5, 10, 5, -1));
	}

	@Test
	void arcsEllipsesCirclesAndBezierSampling() {
		// The counts fit 8 steps per full turn: the quarter arc from (1,0) to (0,1) takes 2 steps
		// and 3 points with the middle at 45 degrees, while the reversed arc goes three quarters
		// the other way, 6 steps and 7 points, reaching (-1,0) at point 4.
		RealPoints quarter = SchemeUtils.sidesToArc(new RealPoint(0, 0), new RealPoint(1, 0), new RealPoint(0, 1), false, 8);
		assertEquals(3, quarter.size());
		assertPoint(Math.sqrt(0.5), Math.sqrt(0.5), quarter.get(1));
		RealPoints reverse = SchemeUtils.sidesToArc(new RealPoint(0, 0), new RealPoint(1, 0), new RealPoint(0, 1), true, 8);
		assertEquals(7, reverse.size());
		assertPoint(-1, 0, reverse.get(4));

		// Width 4 and height 2 give semi-axes 2 and 1, and the 4 points fall at quarter turns
		// starting from (2,0).
		RealPoints ellipse = SchemeUtils.sidesToEllipse(4, 2, 4);
		assertEquals(4, ellipse.size());
		assertPoint(2, 0, ellipse.get(0));
		assertPoint(0, 1, ellipse.get(1));
		assertPoint(0, -1, ellipse.get(3));

		RealPoint center = new RealPoint();
		// Points (0,0) and (2,0) with radius 1 lie on a diameter, so the centre is (1,0); radius 0
		// fits no circle through both and returns false.
		assertTrue(SchemeUtils.calcCircle(new RealPoint(0, 0), new RealPoint(2, 0), 1, center));
		assertPoint(1, 0, center);
		assertFalse(SchemeUtils.calcCircle(new RealPoint(0, 0), new RealPoint(2, 0), 0, center));

		// Ten steps give 11 points; at t = 0.5 the curve is 0.25*(0,0) + 0.5*(1,2) + 0.25*(2,0) =
		// (1,1), and the last point is the end point.
		RealPoints bezier = SchemeUtils.sidesToQuadBezArc(new RealPoint(0, 0), new RealPoint(1, 2), new RealPoint(2, 0), 10);
		assertEquals(11, bezier.size());
		assertPoint(1, 1, bezier.get(5));
		assertPoint(2, 0, bezier.get(10));
	}

	@Test
	void roundedContoursOfToBezierPoints() {
		double[] square = { 0, 0, 10, 0, 10, 10, 0, 10 };
		// With radius 0 the closed square becomes a start point at the last vertex (0,10), then a
		// marker 2 and an end point for each side: 2 + 4*3 = 14 numbers.
		assertArrayEquals(new double[] { 0, 10, 2, 0, 0, 2, 10, 0, 2, 10, 10, 2, 0, 10 },
				SchemeUtils.toBezierPoints(square, 0, true), 1e-9);

		double[] rounded = SchemeUtils.toBezierPoints(square, 2, true);
		assertEquals(42, rounded.length);
		// Rounding adds, at each corner, a marker 6 with two control points and an end point, so 4
		// sides of 3 numbers and 4 corners of 7 give 42; k is the radius times 4/3*tan(22.5
		// degrees), the usual control distance for a quarter circle.
		double k = 2 * 4.0 / 3.0 * Math.tan(Math.PI / 8);
		assertArrayEquals(new double[] { 0, 8, 2, 0, 2, 6, 0, 2 - k, 2 - k, 0, 2, 0 }, java.util.Arrays.copyOf(rounded, 12), 1e-9);

		// An open contour starts at its first vertex (0,0), rounds only the inner corner at (10,0)
		// and ends with a straight run to (10,10).
		double[] open = SchemeUtils.toBezierPoints(new double[] { 0, 0, 10, 0, 10, 10 }, 2, false);
		assertArrayEquals(new double[] { 0, 0, 2, 8, 0, 6 }, java.util.Arrays.copyOf(open, 6), 1e-9);
		assertArrayEquals(new double[] { 2, 10, 10 }, java.util.Arrays.copyOfRange(open, open.length - 3, open.length), 1e-9);
	}

	static Polyline polyline(double orgX, double orgY, double gpX, double gpY, int contact) {
		Polyline line = new Polyline();
		line.OrgX = orgX;
		line.OrgY = orgY;
		line.addVertex(0, 0);
		line.addVertex(1, 1);
		line.addGluePoint(gpX, gpY);
		line.GluePoints.get(0).contactNumber = contact;
		return line;
	}

	@Test
	void gluePointsOfNestedBlocksAreLiftedToTheTopBlock() {
		GraphicBlock inner = new GraphicBlock();
		inner.OrgX = 10;
		inner.Objects.add(polyline(0, 3, 0, 0, 2));
		GraphicBlock top = new GraphicBlock();
		top.OrgX = 100;
		top.Objects.add(polyline(5, 0, 1, 1, 1));
		top.Objects.add(inner);
		// The top block's own origin of 100 is not added: glue point (1,1) at origin (5,0) lands
		// at (6,1), and the inner (0,0) passes through origin (0,3) and the inner block's x of 10
		// to (10,3), keeping contact number 2.
		SchemeUtils.liftGluePoints(top);
		assertEquals(2, top.GluePoints.size());
		assertEquals(6.0, top.GluePoints.get(0).ptX, 1e-9);
		assertEquals(1.0, top.GluePoints.get(0).ptY, 1e-9);
		assertEquals(10.0, top.GluePoints.get(1).ptX, 1e-9);
		assertEquals(3.0, top.GluePoints.get(1).ptY, 1e-9);
		assertEquals(2, top.GluePoints.get(1).contactNumber);

		// a rotated nested block: the spline's transform applies first, then the block's rotation
		Spline spline = new Spline();
		spline.OrgX = 10;
		spline.addGluePoint(1, 0);
		GraphicBlock rotated = new GraphicBlock();
		rotated.OrgX = 20;
		rotated.Angle = 90;
		rotated.Objects.add(spline);
		GraphicBlock outer = new GraphicBlock();
		outer.Objects.add(rotated);
		// The spline turns (1,0) into (11,0); the 90 degree turn maps (x,y) to (-y,x), giving
		// (0,11), and the block's x of 20 then gives (20,11).
		SchemeUtils.liftGluePoints(outer);
		assertEquals(20.0, outer.GluePoints.get(0).ptX, 1e-9);
		assertEquals(11.0, outer.GluePoints.get(0).ptY, 1e-9);

		// a block holding only a polyline with glue points keeps them there, an insert lifts them
		GraphicBlock single = new GraphicBlock();
		single.Objects.add(polyline(5, 0, 1, 1, 1));
		// A block whose only object is a polyline leaves GluePoints null, while an insert with the
		// same content lifts its one glue point.
		SchemeUtils.liftGluePoints(single);
		assertNull(single.GluePoints);
		GraphicInsert insert = new GraphicInsert();
		insert.Objects.add(polyline(5, 0, 1, 1, 1));
		SchemeUtils.liftGluePoints(insert);
		assertEquals(1, insert.GluePoints.size());
	}

	@Test
	void boundsFollowTheVerticesGluePointsAndTransforms() {
		Polyline line = new Polyline();
		line.addVertex(0, 0);
		line.addVertex(10, 4);
		// Adjusting puts the origin at the vertices' midpoint (5,2) and shifts them by it, so
		// vertex 0 becomes (-5,-2).
		line.calcOrgAndAdjust(0, true);
		assertEquals(5.0, line.OrgX);
		assertEquals(2.0, line.OrgY);
		assertEquals(-5.0, line.getVertexX(0));
		line.addGluePoint(7, 0);

		line.Engine.GTM = AffineTransform.getTranslateInstance(100, 0);
		// Under a translation of 100 along x, true bounds the vertices only (95 to 105); false
		// also takes in the glue point at x 7, pushing Right to 107.
		line.genDistRadius(true);
		assertEquals(95.0, line.Left);
		assertEquals(105.0, line.Right);
		line.genDistRadius(false);
		assertEquals(107.0, line.Right);
		assertEquals(-2.0, line.Top);

		line.GluePoints = null;
		line.Angle = 90;
		// Without glue points, the 90 degree turn maps (-5,-2) and (5,2) to (2,-5) and (-2,5);
		// adding the origin (5,2) gives (7,-3) and (3,7), hence x 3..7 and y -3..7.
		BaseGraphic.RealRect rect = line.getMinMaxRect();
		assertEquals(3.0, rect.Left, 1e-9);
		assertEquals(7.0, rect.Right, 1e-9);
		assertEquals(-3.0, rect.Top, 1e-9);
		assertEquals(7.0, rect.Bottom, 1e-9);

		// NormAngle wraps -90 and 450 into 0..360; convertAngle turns pi/2 radians into 270
		// degrees, not 90.
		assertEquals(270.0, SchemeEngine.NormAngle(-90));
		assertEquals(90.0, SchemeEngine.NormAngle(450));
		assertEquals(270.0, SchemeUtils.convertAngle(Math.PI / 2), 1e-9);
	}
}
