/*
 * String checks that treat null and empty alike.
 */
package inform.adt;

public final class Strings {
	private Strings() {
	}

	public static boolean isVoid(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Equal strings, where null equals the empty string.
	 */
	public static boolean equalsEmpty(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}
}
