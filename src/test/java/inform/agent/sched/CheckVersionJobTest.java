/*
 * Tests the job that tells logged-in clients about a newer client version found among the patch
 * archives. The agent is restarted with a notify period of 0 so the job is due at every tick. Two
 * archives supply the versions and the change list, clients log in with a given version, product
 * and channel, and read pulls the topic and notification text out of a message. A second test
 * calls needRun directly with elapsed times.
 */
package inform.agent.sched;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.AgentTestSupport;
import inform.agent.Core;
import inform.agent.Ini;
import inform.stubs.AgentClient;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CheckVersionJobTest extends AgentTestSupport {
	/** restarts the agent so that its job is due at every scheduler tick */
	@BeforeAll
	static void restartWithADuePeriod() throws Exception {
		// Restarts the agent so the new period takes effect; Core.start returns a new port that
		// the client helpers use.
		Core.stop();
		Ini.NewVersionNotifyPeriod = 0;
		port = Core.start();
	}

	@AfterAll
	static void restorePeriod() {
		// Puts the period back after all tests; the other test already resets it to 0 in between.
		Ini.NewVersionNotifyPeriod = 60;
	}

	@BeforeAll
	static void archives() throws Exception {
		zip(dir.resolve("patches/phx-win-x64/phx-5.0.0.90.zip"), Map.of("bin/a", new byte[1]));
		zip(dir.resolve("patches/phx-win-x64/phx-5.0.0.95.zip"), Map.of("changes.txt",
				"[5.0.0.95]\n- fix 95\n[5.0.0.90]\n- fix 90\n[5.0.0.80]\n- fix 80\n".getBytes(StandardCharsets.UTF_8)));
	}

	static AgentClient client(String version, String product, String channel) throws Exception {
		AgentClient client = new AgentClient("localhost", port);
		// Version, product and channel are set before login; the notice depends on them.
		client.version = version;
		client.productName = product;
		client.channel = channel;
		assertTrue(client.login("admin", "admin"));
		return client;
	}

	/** the topic text and the text of its notification */
	static String[] read(byte[] content) throws Exception {
		String[] texts = new String[2];
		TaggedReader r = new TaggedReader(content);
		while (r.next()) {
			// Item 4 holds the topic; item 7 is a nested stream whose item 2 is the notification
			// text. Either stays null if absent.
			if (r.getCurrentTag() == 4) {
				texts[0] = r.getString();
			} else if (r.getCurrentTag() == 7) {
				TaggedReader n = r.getStreamReader();
				while (n.next()) {
					if (n.getCurrentTag() == 2) {
						texts[1] = n.getString();
					}
				}
			}
		}
		return texts;
	}

	@Test
	void notifiesOlderClientsOfTheNewestVersionOncePerHostAndChannel() throws Exception {
		try (AgentClient old = client("5.0.0.86", "phx", null);
			 AgentClient sameHost = client("5.0.0.86", "phx", null);
			 AgentClient current = client("5.0.0.95", "phx", null);
			 AgentClient beta = client("5.0.0.86-beta", "phx", "beta")) {
			// Runs due jobs at once instead of waiting for the scheduler.
			Core.runScheduledJobs();

			byte[] first = old.awaitMessage(500);
			byte[] second = sameHost.awaitMessage(500);
			// Both old clients share the host, so exactly one of them, either one, is told.
			assertTrue(first == null ^ second == null, "one client of the host is told: " + (first != null) + " " + (second != null));
			String[] texts = read(first != null ? first : second);
			assertEquals("Новая версия клиента 5.0.0.95", texts[0]);
			assertEquals("Рекомендуется завершить работу с клиентом и обновить ПО\n\nСписок изменений:\n"
					+ "[5.0.0.95]\n- fix 95\n[5.0.0.90]\n- fix 90", texts[1]);
			assertNull(current.awaitMessage(300));
			assertNull(beta.awaitMessage(300));
		}
	}

	@Test
	void theJobIsDueAfterItsPeriodUnlessSwitchedOff() {
		// With period 1 the job is due only after more than 60,000 ms: 60,000 is not enough,
		// 60,001 is.
		Ini.NewVersionNotifyPeriod = 1;
		try {
			CheckVersionJob job = new CheckVersionJob();
			assertFalse(job.needRun(60_000));
			assertTrue(job.needRun(60_001));
			// NoUpdateClientInfo switches the job off however long it has waited.
			Ini.NoUpdateClientInfo = true;
			assertFalse(job.needRun(Long.MAX_VALUE));
		} finally {
			// Both statics are reset so the other test and the restarted agent see period 0 again.
			Ini.NoUpdateClientInfo = false;
			Ini.NewVersionNotifyPeriod = 0;
		}
	}
}
