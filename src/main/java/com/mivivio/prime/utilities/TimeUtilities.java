/*
 * Helpers that format a calendar date, take the minute of the day in a time zone, and write second
 * counts as short durations.
 */
package com.mivivio.prime.utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtilities {
	
	public static String getDateString(int day, int month, int year) {
		// GregorianCalendar months are zero-based, so month 0 is January. The month name uses the
		// default locale.
		Calendar cal = new GregorianCalendar(year, month, day);
		SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy");
		return format.format(cal.getTime());
	}
	
	public static int minuteFromDate(Date date, TimeZone location) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// The zone is set after the time, so the hour and minute fields are computed in that zone.
		// For example, 14:35 gives 35 + 14*60 = 875.
		calendar.setTimeZone(location);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		return minute + hour * 60;
	}
	
	public static String intervalString(int seconds)
	{
		// For example, 3725 seconds gives "1h 2m 5s". Leading zero units are dropped but inner
		// ones are kept, so 3605 gives "1h 0m 5s".
		int hours = seconds / 3600;
		seconds = seconds % 3600;

		int minutes = seconds / 60;

		seconds = seconds % 60;

		if(hours != 0) {
			return "" + hours + "h " + minutes + "m " + seconds + "s";
		} else if(minutes != 0) {
			return "" + minutes + "m " + seconds + "s";
		} else {
			return "" + seconds + "s";
		}
	}
	
}
