/*
 * A growable list of primitive doubles.
 */
package inform.adt.collections;

import java.util.Arrays;

/**
 * Appends doubles to an array that doubles in length when full; toArray copies only the filled
 * part.
 */
public class DoubleList {
	private double[] items;
	private int size;

	public DoubleList(int capacity) {
		// At least one slot, so doubling a full array always grows it.
		items = new double[Math.max(capacity, 1)];
	}

	public void add(double value) {
		if (size == items.length) {
			items = Arrays.copyOf(items, size * 2);
		}
		items[size++] = value;
	}

	public boolean empty() {
		return size == 0;
	}

	public double[] toArray() {
		return Arrays.copyOf(items, size);
	}
}
