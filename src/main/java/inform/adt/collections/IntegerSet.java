/*
 * A set of ints that keeps the order in which they were added.
 */
package inform.adt.collections;

import java.util.LinkedHashSet;

public class IntegerSet {
	private final LinkedHashSet<Integer> items = new LinkedHashSet<>();

	public boolean add(int value) {
		return items.add(value);
	}

	public boolean contains(int value) {
		return items.contains(value);
	}

	public void clear() {
		items.clear();
	}

	public int size() {
		return items.size();
	}

	public boolean empty() {
		return items.isEmpty();
	}

	public int[] toArray() {
		return items.stream().mapToInt(Integer::intValue).toArray();
	}
}
