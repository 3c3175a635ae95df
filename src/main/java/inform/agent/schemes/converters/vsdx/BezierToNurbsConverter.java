/*
 * Turns a cubic Bézier polyline of 3n+1 points into one NURBS geometry row. The end point becomes
 * the row's x and y, the first and last weights and knots fill a to d, and the interior points go
 * into a NURBS(...) formula string. convert validates the point count, resolves the weights and
 * builds an integer knot per point, then hands everything to buildFormula, which renders each
 * number through format. All methods are static and share only the DEGREE constant.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.BaseGraphic;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.StringJoiner;

/**
 * Конвертация полилинии кубической Безье (p0 + n сегментов по 3 точки) в одну строку NURBS.
 */
public class BezierToNurbsConverter {
    /**
     * Drives the 3n+1 point-count rule, the segment count and the grouping of knots into runs of
     * three, and is also written as the second formula argument.
     */
    private static final int DEGREE = 3;

    /**
     * One row: x and y are the last point, a is the second-to-last knot, b is the last weight, c
     * is the first knot (always 0), d is the first weight, and formula holds the interior points.
     */
    public static final class NurbsRow {
        public final int rowIndex;
        public final double x;
        public final double y;
        public final double a;
        public final double b;
        public final double c;
        public final double d;
        public final String formula;

        private NurbsRow(int rowIndex, double x, double y, double a, double b, double c, double d, String formula) {
            this.rowIndex = rowIndex;
            this.x = x;
            this.y = y;
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.formula = formula;
        }
    }

    /**
     * Absolute coordinates on both axes, so the 1.0 shape sizes are never used for division.
     */
    public static NurbsRow convert(BaseGraphic.RealPoints bezierPoints, double[] weights, int rowIndex) {
        return convert(bezierPoints, weights, rowIndex, false, false, 1.0, 1.0);
    }

    public static NurbsRow convert(BaseGraphic.RealPoints bezierPoints, double[] weights, int rowIndex, boolean relativeX, boolean relativeY, double shapeWidth, double shapeHeight) {
        validatePolyline(bezierPoints);

        int controlPointCount = bezierPoints.size();
        // Example: 7 points give (7-1)/3 = 2 segments.
        int segmentCount = (controlPointCount - 1) / DEGREE;
        double[] resolvedWeights = resolveWeights(weights, controlPointCount);
        double[] knots = buildBezierFormKnots(controlPointCount);

        BaseGraphic.RealPoint endPoint = bezierPoints.get(controlPointCount - 1);
        String formula = buildFormula(
                bezierPoints,
                resolvedWeights,
                knots,
                segmentCount,
                relativeX,
                relativeY,
                shapeWidth,
                shapeHeight
        );

        return new NurbsRow(
                rowIndex,
                endPoint.getX(),
                endPoint.getY(),
                knots[controlPointCount - 2],
                resolvedWeights[controlPointCount - 1],
                knots[0],
                resolvedWeights[0],
                formula
        );
    }

    private static void validatePolyline(BaseGraphic.RealPoints bezierPoints) {
        // Accepts sizes 4, 7, 10 and so on; null, fewer than 4 points, or a size such as 5 or 6 is
        // rejected.
        if (bezierPoints == null || bezierPoints.size() < DEGREE + 1 || (bezierPoints.size() - 1) % DEGREE != 0) {
            throw new IllegalArgumentException(
                    "Ожидается полилиния кубической Безье: p0 + n сегментов по 3 точки (всего 3*n+1 точек, n >= 1)"
            );
        }
    }

    private static double[] resolveWeights(double[] weights, int controlPointCount) {
        if (weights == null) {
            double[] uniform = new double[controlPointCount];
            Arrays.fill(uniform, 1.0);
            return uniform;
        }
        // A supplied weight array must match the point count exactly; it is returned without
        // copying.
        if (weights.length != controlPointCount) {
            throw new IllegalArgumentException(
                    "Массив весов должен иметь длину " + controlPointCount + ", получено " + weights.length
            );
        }
        return weights;
    }

    private static double[] buildBezierFormKnots(int controlPointCount) {
        double[] knots = new double[controlPointCount];
        for (int k = 0; k < controlPointCount; k++) {
            // The first four points get knot 0, then the knot rises by one every three points. For
            // 10 points this gives 0,0,0,0,1,1,1,2,2,2, so a = knots[8] = 2.
            int knotIndex = k <= DEGREE ? 0 : 1 + ((k - DEGREE - 1) / DEGREE);
            knots[k] = knotIndex;
        }
        return knots;
    }

    private static String buildFormula(final BaseGraphic.RealPoints bezierPoints, final double[] weights, final double[] knots, final int segmentCount, final boolean relativeX, final boolean relativeY, final double shapeWidth, final double shapeHeight) {
        StringJoiner joiner = new StringJoiner(",", "NURBS(", ")");
        joiner.add(String.valueOf(segmentCount));
        joiner.add(String.valueOf(DEGREE));
        // The flags are inverted into the formula: "0" marks a relative axis and "1" an absolute
        // one.
        joiner.add(relativeX ? "0" : "1");
        joiner.add(relativeY ? "0" : "1");

        int controlPointCount = bezierPoints.size();
        // Only the interior points k = 1 to count-2 are emitted; the last point is carried by the
        // row's x and y, and the first point is not written anywhere.
        for (int k = 1; k < controlPointCount - 1; k++) {
            BaseGraphic.RealPoint p = bezierPoints.get(k);
            // Relative coordinates are fractions of the shape size; for example, x = 50 with width
            // 200 is written as 0.25.
            double px = relativeX ? (p.getX() / shapeWidth) : p.getX();
            double py = relativeY ? (p.getY() / shapeHeight) : p.getY();
            joiner.add(format(px));
            joiner.add(format(py));
            joiner.add(format(knots[k]));
            joiner.add(format(weights[k]));
        }
        return joiner.toString();
    }

    private static String format(double value) {
        // Whole values below 1e15 print without a fraction, so 2.0 becomes "2" rather than "2.0".
        if (Double.isInfinite(value) == false
                && value == Math.rint(value)
                && Math.abs(value) < 1e15) {
            return String.valueOf((long) value);
        }
        String formatted = Double.toString(value);
        // Double.toString switches to exponent form for tiny or huge values such as 1.0E-5;
        // BigDecimal rewrites them as plain decimal digits so the formula contains no 'E'.
        if (formatted.indexOf('E') >= 0) {
            formatted = new BigDecimal(formatted).toPlainString();
        }
        return formatted;
    }
}
