/*
 * Static helpers for the scheme code. They pack numbers and colors into tagged binary records and
 * turn images into raw pixel buffers. They also re-encode images after crop, brightness/contrast
 * or gamma edits, and do the plane geometry that turns circles, ellipses, arcs, Bezier curves and
 * rounded polylines into point lists or command arrays. No mutable state is kept, so each result
 * depends only on the arguments and the classes called. The geometry helpers build on each other:
 * calcAngle feeds checkReverse, calcCircle, sidesToArc and sidesToEllipseArc, and the isEqual
 * overloads supply the tolerance that decides whether exact start and end points are added.
 * Rounded contours flow from toBezierPoints through a closed or open contour builder and
 * computeCorner per vertex into one buffer of line and curve commands.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static and the only fields are constants, so nothing here carries data between
 * calls.
 */
public class SchemeUtils {
    /**
     * Min tolerance
     */
    public static final double MIN_TOLERANCE = 1e-6;

    /**
     * A path tolerance
     */
    public static final double PATH_TOLERANCE = 1e-3;

    /**
     * A full circle in radians
     */
    public static final double MAX_ANGLE = 2 * Math.PI;

    /**
     * Write double array as byte array
     * Does not write empty array, does not write null
     *
     * @param writer Writer
     * @param tag    Tag to write
     * @param values Values to write
     * @throws IOException
     */
    public static void writeDoubles(TaggedWriter writer, int tag, double... values) throws IOException {
        // Nothing is written for a null writer, tag 0, or a null or empty array. The loop below
        // also drops arrays whose every value is zero, so an all-zero array and an absent tag
        // produce the same output.
        if (writer == null || tag == 0 || values == null || values.length == 0) return;
        boolean hasValues = false;
        for (int i = 0; !hasValues && i < values.length; i++)
            hasValues = values[i] != 0;

        if (!hasValues) return;

        // Each double takes eight little-endian bytes at offset j*8; values (1.5, 0) give a
        // 16-byte buffer whose second half encodes 0.0.
        byte[] tmpBytes = new byte[8 * values.length];
        for (int j = 0; j < values.length; j++)
            LittleEndian.setDouble(values[j], tmpBytes, j * 8);

        // The whole array goes out as one raw record under the tag, so the element count equals
        // the payload length divided by 8.
        writer.putRaw(tag, tmpBytes);
    }

    /**
     * Write integer array as byte array
     * Does not write empty array, does not write null
     *
     * @param writer Writer
     * @param tag    Tag to write
     * @param values Values to write
     * @throws IOException
     */
    public static void writeInts(TaggedWriter writer, int tag, int... values) throws IOException {
        // Same skip rules as writeDoubles: a null writer, tag 0, a null or empty array, or an
        // array of only zeros writes nothing.
        if (writer == null || tag == 0 || values == null || values.length == 0) return;
        boolean hasValues = false;
        for (int i = 0; !hasValues && i < values.length; i++)
            hasValues = values[i] != 0;

        if (!hasValues) return;

        // Four little-endian bytes per int, so two ints become an 8-byte payload.
        byte[] tmpBytes = new byte[4 * values.length];
        for (int j = 0; j < values.length; j++)
            LittleEndian.setInteger(values[j], tmpBytes, j * 4);

        writer.putRaw(tag, tmpBytes);
    }


    /**
     * Write ShapeClassInfo to TaggedWriter
     *
     * @param writer    TaggedWriter
     * @param shapeInfo ShapeClassInfo
     * @throws IOException If writing fails
     */
    public static void writeShapeClassInfo(TaggedWriter writer, BaseGraphic.ShapeClassInfo shapeInfo) throws IOException {
        if (writer == null || shapeInfo == null) return;
        // Type and version go out as two ints under tag 2 through writeInts, so when both are zero
        // no record is written at all.
        writeInts(writer, 2, shapeInfo.shapeType, shapeInfo.version);
    }

    /**
     * Writes a colour as the 0xRRGGBB00 value that SchemeParser.parseFltkColor reads; null writes
     * nothing.
     */
    public static void writeFltkColor(TaggedWriter writer, int tag, Color color) throws IOException {
        if (color != null) writer.putInt32(tag, (color.getRGB() & 0xFFFFFF) << 8);
    }

    /**
     * Write color to byte array
     * BlUE + GREEN + RED
     * 0x00BBGGRR
     *
     * @param writer TaggedWriter
     * @param tag    Tag
     * @param color  Color to write
     * @throws IOException If writing fails
     */
    public static void writeColor(TaggedWriter writer, int tag, Color color) throws IOException {
        if (writer == null || color == null) return;
        // Blue goes into bits 16-23, green into 8-15 and red into 0-7. Alpha is dropped, so pure
        // red (255,0,0) is written as 0x0000FF, and getColorFromInt reading that value back yields
        // alpha 0.
        writer.putInt32(tag, color.getBlue() << 16 | color.getGreen() << 8 | color.getRed());
    }

    /**
     * Convert int value to byte array
     *
     * @param i Input integer value
     * @param b Output byte array
     */
    private static void intToBytes(int i, byte[] b) {

        // Fills b most significant byte first: for an ARGB pixel b[0] is alpha, b[1] red, b[2]
        // green and b[3] blue, which getImagePixels24 relies on.
        assert b != null && b.length == 4;

        b[0] = (byte) (i >> 24);
        b[1] = (byte) (i >> 16);
        b[2] = (byte) (i >> 8);
        b[3] = (byte) i;
    }

    /**
     * Get byte array presentaion of {@link BufferedImage image}
     *
     * @param image BufferedImage
     * @return byte array presentaion of {@link BufferedImage image}
     */
    public static byte[] getImagePixels24(BufferedImage image) {
        if (image == null) return null;
        int w = image.getWidth();
        int h = image.getHeight();
        // Each output row is padded to a multiple of four bytes. For w = 5 a row has 15 color
        // bytes, 15 % 4 = 3, so one pad byte makes a 16-byte stride.
        int empty = w * 3 % 4;        // Empty bytes between image lines
        if (empty > 0) empty = 4 - empty;

        // Getting pixels
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);

        // Pad bytes are skipped over, never written, so they keep the zero the new array starts
        // with.
        byte[] bytes = new byte[(w * 3 + empty) * h];
        byte[] b = new byte[4];
        // idx moves through the output strictly in order while rows are read from the bottom image
        // line up, so the first stored row is the last line of the image.
        int idx = 0;

        // Read pixels
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                // Fill buffer with colors (ARGB)
                int pixel = pixels[y * w + x];
                // Only a pixel whose alpha byte is exactly 0 takes the white branch; any other
                // alpha, even 1, keeps its color and the alpha itself is discarded.
                intToBytes(pixel, b);

