/*
 * Checks DateTime against fixed serial day numbers: midnight of 1900-01-01 is 2.0, of 1970-01-01
 * is 25569.0, and 18:00 adds 0.75 of a day. millis builds instants in the JVM default zone, so the
 * conversion is expected to follow local time. toTimeInfo is checked on a leap day.
 */
package inform.adt;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class DateTimeTest {

	private static long millis(int y, int mo, int d, int h, int mi) {
		return LocalDateTime.of(y, mo, d, h, mi).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	void knownDatesInTheServerZone() {
		assertEquals(2.0, DateTime.fromUnixTime(millis(1900, 1, 1, 0, 0)), 1e-9);
		assertEquals(25569.0, DateTime.fromUnixTime(millis(1970, 1, 1, 0, 0)), 1e-9);
		assertEquals(45658.75, DateTime.fromUnixTime(millis(2025, 1, 1, 18, 0)), 1e-9);

		TimeInfo ti = new TimeInfo();
		DateTime.toTimeInfo(DateTime.fromUnixTime(millis(2024, 2, 29, 13, 45)), ti);
		assertEquals(2024, ti.getYear());
		assertEquals(2, ti.getMonth());
		assertEquals(29, ti.getDay());
		assertEquals(13, ti.getHour());
		assertEquals(45, ti.getMinute());
	}
}
