/*
 * Number to text conversion: whole values, such as node ids, print without a fraction.
 */
package inform.adt;

public final class NumberConverter {
	private NumberConverter() {
	}

	/**
	 * 105.0 gives "105", 1.5 gives "1.5".
	 */
	public static String doubleToString(double value) {
		if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e18) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}
}
