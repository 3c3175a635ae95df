/*
 * Date-time values as days since 1899-12-30 (the fraction is the time of day), in the server's
 * time zone.
 */
package inform.adt;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

public final class DateTime {
	private static final LocalDateTime EPOCH = LocalDateTime.of(1899, 12, 30, 0, 0);
	private static final double MS_PER_DAY = 24.0 * 60 * 60 * 1000;

	private DateTime() {
	}

	/**
	 * The server zone's offset from UTC now, in milliseconds.
	 */
	public static int serverZoneOffset() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	/**
	 * Epoch milliseconds to days since 1899-12-30 in the server's zone.
	 */
	public static double fromUnixTime(long millis) {
		LocalDateTime local = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault());
		return ChronoUnit.MILLIS.between(EPOCH, local) / MS_PER_DAY;
	}

	public static void toTimeInfo(double dateTime, TimeInfo info) {
		LocalDateTime t = EPOCH.plus(Math.round(dateTime * MS_PER_DAY), ChronoUnit.MILLIS);
		info.year = t.getYear();
		info.month = t.getMonthValue();
		info.day = t.getDayOfMonth();
		info.hour = t.getHour();
		info.minute = t.getMinute();
	}
}
