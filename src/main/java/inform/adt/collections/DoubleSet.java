/*
 * A set of doubles that keeps the order in which they were added.
 */
package inform.adt.collections;

import java.util.LinkedHashSet;

public class DoubleSet {
	private final LinkedHashSet<Double> items = new LinkedHashSet<>();

	public boolean add(double value) {
		return items.add(value);
	}

	public boolean contains(double value) {
		return items.contains(value);
	}

	public void clear() {
		items.clear();
	}

	public double[] toArray() {
		return items.stream().mapToDouble(Double::doubleValue).toArray();
	}
}
