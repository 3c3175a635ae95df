/*
 * One notification of a topic: its key, text and icon.
 */
package inform.agent.scripts.notify;

import java.io.Serializable;

public class Notification implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String key;
	private String text;
	/**
	 * Topic.getContent writes key, text and icon as nested items 1, 2 and 3; text stays null and
	 * icon 0 until they are set.
	 */
	private double icon;

	public Notification(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public double getIcon() {
		return icon;
	}

	public void setIcon(double icon) {
		this.icon = icon;
	}
}
