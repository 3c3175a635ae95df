/*
 * Little-endian reading and writing of numbers in byte arrays.
 */
package inform.adt;

/**
 * Reads and writes little-endian values at an offset in a byte array, least significant byte
 * first. getLong combines two getInt calls and getDouble reinterprets getLong's bits.
 */
public final class LittleEndian {
	private LittleEndian() {
	}

	public static short getShort(byte[] data, int offset) {
		return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
	}

	public static int getInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24;
	}

	public static long getLong(byte[] data, int offset) {
		// The low half is masked to 32 bits so that a negative low int does not sign-extend over
		// the high half.
		return (getInt(data, offset) & 0xFFFFFFFFL) | (long) getInt(data, offset + 4) << 32;
	}

	public static double getDouble(byte[] data, int offset) {
		return Double.longBitsToDouble(getLong(data, offset));
	}

	public static void setInteger(int value, byte[] data, int offset) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >>> (8 * i));
		}
	}

	public static void setDouble(double value, byte[] data, int offset) {
		long bits = Double.doubleToLongBits(value);
		for (int i = 0; i < 8; i++) {
			data[offset + i] = (byte) (bits >>> (8 * i));
		}
	}
}
