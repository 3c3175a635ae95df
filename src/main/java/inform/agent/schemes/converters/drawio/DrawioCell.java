/*
 * A draw.io cell: its style (the key=value pairs of a style string such as
 * "shape=cylinder;fillColor=#FF0000") and its geometry. A bare name in the style, such as the
 * leading "ellipse" of "ellipse;whiteSpace=wrap", names the shape where no shape is given.
 */
package inform.agent.schemes.converters.drawio;

import java.util.LinkedHashMap;
import java.util.Map;

public class DrawioCell {
	private final Map<String, Object> styles = new LinkedHashMap<>();
	private final DrawioGeometry geometry;

	public DrawioCell(String style, DrawioGeometry geometry) {
		this.geometry = geometry;
		String bareName = null;
		for (String part : style == null ? new String[0] : style.split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				styles.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
			} else if (!part.isBlank() && bareName == null) {
				bareName = part.trim();
			}
		}
		if (bareName != null) {
			styles.putIfAbsent("shape", bareName);
		}
	}

	public String getStyle(String key) {
		Object value = styles.get(key);
		return value == null ? null : value.toString();
	}

	public String getStyleOrDefault(String key, String defaultValue) {
		String value = getStyle(key);
		return value == null ? defaultValue : value;
	}

	public Map<String, Object> getStyles() {
		return styles;
	}

	public DrawioGeometry getGeometry() {
		return geometry;
	}
}
