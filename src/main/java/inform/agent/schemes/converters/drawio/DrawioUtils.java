/*
 * Reading draw.io style values.
 */
package inform.agent.schemes.converters.drawio;

import java.util.Map;

public final class DrawioUtils {
	private DrawioUtils() {
	}

	public static String getString(Map<String, Object> styles, String key, String defaultValue) {
		Object value = styles.get(key);
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * The style value as a number; the default where it is missing or not a number.
	 */
	public static double getDouble(Map<String, Object> styles, String key, double defaultValue) {
		try {
			return Double.parseDouble(getString(styles, key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
