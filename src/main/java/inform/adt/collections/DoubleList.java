/*
 * A growable list of primitive doubles.
 */
package inform.adt.collections;

import java.util.Arrays;

public class DoubleList {
	private double[] items;
	private int size;

	public DoubleList(int capacity) {
		items = new double[Math.max(capacity, 1)];
	}

	public void add(double value) {
		if (size == items.length) {
			items = Arrays.copyOf(items, size * 2);
		}
		items[size++] = value;
	}

	public double get(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException(index);
		}
		return items[index];
	}

	public int size() {
		return size;
	}

	public boolean empty() {
		return size == 0;
	}

	public double[] toArray() {
		return Arrays.copyOf(items, size);
	}
}
