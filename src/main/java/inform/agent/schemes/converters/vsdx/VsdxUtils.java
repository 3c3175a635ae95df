/*
 * Value conversions for Visio (vsdx) cell values.
 */
package inform.agent.schemes.converters.vsdx;

public final class VsdxUtils {
	private VsdxUtils() {
	}

	/**
	 * The number a cell value starts with ("12.5", "12.5 mm"); the default (0 when null) for a
	 * value without one.
	 */
	public static double convertDouble(String value, Double defaultValue) {
		double fallback = defaultValue == null ? 0 : defaultValue;
		if (value == null) {
			return fallback;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*([-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?)").matcher(value);
		return m.find() ? Double.parseDouble(m.group(1)) : fallback;
	}
}