                /* Check alpha channel:
                   In PNG images the background may be transparent,
                   such pixels have zero alpha.
                   In VSD files transparent images consist of 0xFF pixels,
                   so these pixels are written as 0xFF.
                */
                if (b[0] == 0)
                    bytes[idx++] = bytes[idx++] = bytes[idx++] = (byte) 0xFF; // transparent
                else {
                    bytes[idx++] = b[3]; //blue
                    bytes[idx++] = b[2]; //green
                    bytes[idx++] = b[1]; //red
                }
            }
            // Add offset at the end of line
            idx += empty;
        }

        // The buffer holds (3*w + pad) * h bytes; an image of zero width or height gives an empty
        // array.
        return bytes;
    }

    /**
     * Transform {@link BufferedImage image} to <B>ABGR</B>
     *
     * @param image {@link BufferedImage image}
     * @return modified {@link BufferedImage image}
     */
    public static BufferedImage transformImageToABGR(BufferedImage image) {
        // An ABGR image comes back as the same object, and any other is copied into a new ABGR
        // image, so callers cannot count on getting a separate instance.
        if (image.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
            int w = image.getWidth();
            int h = image.getHeight();
            // getRGB yields default ARGB for every pixel, which setRGB stores in the ABGR layout;
            // images without alpha come out opaque.
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
            result.setRGB(0, 0, w, h, pixels, 0, w);
            return result;
        }
        return image;
    }

    // Units

    /**
     * Convert IN to MM
     *
     * @param value Value in IN
     * @return Value in MM
     */
    public static double inchToMM(double value) {
        // 25.4 mm per inch: 2 in gives 50.8 mm, and mmToInch below reverses it.
        return value * 25.4;
    }

    /**
     * Convert MM to IN
     *
     * @param value Value in MM
     * @return Value in IN
     */
    public static double mmToInch(double value) {
        return value / 25.4;
    }

    /**
     * Convert IN to PT
     *
     * @param value Value in IN
     * @return Value In PT
     */
    public static int inchToPT(double value) {
        // 72 points per inch, rounded to the nearest int: 0.5 in gives 36, and 0.51 in gives
        // 36.72, which rounds to 37.
        return (int) Math.round(value * 72.0);
    }

    /**
     * Convert string value with interger value to interger's number.
     *
     * @param s String value
     * @return Integer value
     */
    public static int convertInt(String s) {
        // Only null and the empty string give 0. A string of spaces passes this check, trims to
        // empty and makes parseInt throw NumberFormatException, as does any non-numeric text.
        if (s == null || s.isEmpty()) return 0;
        return Integer.parseInt(s.trim());
    }

    /**
     * Convert angle from radians to degrees (and process it)
     *
     * @param rad Angle in radians
     * @return Angle in degrees (between 0 and 360)
     */
    public static double convertAngle(double rad) {
        // The sign is flipped before converting, so π/2 becomes -90 before normalising; the last
        // step pulls a result of 360 or more back by one full turn.
        double result = -rad * 180. / Math.PI;
        result = SchemeEngine.NormAngle(result);
        if (result >= 360) result -= 360;
        return result;
    }

    /**
     * Check if given points describe a {rect}
     *
     * @param points Base points
     * @param size   Size of the rect
     * @return True if this object is a rect.
     */
    public static boolean isRect(BaseGraphic.RealPoints points, BaseGraphic.RealPoint size) {
        // Only a list of exactly five points is examined; any other count, or a null argument, is
        // reported as not a rectangle.
        boolean result = false;
        if (points == null || size == null || points.size() != 5) return result;
        double SizeTolerance = 0.001;      // 0.1 percent

        // Checking if the diagonal lines are equal
        double dx1 = points.get(0).X - points.get(2).X;
        double dy1 = points.get(0).Y - points.get(2).Y;
        double dx2 = points.get(1).X - points.get(3).X;
        double dy2 = points.get(1).Y - points.get(3).Y;
        // d1 and d2 are the squared lengths of the diagonals 0–2 and 1–3; they must nearly agree
        // before the sides are measured.
        double d1 = dx1 * dx1 + dy1 * dy1;
        double d2 = dx2 * dx2 + dy2 * dy2;
        double s = SizeTolerance * d1;
        result = Math.abs(d1 - d2) < s;

        if (result) {
            // Checking size
            dx1 = points.get(0).X - points.get(1).X;
            dy1 = points.get(0).Y - points.get(1).Y;
            dx2 = points.get(0).X - points.get(3).X;
            dy2 = points.get(0).Y - points.get(3).Y;
            // The two side lengths run from point 0 to its neighbours, point 1 and point 3.
            double calcSizeX = Math.sqrt(dx1 * dx1 + dy1 * dy1);
            double calcSizeY = Math.sqrt(dx2 * dx2 + dy2 * dy2);
            // The measured sides must match size within 0.1% in either orientation: for size (10,
            // 4), sides of 10 and 4 or of 4 and 10 both pass.
            result = (Math.abs(calcSizeX - size.X) < SizeTolerance * size.X && Math.abs(calcSizeY - size.Y) < SizeTolerance * size.Y) ||
                    (Math.abs(calcSizeY - size.X) < SizeTolerance * size.X && Math.abs(calcSizeX - size.Y) < SizeTolerance * size.Y);
        }

        return result;
    }

    /**
     * Check {@link GraphicBlock block} for the glue points inside the {@link BaseGraphic primitive}
     *
     * @param topBlock  Top block for the calculation
     * @param currBlock Child block inside topBlock
     * @param TM        Transformation matrix
     */
    private static void addGPOnBlock(GraphicBlock topBlock, GraphicBlock currBlock, AffineTransform TM) {
        // Recursive walk: topBlock stays fixed as the collector while currBlock descends through
        // nested GraphicBlock children, carrying the matrix built up from the top down.
        assert currBlock != null && topBlock != null && TM != null;

        AffineTransform lTM = SchemeEngine.GenTransform(currBlock); // generate transformation matrix
        // At the top level the block's own transform is replaced by identity, so lifted points
        // stay in the top block's own coordinates; deeper blocks apply their own transform first
        // and the matrix passed down after it.
        if (currBlock.equals(topBlock)) lTM.setToIdentity();            // clearing matrix
        else lTM.preConcatenate(TM);                                // merge this matrix with base..

        double[] lPt;

        int cnt = (currBlock.Objects == null) ? 0 : currBlock.Objects.size();
        for (int i = 0; i < cnt; i++) {
            BaseGraphic child = currBlock.Objects.get(i);
            assert child != null;
            AffineTransform lTM1 = SchemeEngine.GenTransform(child);
            // The child's transform applies first and the block matrix after it, so a glue point
            // passes through every transform between it and the top block, innermost first.
            lTM1.preConcatenate(lTM);
            lPt = new double[2];
            int cntj = (child.GluePoints == null) ? 0 : child.GluePoints.size();
            // Finding glue points and adding them to a top block
            for (int j = 0; j < cntj; j++) {
                BaseGraphic.GluePoint point = child.GluePoints.get(j);
                assert point != null;
                lPt[0] = point.ptX;
                lPt[1] = point.ptY;
                // Each child gets a fresh array; MulPointsTM's result replaces lPt, and its two
                // values become a new glue point on the top block.
                lPt = SchemeEngine.MulPointsTM(lTM1, lPt);
                topBlock.addGluePoint(lPt[0], lPt[1]);

                int gluePointsCount = (topBlock.GluePoints == null) ? 0 : topBlock.GluePoints.size();
                if (gluePointsCount > 0) {
                    // The last entry is read back as the one addGluePoint just appended. It takes
                    // over the child point's contactNumber and flags, which addGluePoint is not
                    // given.
                    BaseGraphic.GluePoint topBlockPoint = topBlock.GluePoints.get(gluePointsCount - 1);
                    BaseGraphic.GluePoint currBlockPoint = child.GluePoints.get(j);
                    topBlockPoint.contactNumber = currBlockPoint.contactNumber;
                    topBlockPoint.flags = currBlockPoint.flags;
                }
            }

            // Processing nested blocks
            if (child instanceof GraphicBlock) {
                // Recursion passes this level's lTM, not the child-inclusive lTM1, because the
                // recursive call adds the child's own transform through GenTransform on entry.
                addGPOnBlock(topBlock, (GraphicBlock) child, lTM);
            }
        }
    }

    /**
     * Move all found glue points to <B>topLevel</B>
     * Else this glue points will be hidden inside the subblocks.
     *
     * @param block Block for calculation
     */
    public static void liftGluePoints(GraphicBlock block) {
        // Nothing to lift from a null block or one without children.
        if (block == null || block.Objects == null || block.Objects.isEmpty()) return;
        AffineTransform tm;

        boolean isUnGroup = false;
        // A non-insert block whose single child is exactly a Polyline or Spline with glue points
        // is left alone, so those points stay on the child. Subclasses of those two do not match
        // this test.
        if (!(block instanceof GraphicInsert) && block.Objects.size() == 1) {
            BaseGraphic child0 = block.Objects.get(0);
            if (child0 != null && child0.GluePoints != null && child0.GluePoints.size() > 0 &&
                    (child0.getClass().equals(Polyline.class) || child0.getClass().equals(Spline.class)))
                isUnGroup = true;
        }
        if (!isUnGroup) {
            tm = SchemeEngine.GenTransform(block);
            // The matrix is cleared at once, and addGPOnBlock also clears it when currBlock is the
            // top block, so only its being non-null matters here.
            tm.setToIdentity(); // Clearing top block matrix
            addGPOnBlock(block, block, tm);
        }
    }

    /**
     * Calculates angle by coordinates
     *
     * @param dx X after rotation
     * @param dy Y after rotation
     * @return Angle, returned after {@link Math#atan atan()}
     */
    public static double calcAngle(double dx, double dy) {
        // Results fall in [0, 2π). dx = 0 gives π/2 for dy > 0 and 3π/2 otherwise, so the zero
        // vector yields 3π/2.
        if (dx == 0) return Math.PI / 2 + (dy > 0 ? 0 : Math.PI);
        double result = Math.atan(dy / dx);
        // atan only covers (-π/2, π/2): left-half vectors are shifted by π, and right-half vectors
        // below the axis wrap by 2π. For (1, -1), atan gives -π/4, which is returned as 7π/4.
        if (dx < 0) result += Math.PI;
        else if (dy < 0 && result < 0) result = 2 * Math.PI + result;
        return result;
    }

    /**
     * Calculate magnitude between pt1 and pt2
     *
     * @param pt1 Point 1
     * @param pt2 Point 2
     * @return Length between point 1 and point 2
     */
    public static double mag2d(BaseGraphic.RealPoint pt1, BaseGraphic.RealPoint pt2) {
        double dx = Math.abs(pt2.X - pt1.X);
        double dy = Math.abs(pt2.Y - pt1.Y);
        // Axis-aligned pairs return the single difference directly, skipping the square root.
        if (dx == 0) return dy;
        else if (dy == 0) return dx;
        return Math.sqrt(dx * dx + dy * dy);
    }

    //Shortest distance from p to infinite line through p1 and p2
    private static double infinitePtLineMag2D(BaseGraphic.RealPoint p1, BaseGraphic.RealPoint p2, BaseGraphic.RealPoint p) {
        // The line through p1 and p2 is written as A*x + B*y + C = 0, and the result is |A*p.X +
        // B*p.Y + C| / sqrt(A² + B²).
        double A = p2.Y - p1.Y;
        double B = p1.X - p2.X;
        // Coinciding p1 and p2 define no line; Double.MAX_VALUE makes every distance test against
        // it fail.
        if (A == 0 && B == 0) return Double.MAX_VALUE;
        double C = p2.X * p1.Y - p1.X * p2.Y;
        return Math.abs((A * p.X + B * p.Y + C) / Math.sqrt(A * A + B * B));
    }

    /**
     * Tests whether (x, y) lies on the segment from (x1, y1) to (x2, y2), endpoints included, with
     * a fixed tolerance of 1e-3 on every comparison.
     */
    public static boolean isPointOnLine(double x1, double y1, double x2, double y2, double x, double y) {

        final double tol = 1e-3;

        if (isEqual(x1, x, tol) && isEqual(y1, y, tol))
            return true;                    // the point is beginning of the line

        if (isEqual(x2, x, tol) && isEqual(y2, y, tol))
            return true;                    // the point is end of the line

        // A zero-length segment matches only its own point; without this step the cross-product
        // test below would accept every point.
        if (isEqual(x1, x2, tol) && isEqual(y1, y2, tol))
            return (isEqual(x1, x, tol) && isEqual(y1, y, tol)); // single point line (for instance, all-zero x-s)

        // The cross product of (x - x1, y - y1) with the segment direction is zero when the point
        // is collinear with the segment.
        if (!isEqual((x - x1) * (y2 - y1) - (y - y1) * (x2 - x1), 0, tol))
            return false;                   // the point is not on infinite line

        // A collinear point must also lie between the endpoint x values and between the endpoint y
        // values, in either order of the ends.
        return ((isEqualOrMore(x, x1, tol) && isEqualOrMore(x2, x, tol)) ||
                (isEqualOrMore(x, x2, tol) && isEqualOrMore(x1, x, tol))) &&
                ((isEqualOrMore(y, y1, tol) && isEqualOrMore(y2, y, tol)) ||
                (isEqualOrMore(y, y2, tol) && isEqualOrMore(y1, y, tol)));
    }

    /**
     * Checks if the ellipse points lie on a line.
     *
     * @param p1 Point 1
     * @param p2 Point 2
     * @param p3 Ellipse point
     * @return True if ellipse is on a line
     */
    public static boolean checkEllipseOnLine(BaseGraphic.RealPoint p1, BaseGraphic.RealPoint p2, BaseGraphic.RealPoint p3) {
        // Each point must lie within MIN_TOLERANCE of the line through the other two. The first
        // failing test returns false, and any pair of coinciding points fails through the
        // Double.MAX_VALUE distance.
        double r1 = infinitePtLineMag2D(p2, p3, p1);
        if (r1 > MIN_TOLERANCE) return false;
        double r2 = infinitePtLineMag2D(p1, p3, p2);
        if (r2 > MIN_TOLERANCE) return false;
        double r3 = infinitePtLineMag2D(p1, p2, p3);
        return r3 < MIN_TOLERANCE;
    }

    /**
     * Checks if vector for contol points is reversed.
     *
     * @param p1           First point
     * @param p2           Second point
     * @param controlPoint New contol point
     * @return <b>True</b> if vector is reversed.
     */
    private static boolean checkReverse(BaseGraphic.RealPoint p1, BaseGraphic.RealPoint p2, BaseGraphic.RealPoint controlPoint) {
        // Compares the direction from p1 to the control point with the direction from p1 to p2.
        double angle1 = calcAngle(controlPoint.X - p1.X, controlPoint.Y - p1.Y);
        double angle2 = calcAngle(p2.X - p1.X, p2.Y - p1.Y);
        // An exact zero angle is measured again from p2. With p1 (0,0), p2 (1,0) and control
        // (0.5,1), angle2 is 0, so the angles become π (p2 to p1) and about 2.034 (p2 to control).
        if (angle1 == 0 || angle2 == 0) {
            angle2 = calcAngle(controlPoint.X - p2.X, controlPoint.Y - p2.Y);
            angle1 = calcAngle(p1.X - p2.X, p1.Y - p2.Y);
        }
        // The difference is folded into [0, 2π) and counts as reversed when it is at most π. In
        // the example π - 2.034 ≈ 1.107, so a control point above that chord gives true.
        angle1 -= angle2;
        while (angle1 < 0) angle1 += 2 * Math.PI;
        while (angle1 >= 2 * Math.PI) angle1 -= 2 * Math.PI;

        return angle1 <= Math.PI;
    }

    /**
     * Remove duplicate points from {@link BaseGraphic.RealPoints}
     *
     * @param src Base points
     * @return Resaved {@link BaseGraphic.RealPoints}
     */
    public static BaseGraphic.RealPoints removeDuplicatePoints(BaseGraphic.RealPoints src) {
        // Null and empty input come back as the same object; otherwise a new list of copied points
        // is built.
        if (src == null || src.isEmpty()) return src;
        BaseGraphic.RealPoints dest = new BaseGraphic.RealPoints();
        BaseGraphic.RealPoint lastP = new BaseGraphic.RealPoint(src.get(0));
        dest.add(lastP);
        int cnt = src.size();
        for (int i = 1; i < cnt; i++) {
            BaseGraphic.RealPoint p = src.get(i);
            // Each point is compared with the last kept one, so A, A, A, B collapses to A, B,
            // while a repeat that is not adjacent, as in A, B, A, is kept.
            if (!isEqual(lastP, p)) {
                lastP = new BaseGraphic.RealPoint(p);
                dest.add(lastP);
            }
        }
        return dest;
    }

    /**
     * Calculate circle by given 2 points, radius and PI/2 and store it to {@code center}.
     * Calculates the circumcenter of a triangle in ordinary Cartesian coordinates.
     *
     * @param p1     Point 1
     * @param p2     Point 2
     * @param a      Radius
     * @param center {@link BaseGraphic.RealPoint} to store center.
     * @return <b>True</b> is everything fine
     */
    public static boolean calcCircle(BaseGraphic.RealPoint p1, BaseGraphic.RealPoint p2,
                                     double a, BaseGraphic.RealPoint center) {

        // A near-zero offset would put the third point on the chord, so false is returned before
        // center is touched.
        if (Math.abs(a) <= BaseGraphic.FloatTolerance) {
            return false;
        }
        double x1, x2, x3, y1, y2, y3;
        x1 = p1.X;
        y1 = p1.Y;
        x2 = p2.X;
        y2 = p2.Y;
        // The half chord gives the p1→p2 direction from calcAngle; adding p1 afterwards turns dx,
        // dy into the chord midpoint.
        double dx = (x2 - x1) / 2, dy = (y2 - y1) / 2;
        double angle = calcAngle(dx, dy);
        dx += x1;
        dy += y1;
        angle += Math.PI / 2;
        if (angle < 0) angle += 2 * Math.PI;
        if (angle >= 2 * Math.PI) angle -= 2 * Math.PI;
        // Turning that direction by π/2 and stepping a back from the midpoint places a third point
        // at distance a from the chord's middle, perpendicular to it. The result is the circle
        // through p1, p2 and that point.
        x3 = dx - a * Math.cos(angle);
        y3 = dy - a * Math.sin(angle);

        // calculate several coefficients
        double A, B, C, D, E, F, G;
        // G is zero when the three points are collinear, for example when p1 equals p2, and center
        // is then left unchanged.
        A = x2 - x1;
        B = y2 - y1;
        C = x3 - x1;
        D = y3 - y1;
        // Circumcenter formula traced: for p1 (0,0), p2 (2,0) and a = 1 the third point is (1,-1).
        // That gives A=2, B=0, C=1, D=-1, E=4, F=2, G=-4 and center (1, 0).
        E = A * (x1 + x2) + B * (y1 + y2);
        F = C * (x1 + x3) + D * (y1 + y3);
        G = 2 * (A * (y3 - y2) - B * (x3 - x2));

        // zero-size circumcircle
        if (G == 0) return false;

        // calculate circumcenter coordinates
        center.X = (D * E - B * F) / G;
        center.Y = (A * F - C * E) / G;
        return true;
    }

    /**
     * Calculate ellipse by given 3 points, ellipse constant, ellipse slope's inclination
     * and store them to {@code center} and {@code radius}
     *
     * @param p1     Point 1
     * @param p2     Point 2
     * @param p3     Point 3
     * @param d      Ellipse constant
     * @param angle  Inclination in radians
     * @param center {@link BaseGraphic.RealPoint} to store center
     * @param radius {@link BaseGraphic.RealPoint} to store radii
     * @return <b>True</b> is everything fine
     */
    public static boolean calcEllipse(BaseGraphic.RealPoint p1, BaseGraphic.RealPoint p2, BaseGraphic.RealPoint p3,
                                      double d, double angle, BaseGraphic.RealPoint center, BaseGraphic.RealPoint radius) {
        final double x1 = p1.X;
        final double y1 = p1.Y;
        final double x2 = p2.X;
        final double y2 = p2.Y;
        final double x3 = p3.X;
        final double y3 = p3.Y;

        // A, B and E are the coefficients of u² + d²·v², where (u, v) is a point's offset from the
        // center rotated by -angle. Every point on the ellipse gives the same value of this form.
        final double C = Math.cos(angle);
        final double S = Math.sin(angle);
        final double A = C * C + d * d * S * S;
        final double B = 2 * C * S - 2 * d * d * C * S;
        final double E = S * S + d * d * C * C;

        // Equating the form at p1 and p2, and at p3 and p2, cancels the unknown constant and
        // leaves two linear equations in the center (cx, cy).
        final double a11 = 2 * A * (x2 - x1) + B * (y2 - y1);
        final double a21 = 2 * A * (x2 - x3) + B * (y2 - y3);
        final double a12 = B * (x2 - x1) + 2 * E * (y2 - y1);
        final double a22 = B * (x2 - x3) + 2 * E * (y2 - y3);
        final double b1 = A * (x2 * x2 - x1 * x1) + B * (x2 * y2 - x1 * y1) + E * (y2 * y2 - y1 * y1);
        final double b2 = A * (x2 * x2 - x3 * x3) + B * (x2 * y2 - x3 * y3) + E * (y2 * y2 - y3 * y3);

        // Cramer's rule solves the 2×2 system; a determinant within FloatTolerance of zero returns
        // false before center is written.
        final double D = a11 * a22 - a12 * a21;
        if (isEqual(D, 0.)) return false;
        final double dx = b1 * a22 - b2 * a12;
        final double dy = a11 * b2 - b1 * a21;
        final double cx = dx / D;
        final double cy = dy / D;
        // center is written before the d check below, so a false return for d = 0 still leaves the
        // computed center in place.
        center.X = cx;
        center.Y = cy;

        final double xx = x1 - cx;
        final double yy = y1 - cy;
        if (d == 0.) return false;
        // The form evaluated at p1 gives a constant K. The semi-axis along the rotated x direction
        // is sqrt(K), stored in radius.X, and the other is sqrt(K)/d, stored in radius.Y.
        final double b = Math.sqrt(A * xx * xx + B * xx * yy + E * yy * yy) / d;

        radius.X = b * d;
        radius.Y = b;
        return true;
    }

    // Convert ellipse to points.
    public static BaseGraphic.RealPoints sidesToEllipse(double sidesX, double sidesY, int slices) {
        // Non-positive slice counts fall back to 10 points.
        if (slices <= 0) slices = 10;

        final BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
        final double sliceAngle = 2 * Math.PI / slices;
        // The arguments are full extents; halving gives the semi-axes and the sign is dropped.
        sidesX = Math.abs(sidesX / 2);
        sidesY = Math.abs(sidesY / 2);
        double Axe = Math.max(sidesX, sidesY);
        if (sidesX > BaseGraphic.FloatTolerance && sidesY > BaseGraphic.FloatTolerance) {
            double lDx, lDy;

            // Points lie on a circle of the larger semi-axis, with the shorter direction scaled
            // down. For sides (4, 2) the radius is 2 and lDy is 0.5, so 4 slices give about (2,0),
            // (0,1), (-2,0), (0,-1).
            if (sidesX > sidesY) {
                lDy = sidesY / sidesX;
                lDx = 1;
            } else {
                lDx = sidesX / sidesY;
                lDy = 1;
            }
            double x, y;

            // Points start at angle 0, run counterclockwise for y up, are centred on the origin
            // and do not repeat the first point at the end.
            for (int i = 0; i < slices; i++) {
                x = Axe * Math.cos(sliceAngle * i);
                y = Axe * Math.sin(sliceAngle * i);
                result.add(new BaseGraphic.RealPoint(x * lDx, y * lDy ));
            }
        } else {
            // With one semi-axis at or below FloatTolerance the ellipse is a segment: points run
            // evenly from -s toward +s along the remaining axis, and the last is forced to exactly
            // +s. With both degenerate every point is the origin.
            double x, y;
            for (int i = 0; i < slices; i++) {
                x = y = 0;
                if (sidesY > BaseGraphic.FloatTolerance) {
                    x = 0;
                    y = (i == slices - 1) ? sidesY : -sidesY + i * 2 * sidesY / slices;
                } else if (sidesX > BaseGraphic.FloatTolerance) {
                    x = (i == slices - 1) ? sidesX : -sidesX + i * 2 * sidesX / slices;
                    y = 0;
                }
                result.add(new BaseGraphic.RealPoint(x, y));
            }
        }
        return result;
    }

    /**
     * Samples the quadratic Bezier curve with start p1, control p2 and end p3 at t = 0, 1/sides,
     * …, (sides-1)/sides, then appends p3 so the curve ends exactly there.
     */
    public static BaseGraphic.RealPoints sidesToQuadBezArc(BaseGraphic.RealPoint p1, BaseGraphic.RealPoint p2, BaseGraphic.RealPoint p3, int sides) {
        BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
        // A start equal to the control point returns an empty list, and this check runs before the
        // non-null asserts.
        if (isEqual(p1, p2)) return result;
        assert p1 != null;
        assert p2 != null;
        assert p3 != null;
        // Fewer than 10 samples are raised to 10.
        if (sides < 10) sides = 10;
        final double x1 = p1.X;
        final double y1 = p1.Y;
        final double x2 = p2.X;
        final double y2 = p2.Y;
        final double x3 = p3.X;
        final double y3 = p3.Y;

        final double dt = 1.0 / sides;
        double t = 0;

        for (int i = 0; i < sides; i++) {
            final double k = 1.0 - t;
            final double x = k * k * x1 + 2.0 * k * t * x2 + t * t * x3;
            final double y = k * k * y1 + 2.0 * k * t * y2 + t * t * y3;
            result.add(new BaseGraphic.RealPoint(x, y));
            t += dt;
        }

        if (result.isEmpty())
            return result;          // singular quadratic curve

        // Adding start point, if needed
        BaseGraphic.RealPoint p = result.get(0);
        // The t = 0 sample equals p1 up to rounding, so p1 is normally not inserted; when it is,
        // the caller's object itself goes into the list.
        if (!isEqual(p, p1)) result.add(0, p1);

        // ..and end point
        p = result.get(result.size() - 1);
        // The last sample is at t = (sides-1)/sides, so p3 is appended. With 10 samples of (0,0),
        // (1,2), (2,0) the last sample at t = 0.9 is about (1.8, 0.36).
        if (!isEqual(p, p3)) result.add(p3);

        return result;
    }

    /**
     * Same scheme for a cubic curve: p1 is the start, p2 and p3 the controls, p4 the end, with at
     * least 12 samples and no early exit for coinciding points.
     */
    public static BaseGraphic.RealPoints sidesToCubeBezArc(BaseGraphic.RealPoint p1, BaseGraphic.RealPoint p2, BaseGraphic.RealPoint p3,
                                                           BaseGraphic.RealPoint p4, int sides) {
        BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
        assert p1 != null;
        assert p2 != null;
        assert p3 != null;
        assert p4 != null;
        if (sides < 12) sides = 12;

        final double x1 = p1.X;
        final double y1 = p1.Y;
        final double x2 = p2.X;
        final double y2 = p2.Y;
        final double x3 = p3.X;
        final double y3 = p3.Y;
        final double x4 = p4.X;
        final double y4 = p4.Y;

        final double dt = 1.0 / sides;
        double t = 0;

        for (int i = 0; i < sides; i++) {
            final double k = 1.0 - t;
            final double x = k * k * k * x1 + 3.0 * k * k * t * x2 + 3.0 * k * t * t * x3 + t * t * t * x4;
            final double y = k * k * k * y1 + 3.0 * k * k * t * y2 + 3.0 * k * t * t * y3 + t * t * t * y4;
            result.add(new BaseGraphic.RealPoint(x, y));
            t += dt;
        }

        if (result.isEmpty())
            return result;          // singular cubic curve

        // Adding start point, if needed
        BaseGraphic.RealPoint p = result.get(0);
        if (!isEqual(p, p1)) result.add(0, p1);

        // ..and end point
        p = result.get(result.size() - 1);
        // The loop stops short of t = 1, so p4 is appended as the exact end, and it is the
        // caller's object, not a copy.
        if (!isEqual(p, p4)) result.add(p4);

        return result;
    }

    /**
     * Convert elliptical arc to points.
     *
     * @param center       Center of the arc
     * @param p1           First point
     * @param p2           Second point
     * @param controlPoint Control point
     * @param radius       Ellipse radii
     * @param angle        Ellipse rotation angle in radians
     * @param slices       Number of slices of the full ellipse
     * @return Points of the arc
     */
    public static BaseGraphic.RealPoints sidesToEllipseArc(BaseGraphic.RealPoint center, BaseGraphic.RealPoint p1, BaseGraphic.RealPoint p2, BaseGraphic.RealPoint controlPoint, BaseGraphic.RealPoint radius, double angle, int slices) {
        if (slices <= 0) slices = 10;
        BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
        // The full ellipse is built at the origin without rotation; the arc is cut from it by
        // polar angle, then rotated and moved to center at the end.
        BaseGraphic.RealPoints sidesToEllipse = sidesToEllipse(radius.X * 2, radius.Y * 2, slices);

        if (sidesToEllipse.isEmpty()) return result;

        // A copy of the first point closes the ring so the walks can reach the full turn; the
        // loops read this closing point as angle 2π instead of 0.
        sidesToEllipse.add(new BaseGraphic.RealPoint(sidesToEllipse.get(0))); // for check

        // checkReverse on the end points and controlPoint picks the walking direction.
        boolean reverse = checkReverse(p1, p2, controlPoint);

        // End-point angles are taken relative to center and reduced by the rotation, which puts
        // them in the frame of the unrotated ellipse points, then folded into [0, 2π).
        double angle1 = calcAngle(p1.X - center.X, p1.Y - center.Y) - angle;
        double angle2 = calcAngle(p2.X - center.X, p2.Y - center.Y) - angle;
        if (angle1 < 0) angle1 += 2 * Math.PI;
        if (angle2 < 0) angle2 += 2 * Math.PI;
        if (angle1 >= 2 * Math.PI) angle1 -= 2 * Math.PI;
        if (angle2 >= 2 * Math.PI) angle2 -= 2 * Math.PI;

        // Reverse walk: after reversal the list starts at the closing point (2π) and angles fall.
        // Points above angle1 are skipped and points down to angle2 are kept; an angle1 of 0 is
        // read as 2π.
        if (reverse) {
            if (angle1 == 0) angle1 = 2 * Math.PI;
            // flag marks an arc that wraps through angle 0. The first loop then keeps everything
            // below angle1, and the second loop restarts from the top and keeps points down to
            // angle2.
            boolean flag = (angle1 < angle2);

            Collections.reverse(sidesToEllipse);

            int cnt = sidesToEllipse.size();
            for (int i = 0; i < cnt; i++) {
                BaseGraphic.RealPoint p = sidesToEllipse.get(i);
                double t = (i == 0) ? 2 * Math.PI : calcAngle(p.X, p.Y);
                if (t > angle1) continue;
                else if (flag || t >= angle2)
                    result.add(new BaseGraphic.RealPoint(p.X, p.Y));
                else break;
            }
            if (flag) {
                int cnt1 = sidesToEllipse.size();
                for (int i = 0; i < cnt1; i++) {
                    BaseGraphic.RealPoint p = sidesToEllipse.get(i);
                    double t = (i == 0) ? 2 * Math.PI : calcAngle(p.X, p.Y);
                    if (t < angle2)
                        break;
                    else
                        result.add(new BaseGraphic.RealPoint(p.X, p.Y));
                }
            }
        } else {
            // Forward walk: an angle2 of 0 is read as 2π. For 8 slices on a unit circle with
            // angle1 = 0.3 and angle2 = 2.0, the points at π/4 and π/2 are kept, and the one at
            // 3π/4 stops the loop.
            if (angle2 == 0) angle2 = 2 * Math.PI;
            // When angle1 > angle2 the arc wraps past 0: the first loop keeps everything from
            // angle1 to the closing point, and the second restarts at the list head and keeps
            // points until angle2.
            boolean flag = angle1 > angle2;
            int cnt = sidesToEllipse.size();
            int last = cnt - 1;
            for (int i = 0; i < cnt; i++) {
                BaseGraphic.RealPoint p = sidesToEllipse.get(i);
                double t = (i == last) ? 2 * Math.PI : calcAngle(p.X, p.Y);
                if (t < angle1) continue;
                else if (flag || t <= angle2)
                    result.add(new BaseGraphic.RealPoint(p.X, p.Y));
                else
                    break;
            }
            if (flag) {
                int cnt1 = sidesToEllipse.size();
                int last1 = cnt1 - 1;
                for (int i = 0; i < cnt1; i++) {
                    BaseGraphic.RealPoint p = sidesToEllipse.get(i);
                    double t = (i == last1) ? 2 * Math.PI : calcAngle(p.X, p.Y);
                    if (t > angle2)
                        break;
                    else
                        result.add(new BaseGraphic.RealPoint(p.X, p.Y));
                }
            }
        }

        if (!result.isEmpty()) {
            // Ellipse rotation and translation
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // Rotation and the shift to center apply only to the sampled points; p1 and p2 are
            // inserted afterwards, so the caller's points are never moved and appear in the list
            // as the same objects.
            result.forEach(pt -> {
                final double dx = pt.X;
                final double dy = pt.Y;
                if (angle != 0) {
                    pt.X = dx * cos - dy * sin;
                    pt.Y = dx * sin + dy * cos;
                }
                pt.X += center.X;
                pt.Y += center.Y;
            });
            BaseGraphic.RealPoint p = result.get(0);
            if (!isEqual(p1, p)) result.add(0, p1);
            p = result.get(result.size() - 1);
            if (!isEqual(p2, p)) result.add(p2);
        }

        return result;
    }

    /**
     * Convert circular arc to points.
     *
     * @param center  Center of the arc
     * @param p1      First point
     * @param p2      Second point
     * @param reverse Direction of the arc
     * @param slices  Number of slices of the full circle
     * @return Points of the arc
     */
    public static BaseGraphic.RealPoints sidesToArc(BaseGraphic.RealPoint center, BaseGraphic.RealPoint p1, BaseGraphic.RealPoint p2, boolean reverse, int slices) {
        if (slices <= 0) slices = 10;
        BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();

        final double dx1 = p1.X - center.X;
        final double dy1 = p1.Y - center.Y;
        // Both angles come from calcAngle in [0, 2π). The radius is measured from p1 only, so p2
        // is hit exactly only through the final append.
        final double angle1 = calcAngle(dx1, dy1);
        final double angle2 = calcAngle(p2.X - center.X, p2.Y - center.Y);
        final double R = Math.sqrt(dx1 * dx1 + dy1 * dy1);

        // First calculate arc splices
        double sliceAngle = 2 * Math.PI / slices;
        // The sweep runs counterclockwise from p1 to p2, or clockwise when reverse is set, folded
        // into [0, 2π). Equal angles give a sweep of 0 and an empty result, not a full circle.
        double arcLen = reverse ? (angle1 - angle2) : (angle2 - angle1);
        if (arcLen < 0) arcLen += 2 * Math.PI;
        // Slices are rounded up, then spread evenly: 4 slices per circle and a 135° sweep give
        // 1.5, hence 2 slices of 67.5°.
        int cntSlices = (int) (arcLen / sliceAngle);
        if (arcLen % sliceAngle != 0) cntSlices++;

        if (cntSlices == 0) return result;

        sliceAngle = arcLen / cntSlices;
        // A negative step walks clockwise for reverse arcs.
        if (reverse) sliceAngle = -sliceAngle;

        // Add start point
        result.add(p1);

        // Add others
        double angle = angle1;
        // p1 itself, not a copy, is the first element; each step then adds the point R from center
        // at the next angle.
        for (int i = 0; i < cntSlices; i++) {
            angle += sliceAngle;
            final double x = R * Math.cos(angle);
            final double y = R * Math.sin(angle);
            result.add(new BaseGraphic.RealPoint(x + center.X, y + center.Y));
        }

        // Add end point, if needed
        BaseGraphic.RealPoint p = result.get(result.size() - 1);
        // The last computed point already sits at p2's angle, so p2 is added only when a different
        // radius or rounding puts it farther than FloatTolerance away.
        if (!isEqual(p, p2)) result.add(p2);

        return result;
    }

    /**
     * Calculate distance between two points
     *
     * @param p1 Point 1
     * @param p2 Point 2
     * @return distance
     */
    public static double distance(BaseGraphic.RealPoint p1, BaseGraphic.RealPoint p2) {
        assert p1 != null;
        assert p2 != null;
        return distance(p1.X, p1.Y, p2.X, p2.Y);
    }

    /**
     * Calculate distance between two points
     *
     * @param x1 Point 1.X
     * @param y1 Point 1.Y
     * @param x2 Point 2.X
     * @param y2 Point 2.Y
     * @return Distance between point 1 and point 2.
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Rotate point around the origin
     *
     * @param x     X
     * @param y     Y
     * @param angle Angle in degrees
     * @return RealPoint after rotation
     */
    public static BaseGraphic.RealPoint rotatePoint(double x, double y, double angle) {
        // The angle is in degrees and turns counterclockwise for y up: (1, 0) rotated by 90 gives
        // about (0, 1).
        final double rad = Math.toRadians(angle);
        final double sin = Math.sin(rad);
        final double cos = Math.cos(rad);
        return new BaseGraphic.RealPoint(x * cos - y * sin, x * sin + y * cos);
    }

    /**
     * Rotate given RealPoint around given center RealPoint
     *
     * @param p            RealPoint to be rotated
     * @param o            Rotation center RealPoint
     * @param angleDegrees Angle in Degrees
     * @return Rotated RealPoint
     */
    public static BaseGraphic.RealPoint rotatePoint(BaseGraphic.RealPoint p, BaseGraphic.RealPoint o, double angleDegrees) {
        double radians = Math.toRadians(angleDegrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // The point is shifted so o becomes the origin, rotated as in the other overload, then
        // shifted back.
        double px = p.X - o.X;
        double py = p.Y - o.Y;
        double newX = px * cos - py * sin;
        double newY = px * sin + py * cos;
        newX += o.X;
        newY += o.Y;
        return new BaseGraphic.RealPoint(newX, newY);
    }

    /**
     * Calculate skew value (angle & value) for X / Y axis
     *
     * @param v     Skew value X / Y
     * @param angle Skew angle X / Y
     * @return ret
     */
    public static double shiftSkew(double v, double angle) {
        // Returns v times the tangent of an angle in degrees: v = 10 at 45° gives about 10. An
        // angle within FloatTolerance of 0, or a tangent that is infinite or NaN, gives 0.
        if (isEqual(angle, 0)) return 0;
        final double rad = Math.toRadians(angle);
        double tan = Math.tan(rad);
        if (Double.isInfinite(tan) || Double.isNaN(tan))
            return 0;
        return v * tan;
    }

    /**
     * Check if string is null / empty
     *
     * @param s Input string
     * @return Whether a string is null / empty
     */
    public static boolean isEmpty(String s) {
        return (s == null || s.isEmpty());
    }

    /**
     * Compare 2 double angles/coordinates
     *
     * @param v1 Value 1
     * @param v2 Value 2
     * @return <b>True</b> if angle are equals
     */
    public static boolean isEqual(double v1, double v2) {
        // The bound is inclusive: a difference exactly equal to FloatTolerance still counts as
        // equal.
        return Math.abs(v1 - v2) <= BaseGraphic.FloatTolerance;
    }

    /**
     * Compare 2 double angles/coordinates
     *
     * @param v1  Value 1
     * @param v2  Value 2
     * @param tol Tolerance
     * @return <b>True</b> if angle are equale
     */
    public static boolean isEqual(double v1, double v2, double tol) {
        return Math.abs(v1 - v2) <= tol;
    }

    /**
     * Compare 2 double angles/coordinates
     *
     * @param v1  Value 1
     * @param v2  Value 2
     * @param tol Tolerance
     * @return <b>True</b> if value 1 is equal to or greater than value 2
     */
    public static boolean isEqualOrMore(double v1, double v2, double tol) {
        // True when v1 exceeds v2 or lies within tol of it; with tol 1e-3, 0.9995 counts as at
        // least 1.
        return (Math.abs(v1 - v2) <= tol) || (v1 > v2);
    }

    /**
     * Compare two points
     *
     * @param v1 RealPoint 1
     * @param v2 RealPoint 2
     * @return <b>True</b> if point are equale
     */
    public static boolean isEqual(BaseGraphic.RealPoint v1, BaseGraphic.RealPoint v2) {
        return isEqual(v1, v2, BaseGraphic.FloatTolerance);
    }

    /**
     * Compare two points
     *
     * @param v1  RealPoint 1
     * @param v2  RealPoint 2
     * @param tol Tolerance
     * @return <b>True</b> if point are equale
     */
    public static boolean isEqual(BaseGraphic.RealPoint v1, BaseGraphic.RealPoint v2, double tol) {
        // Two nulls are equal, and a null and a non-null point are not.
        if (v1 == null) return v2 == null;
        if (v2 == null) return false;
        return isEqual(v1.X, v2.X, tol) && isEqual(v1.Y, v2.Y, tol);
    }

    /**
     * Compare 2 strings (case sensitive, null equals empty)
     *
     * @param v1 Input 1
     * @param v2 Input 2
     * @return <b>True</b> if strings is equale
     */
    public static boolean isEqual(String v1, String v2) {
        // Null and the empty string count as the same value; any other comparison is exact and
        // case-sensitive.
        if (v1 == null || v1.isEmpty())
            return v2 == null || v2.isEmpty();
        return v1.equals(v2);
    }

    /**
     * Compare two colors
     *
     * @param c1 Color 1
     * @param c2 Color 2
     * @return <b>True</b> if colors are equale
     */
    public static boolean isEqual(Color c1, Color c2) {
        if (c1 == null) return c2 == null;
        if (c2 == null) return false;
        // getRGB includes alpha, so two colors with the same red, green and blue but different
        // alpha are not equal.
        return c1.getRGB() == c2.getRGB();
    }

    /**
     * Compare two strings after conversion to double
     *
     * @param v1 First string
     * @param v2 Second string
     * @return Whether input strings are equals as double
     */
    public static boolean isEqualAsDouble(String v1, String v2) {
        // Two null-or-empty strings are equal. Otherwise the results of VsdxUtils.convertDouble
        // for both are compared within FloatTolerance, and a null v2 is passed on to that call as
        // well.
        if (v1 == null || v1.isEmpty())
            return v2 == null || v2.isEmpty();
        return isEqual(VsdxUtils.convertDouble(v1, null), VsdxUtils.convertDouble(v2, null));
    }


    /**
     * Skips text, comment and other non-element nodes and returns the first element, or null for a
     * null list or one without elements.
     */
    public static Element getFirstElement(NodeList nodes) {
        if (nodes == null) return null;
        int cnt = nodes.getLength();
        for (int i = 0; i < cnt; i++)
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                return (Element) nodes.item(i);
        return null;
    }


    /**
     * Transform String, containing \n, in a list of Strings.
     *
     * @param text - text, containing \n.
     * @return List of Strings.
     */
    public static List<String> getStrings(String text) {
        if (text == null) return new ArrayList<>();
        try {
            try (StringReader textReader = new StringReader(text);
                 BufferedReader reader = new BufferedReader(textReader)) {
                // BufferedReader.lines splits on \n, \r and \r\n and drops a final terminator, so
                // "a\nb\n" gives [a, b] and "" gives an empty list. U+2028 is not treated as a
                // break here, which is what correctText is for.
                return reader.lines().collect(Collectors.toList());
            }
        } catch (IOException ex) {
            // A read failure is logged and turned into an empty list instead of being thrown.
            Core.logger.error("getStrings() error", ex);
        }
        return new ArrayList<>();
    }

    /**
     * Correct text, changing symbol DEC(8232) to symbol "\n"
     *
     * @param text - text, containing DEC(8232).
     * @return corrected text.
     */
    public static String correctText(String text) {
        if (text == null) return null;
        final StringBuilder correctedText = new StringBuilder();
        for (char symbol : text.toCharArray()) {
            // U+2028 becomes \n, so text passed through here first is split at those points by
            // getStrings.
            if (symbol == '\u2028')
                correctedText.append('\n');
            else
                correctedText.append(symbol);
        }
        return correctedText.toString();
    }

    /**
     * Crop the image by info in the {@link Image}
     *
     * @param imageData
     * @param image
     * @param format
     * @return Cropped image
     * @exception IOException If an input or output error occurs
     */
    public static ByteArrayOutputStream cropImage(byte[] imageData, Image image, String format) throws IOException {
        BufferedImage bi = createImageFromBytes(imageData);
        // Bytes that no ImageIO reader understands give null, which stops the method here with
        // NullPointerException.
        Objects.requireNonNull(bi);
        // Crop fields are fractions of the size, and the casts truncate. A width of 200 with
        // LeftCropPercentage 0.1 and RightCropPercentage 0.05 cuts 20 and 10 pixels, keeping 170.
        int left = (int) (bi.getWidth() * image.LeftCropPercentage);
        int right = (int) (bi.getWidth() * image.RightCropPercentage);
        int top = (int) (bi.getHeight() * image.TopCropPercentage);
        int bottom = (int) (bi.getHeight() * image.BottomCropPercentage);
        int width = (bi.getWidth() - (left + right));
        int height = (bi.getHeight() - (top + bottom));

        // getSubimage needs a positive width and height inside the image, so crop fractions whose
        // sum reaches 1 on one axis make it throw.
        BufferedImage sub = bi.getSubimage(left, top, width, height);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // If no writer exists for format, ImageIO.write returns false and the returned stream
        // stays empty.
        ImageIO.write(sub, format, baos);

        return baos;
    }

    /**
     * Adjust the image brighness/contrast
     *
     * @param imageData
     * @param image
     * @param format
     * @return Modified image
     * @exception IOException If an input or output error occurs
     */
    public static ByteArrayOutputStream adjustBrightnessContrast(byte[] imageData, PhxImage image, String format) throws IOException {
        // 50 is neutral for Brightness: 75 gives 0.5, an offset of 127.5 added to every channel,
        // and 25 gives -127.5.
        float brightness = (float) (image.Brightness - 50) / 50;
        float contrast = (float) (image.Contrast / 50);

        // Contrast 50 gives a factor of tan(π/4) = 1, which leaves channels unchanged; larger
        // factors push channels away from 128.
        float contrastFactor = (float) Math.tan(contrast * Math.PI / 4);
        float brightnessOffset = brightness * 255;

        BufferedImage src = createImageFromBytes(imageData);
        Objects.requireNonNull(src);
        // The copy takes the source's colour model, so images of a custom type (0) work too.
        BufferedImage dest = new BufferedImage(src.getColorModel(), src.getColorModel().createCompatibleWritableRaster(src.getWidth(), src.getHeight()), src.isAlphaPremultiplied(), null);

        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int rgb = src.getRGB(x, y);
                // Alpha passes through unchanged. Contrast is applied around 128 first, then
                // brightness, and clamping comes last: r = 200 with factor 1.5 and offset 0
                // becomes 236.
                int a = (rgb >> 24) & 0xFF;
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                // Apply contrast
                r = (int) (128 + contrastFactor * (r - 128));
                g = (int) (128 + contrastFactor * (g - 128));
                b = (int) (128 + contrastFactor * (b - 128));

                // Apply brightness
                r = (int) (r + brightnessOffset);
                g = (int) (g + brightnessOffset);
                b = (int) (b + brightnessOffset);

                // Clamp values to the range [0, 255]
                r = Math.max(0, Math.min(255, r));
                g = Math.max(0, Math.min(255, g));
                b = Math.max(0, Math.min(255, b));

                int newRgb = (a << 24) | (r << 16) | (g << 8) | b;

                dest.setRGB(x, y, newRgb);
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(dest, format, baos);

        return baos;
    }

    /**
     * Adjust the image gamma
     *
     * @param imageData
     * @param image
     * @param format
     * @return Modified image
     * @exception IOException If an input or output error occurs
     */
    public static ByteArrayOutputStream adjustGamma(byte[] imageData, PhxImage image, String format) throws IOException {
        BufferedImage src = createImageFromBytes(imageData);
        Objects.requireNonNull(src);
        // The copy takes the source's colour model, so images of a custom type (0) work too.
        BufferedImage dest = new BufferedImage(src.getColorModel(), src.getColorModel().createCompatibleWritableRaster(src.getWidth(), src.getHeight()), src.isAlphaPremultiplied(), null);

        WritableRaster srcRaster = src.getRaster();
        WritableRaster destRaster = dest.getRaster();

        int[] gammaLUT = new int[256];

        // The table maps each sample v to 255·(v/255)^(1/Gamma), rounded and clamped: with Gamma
        // 2, v = 64 gives about 128.
        for (int i = 0; i < 256; i++) {
            double normalized = i / 255.0;
            double corrected = Math.pow(normalized, 1 / image.Gamma);
            gammaLUT[i] = (int) Math.round(corrected * 255.0);
            if (gammaLUT[i] < 0)
                gammaLUT[i] = 0;
            if (gammaLUT[i] > 255)
                gammaLUT[i] = 255;
        }

        // Samples are read per band through the raster, so every band, alpha included, goes
        // through the table; alpha 0 and 255 map to themselves. This relies on each sample being
        // in 0..255, as in 8-bit images.
        int[] pixel = new int[srcRaster.getNumBands()];

        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                srcRaster.getPixel(x, y, pixel);
                for (int b = 0; b < pixel.length; b++) {
                    pixel[b] = gammaLUT[pixel[b]];
                }
                destRaster.setPixel(x, y, pixel);
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(dest, format, baos);

        return baos;
    }

    /**
     * Wraps the IOException from ImageIO.read in a RuntimeException, so the callers' throws clause
     * covers only writing; an unrecognised format gives null, not an exception.
     */
    private static BufferedImage createImageFromBytes(byte[] imageData) {
        ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
        try {
            return ImageIO.read(bais);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true if image has crop values
     *
     * @param image
     * @return True if image has crop values
     */
    public static boolean hasCrop(Image image) {
        // Any non-zero crop fraction on any side counts.
        return image.BottomCropPercentage != 0 || image.LeftCropPercentage != 0 ||
                image.RightCropPercentage != 0 || image.TopCropPercentage != 0;
    }

    /**
     * Returns true if image has brightness or contrast values
     *
     * @param image
     * @return True if image has brightness or contrast values
     */
    public static boolean hasBrightnessContrast(Image image) {
        if (image instanceof PhxImage) {
            PhxImage phxImage = (PhxImage) image;
            // 50 is neutral for both values, as in adjustBrightnessContrast, and plain Image
            // objects never count.
            return !isEqual(phxImage.Brightness, PhxImage.DefaultBrightness) || !isEqual(phxImage.Contrast, PhxImage.DefaultContrast);
        }
        return false;
    }

    /**
     * Returns true if image has gamma value
     *
     * @param image
     * @return True if image has gamma value
     */
    public static boolean hasGamma(Image image) {
        if (image instanceof PhxImage) {
            PhxImage phxImage = (PhxImage) image;
            // A Gamma of exactly 1 makes the table in adjustGamma the identity. The comparison
            // here is exact, not tolerant.
            return phxImage.Gamma != PhxImage.DefaultGamma;
        }
        return false;
    }

    /**
     * Degrees measured from +Y toward +X: (0,0) to (0,5) gives 0 and (0,0) to (5,0) gives 90.
     * Results are not folded into one range, so (0,0) to (1,-1) gives -45 - 180 = -225, while
     * (0,0) to (-1,-1) gives 225.
     */
    public static double lineToAngle(BaseGraphic.RealPoint pt1, BaseGraphic.RealPoint pt2) {
        if (isEqual(pt1.X, pt2.X) && pt1.Y <= pt2.Y)
            return 0;
        if (isEqual(pt1.X, pt2.X) && pt1.Y > pt2.Y)
            return 180;
        if (isEqual(pt1.Y, pt2.Y) && pt1.X < pt2.X)
            return 90;
        if (isEqual(pt1.Y, pt2.Y) && pt1.X > pt2.X)
            return 270;

        // atan of dx/dy gives the angle for pt2 above pt1; the two adjustments handle pt2 below
        // pt1 on either side.
        double res = Math.atan((pt2.X - pt1.X) / (pt2.Y - pt1.Y)) / Math.PI * 180;
        if (pt1.Y > pt2.Y && pt1.X > pt2.X)
            res += 180;
        else if (pt1.Y > pt2.Y && pt1.X < pt2.X)
            res -= 180;

        return res;
    }

    public static BaseGraphic.RealPoint getMinPts(double[] points) {
        // Values are read as x, y pairs and an odd last value is ignored. An array with no full
        // pair returns the Integer.MAX_VALUE start point.
        BaseGraphic.RealPoint realPoint = new BaseGraphic.RealPoint(Integer.MAX_VALUE, Integer.MAX_VALUE);
        for (int i = 0; i < points.length - 1; i += 2) {
            if (realPoint.X >= points[i]) {
                realPoint.X = points[i];
            }
            if (realPoint.Y >= points[i + 1]) {
                realPoint.Y = points[i + 1];
            }
        }
        return realPoint;
    }

    public static BaseGraphic.RealRect getMinMaxPts(double[] points) {
        // Left and Top take the minimum x and y, Right and Bottom the maximum. With no full pair
        // the result is inverted: Left and Top stay at Double.MAX_VALUE, Right and Bottom at
        // -Double.MAX_VALUE.
        BaseGraphic.RealPoint minPoint = new BaseGraphic.RealPoint(Double.MAX_VALUE, Double.MAX_VALUE);
        BaseGraphic.RealPoint maxPoint = new BaseGraphic.RealPoint(-Double.MAX_VALUE, -Double.MAX_VALUE);
        for (int i = 0; i < points.length - 1; i += 2) {

            if (minPoint.X >= points[i]) {
                minPoint.X = points[i];
            }

            if (minPoint.Y >= points[i + 1]) {
                minPoint.Y = points[i + 1];
            }
            if (maxPoint.X <= points[i]) {
                maxPoint.X = points[i];
            }

            if (maxPoint.Y <= points[i + 1]) {
                maxPoint.Y = points[i + 1];
            }
        }
        BaseGraphic.RealRect rect = new BaseGraphic.RealRect();
        rect.Left = minPoint.X;
        rect.Right = maxPoint.X;
        rect.Top = minPoint.Y;
        rect.Bottom = maxPoint.Y;
        return rect;
    }


    /**
     * Determine whether current shape inherits shape formatting from theme
     *
     * @param idx - idx
     * @return true/false
     */
    public static boolean isShapeInheritingThemeIdx(String idx) {
        // True for null and for that exact string; any other text, including the same digits with
        // spaces, gives false.
        return (idx == null || "65534".equals(idx));
    }

    /**
     * Built through getColorFromInt, whose top byte is alpha. WHITE and BLACK come from 24-bit
     * values and so have alpha 0, and isEqual(Color, Color) tells them apart from Color.WHITE and
     * Color.BLACK. NONE differs from WHITE only in alpha.
     */
    public static class Colors {
        public static final Color NONE = getColorFromInt(0x1FFFFFFF);
        public static final Color WHITE = getColorFromInt(0xFFFFFF);
        public static final Color BLACK = getColorFromInt(0x000000);
    }

    /**
     * Extracts components from the color code
     *
     * @param color - color code with red in the lowest byte, then green, blue and alpha
     * @return Color object
     */
    public static Color getColorFromInt(int color) {
        final int RED_BITS = 0x000000FF;
        final int GREEN_BITS = 0x0000FF00;
        final int BLUE_BITS = 0x00FF0000;
        final int ALPHA_BITS = 0xFF000000;

        // Red is in the lowest byte, the layout writeColor produces. The unsigned shift keeps
        // alpha in 0..255 even when the top bit is set.
        final int r = color & RED_BITS;
        final int g = (color & GREEN_BITS) >> 8;
        final int b = (color & BLUE_BITS) >> 16;
        final int a = (color & ALPHA_BITS) >>> 24;
        return new Color(r, g, b, a);
    }

    /**
     * Rounding a value to the nearest multiple of the tolerance.
     * The return value is non-negative.
     *
     * @param value       - value to be rounded
     * @param tol         - rounding step
     * @param isLineWidth - use distinct rules for lineWeight
     * @return Rounded absolute value
     */
    public static double roundWithTol(double value, double tol, boolean isLineWidth) {
        // Returns the multiple of tol nearest to |value|: -0.37 with tol 0.1 gives 0.4. For line
        // widths any magnitude below tol becomes 0; otherwise 0.06 with tol 0.1 rounds up to 0.1.
        return isLineWidth && Math.abs(value) < tol ? 0 : tol * Math.round(Math.abs(value) / tol);
    }

    /**
     * Convert String to Double
     *
     * @param value Input Value
     * @return Double
     */
    public static double asDouble(String value) {
        // Only null maps to 0; empty or non-numeric text throws NumberFormatException, and
        // asInteger below behaves the same way.
        return value == null ? 0 : Double.parseDouble(value);
    }

    /**
     * Convert String to Integer
     *
     * @param value Input Value
     * @return Integer
     */
    public static int asInteger(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Convert String to Byte
     *
     * @param value Input Value
     * @return Byte
     */
    public static byte asByte(String value) {
        // parseByte rejects empty text and values outside -128..127 with NumberFormatException;
        // null gives 0.
        return value == null ? 0 : Byte.parseByte(value);
    }

    /**
     * Convert String to Color
     *
     * @param value Input Value
     * @return Color
     */
    public static Color asColor(String value) {
        // Color.decode reads decimal, 0x, # or leading-zero octal integers and yields an opaque
        // color; null stays null.
        return value == null ? null : Color.decode(value);
    }

    /**
     * Calculate angle between two points
     *
     * @param x1 Point 1.X
     * @param y1 Point 1.Y
     * @param x2 Point 2.X
     * @param y2 Point 2.Y
     * @return Angle between Point 1 and Point 2
     */
    public static double calculateAngle(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        // atan2 returns (-π, π], unlike calcAngle's [0, 2π): direction (0,-1) is -π/2 here but
        // 3π/2 there.
        return Math.atan2(dy, dx);
    }

    /**
     * Determines whether a string contains a substring ignoring the case
     *
     * @param str       String
     * @param substring Substring
     * @return true if the string contains the substring
     */
    public static boolean containsIgnoreCase(String str, String substring) {
        if (str == null || substring == null) {
            return false;
        }

        final int length = substring.length();
        if (length == 0) {
            // Optional - non-null string behaves like contains()
            return true;
        }

        // Tries each start position from the last possible one backward with case-insensitive
        // regionMatches; a substring longer than str skips the loop and returns false.
        for (int i = str.length() - length; i >= 0; i--) {
            if (str.regionMatches(true, i, substring, 0, length)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convert Color to Color Code
     *
     * @param color Color object
     * @return String Color Code
     */
    public static String getColorCode(Color color) {

        // null falls back to black. Alpha is not written, so the result is #RRGGBB in upper-case
        // hex: (255, 128, 0) gives #FF8000.
        if (color == null) {
            color = Color.BLACK;
        }

        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        // Format the RGB values to hex string
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /**
     * Assigns the layer id of the block to the block and all nested objects
     *
     * @param block
     * @param layerId
     */
    public static void assignLayerIdToBlock(GraphicBlock block, double layerId) {
        // The block and every nested object, at any depth, receive the same layer id; the block
        // itself must be non-null.
        block.LayerID = layerId;
        if (block.Objects == null)
            return;
        for (BaseGraphic obj : block.Objects) {
            obj.LayerID = layerId; // set layerId for object as for block
            if (obj instanceof GraphicBlock)
                assignLayerIdToBlock((GraphicBlock) obj, layerId);
        }
    }

    /**
     * Builds a contour using pairs of points.
     * @param pts array of pairs of points
     * @param r radius to smooth
     * @param closed can be true for polygon, and false for polyline
     * @return start point followed by geometry commands such as 2 (line to), 6 (curve from points)
     */
    public static double[] toBezierPoints(double[] pts, double r, boolean closed) {
        // pts holds x, y pairs, and an odd final value is ignored. The output starts with the
        // start point's x, y, followed by 2 x y for a line or 6 plus two control points and an end
        // point for a cubic. A closed, unrounded square yields its last vertex, then four line
        // commands back to it.
        final int n = pts.length / 2;
        DoubleList out = new DoubleList(10);

        if (closed)
            appendClosedContour(out, pts, n, r);
        else
            appendOpenContour(out, pts, n, r);

        return out.toArray();
    }

    // -------------------------------------------------------------------------
    // Polygon and polyline contours
    // -------------------------------------------------------------------------

    /**
     * Processes a closed polygon.
     * @param out Geometry buffer
     * @param pts Original vertices
     * @param n Number of polygon vertices
     * @param r Radius of rounding vertices
     */
    private static void appendClosedContour(DoubleList out, double[] pts, int n, double r) {
        // All corners are computed first because each edge needs both the exit of the previous
        // corner and the entry of the next.
        double[][] corners = new double[n][];
        for (int i = 0; i < n; i++) {
            int prev = (i - 1 + n) % n;
            int next = (i + 1) % n;
            corners[i] = computeCorner(vertexAt(pts, i), vertexAt(pts, prev), vertexAt(pts, next), r);
        }
        // The path starts at the exit of the last vertex's corner, or at that vertex when
        // unrounded, so the first edge leads into vertex 0 and the contour ends where it began.
        double[] cursor = exitPointOf(corners[n - 1], pts, n - 1);
        out.add(cursor[0]);
        out.add(cursor[1]);

        for (int i = 0; i < n; i++) {
            int prev = (i - 1 + n) % n;
            double[] exit = exitPointOf(corners[prev], pts, prev);
            double[] entry = entryPointOf(corners[i], pts, i);
            // Each edge runs from the previous corner's exit to this corner's entry, and the arc
            // then ends at this corner's exit, ready for the next edge.
            appendLineTo(out, exit, entry);
            if (corners[i] != null)
                appendCornerArc(out, corners[i]);
        }
    }



    /**
     * Processes the polyline.
     * @param out Geometry buffer
     * @param pts Original vertices
     * @param n Number of polygon vertices
     * @param r Radius of rounding vertices
     */
    private static void appendOpenContour(DoubleList out, double[] pts, int n, double r) {
        // End vertices are never rounded; only interior vertices get corners, each measured
        // against its direct neighbours.
        double[] first = vertexAt(pts, 0);
        out.add(first[0]);
        out.add(first[1]);

        double[] cursor = first;
        for (int i = 1; i < n - 1; i++) {
            double[] corner = computeCorner(vertexAt(pts, i), vertexAt(pts, i - 1), vertexAt(pts, i + 1), r);
            double[] entry = entryPointOf(corner, pts, i);
            appendLineTo(out, cursor, entry);
            if (corner != null) {
                appendCornerArc(out, corner);
                // After an arc the path continues from the corner's exit; without rounding it
                // continues from the vertex.
                cursor = new double[]{corner[2], corner[3]};
            } else {
                cursor = vertexAt(pts, i);
            }
        }
        // The last edge ends at the final vertex; a zero-length edge adds nothing, so a
        // single-point input yields just its x, y.
        appendLineTo(out, cursor, vertexAt(pts, n - 1));
    }

    // -------------------------------------------------------------------------
    // Point helpers
    // -------------------------------------------------------------------------

    /**
     * Gets the set as an array of two components.
     * @param pts Point array
     * @param i Point number in the array
     * @return Point
     */
    private static double[] vertexAt(double[] pts, int i) {
        return new double[]{pts[2 * i], pts[2 * i + 1]};
    }

    /**
     * Entry point of the corner.
     * If there is no rounding at this vertex, the original point is returned.
     * @param corner Corner data or null
     * @param pts Original points
     * @param vertexIndex Position in array, starting from zero
     * @return Point
     */
    private static double[] entryPointOf(double[] corner, double[] pts, int vertexIndex) {
        return corner != null ? new double[]{corner[0], corner[1]} : vertexAt(pts, vertexIndex);
    }

    /**
     * Exit point of the corner.
     * If there is no rounding at this vertex, the original point is returned.
     * @param corner Corner data or null
     * @param pts Original points
     * @param vertexIndex Position in array, starting from zero
     * @return Point
     */
    private static double[] exitPointOf(double[] corner, double[] pts, int vertexIndex) {
        return corner != null ? new double[]{corner[2], corner[3]} : vertexAt(pts, vertexIndex);
    }

    // -------------------------------------------------------------------------
    // Corner computation
    // -------------------------------------------------------------------------

    //region Corner info
    /* Array layout from computeCorner:
        [0..1] Rounding entry (tangent with P_prev)
        [2..3] Rounding exit (tangent with P_next)
        [4..7] Control points for the first arc segment
        [8..9] Apex on the bisector (only when the arc is split in two)
       [10..13] Control points for the second arc segment
       */
    //endregion

    /**
     * Builds rounding attributes.
     * @param vertex Vertex (current)
     * @param prev Previous reference point
     * @param next Next reference point
     * @param r Rounding radius
     * @return Rounding attributes or null if no rounding is required.
     */
    private static double[] computeCorner(double[] vertex, double[] prev, double[] next, double r) {
        // No rounding for a radius up to 1e-6, or when either neighbouring side is shorter than
        // 1e-6.
        if (r <= MIN_TOLERANCE) return null;

        double d1 = dist(vertex, prev);
        double d2 = dist(vertex, next);
        if (d1 < MIN_TOLERANCE || d2 < MIN_TOLERANCE) return null;

        double[] v1 = minus(prev, vertex);
        double[] v2 = minus(next, vertex);
        double[] u = scaled(v1, 1.0 / d1);
        double[] w = scaled(v2, 1.0 / d2);

        // The dot product of the unit side vectors is clamped so rounding cannot push acos out of
        // its domain; theta is the inner angle between the two sides.
        double cosO = clamp(dot(u, w), -1.0, 1.0);
        double theta = Math.acos(cosO);
        // theta near 0 means the sides fold back on each other, and near π means they run
        // straight. Neither gets an arc, which also keeps u + w and w - u below from being zero
        // vectors.
        if (theta < MIN_TOLERANCE || Math.PI - theta < MIN_TOLERANCE) return null;

        double halfTheta = theta / 2.0;
        double tanHalf = Math.tan(halfTheta);
        if (tanHalf <= MIN_TOLERANCE) return null;

        // The tangent length is limited to half of the shorter adjacent side
        double tangCorner = Math.min(r / tanHalf, Math.min(d1, d2) / 2.0);
        // The tangent distance r/tan(θ/2) is capped at half the shorter side so neighbouring arcs
        // cannot overlap, and r is recomputed from it. At a right angle with r = 1 the distance is
        // 1; with sides of 1.5 it is capped at 0.75 and r becomes 0.75.
        if (tangCorner <= MIN_TOLERANCE) return null;
        r = tangCorner * tanHalf;

        // P1 and P2 are the tangent points toward prev and next. t1 and t2 are the travel
        // directions there: into the vertex along the first side and out along the second.
        double[] P1 = plus(vertex, scaled(u, tangCorner));
        double[] P2 = plus(vertex, scaled(w, tangCorner));
        double[] t1 = scaled(u, -1.0);
        double[] t2 = w;

        // The arc turns through π - θ: 90° at a square corner, and more than 90° for corners
        // sharper than a right angle.
        double sweep = Math.PI - theta;

        // Common case (sweep <= 90°):
        // one control rib per side along the tangent line; sheared symmetrically
        if (sweep <= Math.PI / 2.0) {
            // k0 = 4/3·r·tan(sweep/4) is the usual handle length for a circular arc drawn as one
            // cubic. For a right angle and r = 1 it is about 0.5523, and both handles point from
            // the tangent points toward the vertex.
            double k0 = r * 4.0 / 3.0 * Math.tan(sweep / 4.0);
            double[] A = plus(P1, scaled(t1, k0));
            double[] B = minus(P2, scaled(t2, k0));
            return new double[]{P1[0], P1[1], P2[0], P2[1], A[0], A[1], B[0], B[1]};
        }

        // Wide arc (sweep > 90°): two sequential segments through an apex on the bisector
        double[] bisU = normalized(plus(u, w));
        // The arc's circle center lies r/sin(θ/2) from the vertex along the bisector; M, r back
        // toward the vertex, is the arc's midpoint.
        double db = r / Math.sin(halfTheta);
        double[] P = plus(vertex, scaled(bisU, db));
        double[] M = minus(P, scaled(bisU, r));

        // At M the tangent runs along w - u, so each half-arc of sweep/2 uses the same handle
        // formula, with its handles at M. A 60° corner sweeps 120° and becomes two 60° curves.
        double[] chordU = normalized(minus(w, u)); // perpendicular to bisector; direction along which the corner "turns"
        double subSweep = sweep / 2.0;
        double k0 = r * 4.0 / 3.0 * Math.tan(subSweep / 4.0);

        double[] A1 = plus(P1, scaled(t1, k0));
        double[] B1 = minus(M, scaled(chordU, k0));
        double[] A2 = plus(M, scaled(chordU, k0));
        double[] B2 = minus(P2, scaled(t2, k0));

        // Fourteen values in this case against eight in the common case; appendCornerArc uses the
        // length to tell them apart.
        return new double[]{P1[0], P1[1], P2[0], P2[1], A1[0], A1[1], B1[0], B1[1], M[0], M[1], A2[0], A2[1], B2[0], B2[1]};
    }

    /**
     * Adds a small arc to the circuit via one or two Bezier splines.
     * @param out Geometry buffer
     * @param a Chord + control points
     */
    private static void appendCornerArc(DoubleList out, double[] a) {
        // Eight values mean one curve from P1 to P2 with handles [4..7]. Fourteen mean P1 to M
        // with [4..7], then M to P2 with [10..13].
        if (a.length > 8) {
            // Wide arc: two segments
            // Arc from P1 to apex M
            appendCurveTo(out, a, 4, 8);
            // Arc from M to P2
            appendCurveTo(out, a, 10, 2);
        } else {
            appendCurveTo(out, a, 4, 2);
        }
    }

    private static void appendLineTo(DoubleList out, double[] from, double[] to) {
        // Zero-length edges are dropped: when two neighbouring corners both hit the half-side cap
        // they meet mid-side, and no line command is emitted between them.
        if (dist(from, to) < MIN_TOLERANCE) return;
        out.add(2.0);
        out.add(to[0]);
        out.add(to[1]);
    }

    private static void appendCurveTo(DoubleList out, double[] corner, int cpFrom, int toFrom) {
        // Command 6 takes two control points from cpFrom..cpFrom+3 and the end point from toFrom;
        // its start is the current path position.
        out.add(6.0);
        out.add(corner[cpFrom]);
        out.add(corner[cpFrom + 1]);
        out.add(corner[cpFrom + 2]);
        out.add(corner[cpFrom + 3]);
        out.add(corner[toFrom]);
        out.add(corner[toFrom + 1]);
    }

    // -------------------------------------------------------------------------
    // Vector utilities
    // -------------------------------------------------------------------------
    public static double[] plus(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1]};
    }
    public static double[] minus(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1]};
    }
    public static double dist(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[1] - b[1]);
    }
    public static double[] scaled(double[] a, double k) {
        return new double[]{a[0] * k, a[1] * k};
    }
    public static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1];
    }
    /**
     * A zero vector gives NaN components; computeCorner calls this only after ruling out the
     * angles that would produce one.
     */
    public static double[] normalized(double[] a) {
        double len = Math.hypot(a[0], a[1]);
        return new double[]{a[0] / len, a[1] / len};
    }
    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
