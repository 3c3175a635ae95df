/*
 * A client or server version: major.minor.release.build, with -channel appended when it has one.
 */
package inform.agent;

/**
 * Fields start at 0 with a null channel; the three-number constructor leaves build at 0.
 */
public class VersionInfo {
	private int major;
	private int minor;
	private int release;
	private int build;
	private String channel;

	public VersionInfo() {
	}

	public VersionInfo(int major, int minor, int release) {
		this.major = major;
		this.minor = minor;
		this.release = release;
	}

	/**
	 * Parses "5.0.0.86" or "5.0.0.86-beta"; missing parts are 0.
	 */
	public static VersionInfo parse(String text) {
		VersionInfo v = new VersionInfo();
		if (text == null || text.isBlank()) {
			return v;
		}
		String numbers = text.trim();
		int dash = numbers.indexOf('-');
		if (dash >= 0) {
			v.channel = numbers.substring(dash + 1);
			numbers = numbers.substring(0, dash);
		}
		String[] parts = numbers.split("\\.");
		int[] values = new int[4];
		for (int i = 0; i < parts.length && i < 4; i++) {
			try {
				values[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Неверная версия: " + text);
			}
		}
		v.major = values[0];
		v.minor = values[1];
		v.release = values[2];
		v.build = values[3];
		return v;
	}

	public void assign(VersionInfo other) {
		major = other.major;
		minor = other.minor;
		release = other.release;
		build = other.build;
		channel = other.channel;
	}

	/**
	 * Copies a fresh instance, so every number returns to 0 and the channel to null.
	 */
	public void clear() {
		assign(new VersionInfo());
	}

	/**
	 * True when this version's numbers are lower than the other's; the channel does not count.
	 */
	public boolean lessThen(VersionInfo other) {
		int[] a = { major, minor, release, build };
		int[] b = { other.major, other.minor, other.release, other.build };
		return java.util.Arrays.compare(a, b) < 0;
	}

	public String getChannel() {
		return channel;
	}

	@Override
	public String toString() {
		String s = major + "." + minor + "." + release + "." + build;
		return channel == null || channel.isEmpty() ? s : s + "-" + channel;
	}
}
