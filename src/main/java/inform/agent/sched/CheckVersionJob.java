/*
 * Periodically finds live clients whose version is older than the recommended update for their
 * product, and pushes a system notification to each of them. run walks the clients from
 * ClientSession and groups them by product folder and version. For each group it asks
 * ClientUpdateInfo once for the recommended build and wraps the answer in a VersionTopic.
 * VersionTopic.send builds the notification text the first time it is called and delivers the
 * content through AlertingEngine. needRun lets a caller decide from the elapsed period whether run
 * is due.
 */
package inform.agent.sched;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.CancelRequestException;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ProductInfo;
import inform.agent.VersionInfo;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.agent.scripts.notify.Notification;
import inform.agent.scripts.notify.Topic;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CheckVersionJob implements Runnable {
	/**
	 * The multiplication converts minutes to milliseconds; for example, NewVersionNotifyPeriod 5
	 * gives 5 * 60 * 1000 = 300000 ms.
	 */
	public final int CHECK_INTERVAL = 60 * 1000 * Ini.NewVersionNotifyPeriod;
	public long lastRun = System.currentTimeMillis();

	/**
	 * True only when client info updates are enabled and the period, in milliseconds, is strictly
	 * longer than CHECK_INTERVAL; a period exactly equal to it returns false.
	 */
	public boolean needRun(long period) {
		return !Ini.NoUpdateClientInfo && period > CHECK_INTERVAL;
	}

	/**
	 * A system topic for one recommended update of one product and client version; a single
	 * instance is shared by all clients of that group within one run.
	 */
	private static class VersionTopic extends Topic {
		private static final long serialVersionUID = 1L;
		final VersionInfo version = new VersionInfo();
		final VersionInfo currentVersion = new VersionInfo();
		final File update;
		final ProductInfo productInfo;
		/**
		 * Remote addresses already notified. It is non-null only for the product named phx, which
		 * then gets one notification per host; other products leave it null and notify every
		 * client.
		 */
		final Set<InetAddress> sended;

		VersionTopic(VersionInfo version, VersionInfo currentVersion, File update, ProductInfo productInfo) {
			super(2.0, true);
			// The values are copied rather than the references kept, because run reuses one
			// VersionInfo as scratch space and clears it for the next group.
			this.version.assign(version);
			this.currentVersion.assign(currentVersion);
			this.update = update;
			this.productInfo = productInfo;
			this.sended = "phx".equals(productInfo.name()) ? new HashSet<InetAddress>() : null;

			this.isSystem = true;
			// A null text marks the notification as not yet built; send fills it in on first use.
			setText(null);
		}

		void send(Client client) throws IOException, InformException {
			if (sended != null) {
				InetAddress address = client.getSession().socketAddress().getAddress();
				// Set.add returns false for an address that is already present, so a second client
				// from the same host is skipped.
				if (!sended.add(address)) {
					return;
				}
			}
			// The text is built only once per topic, so later clients reuse the same text and
			// content.
			if (getText() == null) {
				setText("Новая версия клиента " + version.toString());
				setIcon(9061.0);
				setAlertIcon(9060.0);
				Notification n = createNotification(version.toString());
				n.setText("Рекомендуется завершить работу с клиентом и обновить ПО");

				// A failure to read the change list is only logged, so the notification still goes
				// out without it.
				try {
					final String changes = ClientUpdateInfo.getChanges(update, currentVersion);
					if (changes != null) {
						n.setText(n.getText() + "\n\nСписок изменений:\n" + changes);
					}
				} catch (Throwable e) {
					Core.logger.warn("cannot fetch update changes", e);
				}
				n.setIcon(9061.0);
			}
			byte[] content = getContent();
			AlertingEngine.sendNotificationToClient(client, content, content.length);
		}

		/**
		 * Both hooks throw, so a topic can never be written to or read from Java object streams.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			throw new NotSerializableException(String.format("Сериализация объекта %s запрещена", getClass().getName()));
		}

		private void readObject(ObjectInputStream in) throws IOException {
			throw new NotSerializableException(String.format("Сериализация объекта %s запрещена", getClass().getName()));
		}
	}

	@Override
	public void run() {
		// Cache keyed by product folder, a colon and the client version string, so the update
		// lookup runs once per distinct pair within this run.
		HashMap<String, VersionTopic> versionInfo = new HashMap<>();
		Collection<Client> clients = ClientSession.getClients();
		VersionInfo version = new VersionInfo();
		for (Client client : clients) {
			if (!client.isLive()) {
				continue;
			}
			VersionInfo clientVersionInfo = client.getVersion();
			ProductInfo clientProductInfo = client.getProduct();
			String versionKey = clientProductInfo.folder()+':'+clientVersionInfo.toString();
			VersionTopic topic = versionInfo.get(versionKey);
			try {
				if (topic == null) {
					// getRecommendedVersion fills version, so it is cleared first to drop values
					// left over from the previous group.
					version.clear();
					File update = ClientUpdateInfo.getRecommendedVersion(clientVersionInfo, version, clientProductInfo);
					// A null result is not cached, so every client without an update repeats the
					// lookup.
					if (update != null) {
						topic = new VersionTopic(version, clientVersionInfo, update, clientProductInfo);
						versionInfo.put(versionKey, topic);
					}
				}
				if (topic == null) {
					continue;
				}
				// The topic is used only when its build's channel matches the client's product
				// channel under Strings.equalsEmpty. Otherwise the cache entry is dropped so that
				// a later client with the same key rebuilds it, and this client receives nothing.
				if (Strings.equalsEmpty(topic.version.getChannel(), clientProductInfo.channel())) {
					version.assign(topic.version);
					// Only clients strictly older than the recommended version are notified.
					if (clientVersionInfo.lessThen(version)) {
						topic.send(client);
					}
				} else {
					// если каналы разные, то удаляем - создаем topic заново
					versionInfo.remove(versionKey);
				}
			} catch (CancelRequestException ex) {
				// Cancellation aborts the whole run. Any other error is logged and the loop moves
				// on to the next client.
				throw ex;
			} catch (Throwable ex) {
				Core.logger.error(null, ex);
			}
		}
	}
}
