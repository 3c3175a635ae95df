/*
 * Byte-array checks.
 */
package inform.adt;

/**
 * Counts a null array and a zero-length array alike as holding no bytes.
 */
public final class Memory {
	private Memory() {
	}

	public static boolean isVoid(byte[] data) {
		return data == null || data.length == 0;
	}
}
