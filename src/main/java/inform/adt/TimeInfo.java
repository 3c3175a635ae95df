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
}
