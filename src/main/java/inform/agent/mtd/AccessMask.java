/*
 * Access masks: each bit is a right on a node.
 */
package inform.agent.mtd;

public final class AccessMask {
	/** Every right. */
	public static final int ALL = -1;

	private AccessMask() {
	}

	/**
	 * True when the mask lacks the right (any of its bits).
	 */
	public static boolean accessDenied(int right, int mask) {
		return (mask & right) != right;
	}
}
