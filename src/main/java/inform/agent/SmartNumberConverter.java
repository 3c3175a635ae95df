/*
 * Number checks for script values.
 */
package inform.agent;

public final class SmartNumberConverter {
	private SmartNumberConverter() {
	}

	/**
	 * False for NaN and the infinities.
	 */
	public static boolean isFinite(double value) {
		return Double.isFinite(value);
	}
}
