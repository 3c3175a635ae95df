/*
 * Gathers the state of the agent's parts for monitoring: each part adds its values to a Gatherer.
 */
package inform.agent.am;

import java.util.LinkedHashMap;
import java.util.Map;

public class Telemeter {

	/**
	 * Collects named values; a name given twice keeps all its values, one per line.
	 */
	public static class Gatherer {
		private final Map<String, StringBuilder> values = new LinkedHashMap<>();

		public void add(String name, Object value) {
			StringBuilder sb = values.computeIfAbsent(name, k -> new StringBuilder());
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(value);
		}

		public Map<String, String> values() {
			Map<String, String> result = new LinkedHashMap<>();
			values.forEach((k, v) -> result.put(k, v.toString()));
			return result;
		}
	}
}
