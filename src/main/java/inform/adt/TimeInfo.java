/*
 * The calendar parts of a DateTime value, filled by DateTime.toTimeInfo.
 */
package inform.adt;

public class TimeInfo {
	int year;
	int month;
	int day;
	int hour;
	int minute;
	int second;
	int millisecond;

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}
}
