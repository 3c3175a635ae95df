/*
 * A topic of notifications shown to clients. getContent() is the tagged record the agent sends as
 * tagImMessage: 1 topic id, 2 system flag, 3 transient flag, 4 text, 5 icon, 6 alert icon, and a
 * raw 7 per notification (nested: 1 key, 2 text, 3 icon).
 */
package inform.agent.scripts.notify;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Topic implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int TAG_TOPIC_ID = 1;
	public static final int TAG_TOPIC_SYSTEM = 2;
	public static final int TAG_TOPIC_TRANSIENT = 3;
	public static final int TAG_TOPIC_TEXT = 4;
	public static final int TAG_TOPIC_ICON = 5;
	public static final int TAG_TOPIC_ALERT_ICON = 6;
	public static final int TAG_TOPIC_NOTIFICATION = 7;
	public static final int TAG_NOTIFICATION_KEY = 1;
	public static final int TAG_NOTIFICATION_TEXT = 2;
	public static final int TAG_NOTIFICATION_ICON = 3;

	private final double id;
	/** A transient topic is only sent, not kept by the client. */
	private final boolean transientTopic;
	/** A system topic comes from the agent itself. */
	protected boolean isSystem;
	private String text;
	private double icon;
	private double alertIcon;
	private final List<Notification> notifications = new ArrayList<>();

	public Topic(double id, boolean transientTopic) {
		this.id = id;
		this.transientTopic = transientTopic;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setIcon(double icon) {
		this.icon = icon;
	}

	public void setAlertIcon(double alertIcon) {
		this.alertIcon = alertIcon;
	}

	public Notification createNotification(String key) {
		Notification notification = new Notification(key);
		notifications.add(notification);
		return notification;
	}

	public byte[] getContent() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		w.putDouble(TAG_TOPIC_ID, id);
		w.putBool(TAG_TOPIC_SYSTEM, isSystem);
		w.putBool(TAG_TOPIC_TRANSIENT, transientTopic);
		w.putString(TAG_TOPIC_TEXT, text);
		w.putDouble(TAG_TOPIC_ICON, icon);
		w.putDouble(TAG_TOPIC_ALERT_ICON, alertIcon);
		for (Notification n : notifications) {
			ByteArrayOutputStream nos = new ByteArrayOutputStream();
			TaggedWriter nw = new TaggedWriter(nos);
			nw.putString(TAG_NOTIFICATION_KEY, n.getKey());
			nw.putString(TAG_NOTIFICATION_TEXT, n.getText());
			nw.putDouble(TAG_NOTIFICATION_ICON, n.getIcon());
			w.putRaw(TAG_TOPIC_NOTIFICATION, nos);
		}
		w.flush();
		return os.toByteArray();
	}
}
