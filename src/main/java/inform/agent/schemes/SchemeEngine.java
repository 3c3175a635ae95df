/*
 * The transforms of a scheme: GTM maps the scheme's coordinates to the device; GenTransform gives
 * the transform of a shape's local coordinates into its parent's (rotation by Angle degrees, then
 * translation to OrgX, OrgY).
 */
package inform.agent.schemes;

import java.awt.geom.AffineTransform;

public class SchemeEngine {
	/** The global transform, identity unless a painter sets it. */
	public AffineTransform GTM = new AffineTransform();

	/**
	 * The x, y pairs of points mapped through the transform, as a new array.
	 */
	public static double[] MulPointsTM(AffineTransform tm, double[] points) {
		double[] result = new double[points.length];
		tm.transform(points, 0, result, 0, points.length / 2);
		if (points.length % 2 != 0) {
			result[points.length - 1] = points[points.length - 1];
		}
		return result;
	}

	public static AffineTransform GenTransform(BaseGraphic shape) {
		AffineTransform tm = AffineTransform.getTranslateInstance(shape.OrgX, shape.OrgY);
		tm.rotate(Math.toRadians(shape.Angle));
		return tm;
	}

	/**
	 * The angle in degrees brought into 0..360.
	 */
	public static double NormAngle(double angle) {
		double result = angle % 360;
		return result < 0 ? result + 360 : result;
	}
}
