package com.c2.comm.utilities;

import android.content.Context;

import com.c2.comm.R;

import java.util.Locale;

/**
 * Times of day (minutes after midnight) and durations (milliseconds) as text.
 */
public class TimeUtilities {

    /**
     * A minute of the day as "6:30 AM" or, in 24-hour form, "6:30"; padHour gives "06:30".
     */
    public static String convertMinuteToTime(int minute, boolean padHour, boolean is24Hour) {
        int m = ((minute % 1440) + 1440) % 1440;
        int hour = m / 60;
        String format = padHour ? "%02d:%02d" : "%d:%02d";
        if (is24Hour) {
            return String.format(Locale.getDefault(), format, hour, m % 60);
        }
        int h12 = hour % 12 == 0 ? 12 : hour % 12;
        return String.format(Locale.getDefault(), format, h12, m % 60) + (hour < 12 ? " AM" : " PM");
    }

    /** The shortest form: "12p", "6:30a", or "0", "6:30" in 24-hour form. */
    public static String convertMinuteToSuperShortTime(int minute, boolean is24Hour) {
        int m = ((minute % 1440) + 1440) % 1440;
        int hour = m / 60;
        int shownHour = is24Hour ? hour : (hour % 12 == 0 ? 12 : hour % 12);
        String text = m % 60 == 0 ? String.valueOf(shownHour)
                : String.format(Locale.getDefault(), "%d:%02d", shownHour, m % 60);
        return is24Hour ? text : text + (hour < 12 ? "a" : "p");
    }

    /** Minutes from start to end, going forward past midnight: (end - start) mod 1440. */
    public static int minuteDifference(int end, int start) {
        return ((end - start) % 1440 + 1440) % 1440;
    }

    /** Whether time lies on the arc from start forward to end (ends included), wrapping past midnight. */
    public static boolean timeIsBetween(int time, int start, int end) {
        return minuteDifference(time, start) <= minuteDifference(end, start);
    }

    /** A duration as "1 h 30 min", "45 s" or "0.5 s". */
    public static String formatDuration(Context context, long ms) {
        long seconds = ms / 1000;
        if (ms < 60000 && ms % 1000 != 0) {
            return context.getString(R.string.m_duration_seconds,
                    String.format(Locale.getDefault(), "%.1f", ms / 1000.0));
        }
        StringBuilder sb = new StringBuilder();
        long hours = seconds / 3600, minutes = seconds % 3600 / 60, secs = seconds % 60;
        if (hours > 0) sb.append(context.getString(R.string.m_duration_hours, hours));
        if (minutes > 0) sb.append(sb.length() > 0 ? " " : "").append(context.getString(R.string.m_duration_minutes, minutes));
        if (secs > 0 || sb.length() == 0) sb.append(sb.length() > 0 ? " " : "").append(context.getString(R.string.m_duration_seconds, String.valueOf(secs)));
        return sb.toString();
    }

    /** A duration as "1h30m", "45s" or "0.5s". */
    public static String formatSuperShortDuration(Context context, long ms) {
        if (ms < 60000 && ms % 1000 != 0) {
            return String.format(Locale.getDefault(), "%.1fs", ms / 1000.0);
        }
        long seconds = ms / 1000;
        long hours = seconds / 3600, minutes = seconds % 3600 / 60, secs = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) sb.append(hours).append('h');
        if (minutes > 0) sb.append(minutes).append('m');
        if (secs > 0 || sb.length() == 0) sb.append(secs).append('s');
        return sb.toString();
    }
}
