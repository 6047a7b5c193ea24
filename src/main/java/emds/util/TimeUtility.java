package emds.util;

import java.util.Calendar;

/**
 * Date and time-of-day arithmetic.
 */
public final class TimeUtility {

    private static final long MILLIS_OF_HOUR = 3600000L;
    private static final long MILLIS_OF_MINUTE = 60000L;

    private TimeUtility() {
    }

    /**
     * @return true when the day of the first calendar lies before the day of the second
     */
    public static boolean isDateBefore(Calendar first, Calendar second) {
        if (first.get(Calendar.YEAR) != second.get(Calendar.YEAR)) {
            return first.get(Calendar.YEAR) < second.get(Calendar.YEAR);
        }
        return first.get(Calendar.DAY_OF_YEAR) < second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return true when the instant of the first calendar lies before that of the second
     */
    public static boolean isTimeBefore(Calendar first, Calendar second) {
        return first.getTimeInMillis() < second.getTimeInMillis();
    }

    /**
     * @return the milliseconds of the calendar's time of day
     */
    public static long makeMilliSecondsFromMidnight(Calendar cal) {
        return makeMilliSecondsFromMidnight(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
    }

    public static long makeMilliSecondsFromMidnight(int hour, int minute, int second, int millis) {
        return hour * MILLIS_OF_HOUR + minute * MILLIS_OF_MINUTE + second * 1000L + millis;
    }

    public static long getHour(long millisOfDay) {
        return millisOfDay / MILLIS_OF_HOUR;
    }

    public static long getMinute(long millisOfDay) {
        return (millisOfDay % MILLIS_OF_HOUR) / MILLIS_OF_MINUTE;
    }

    public static long getSeconds(long millisOfDay) {
        return (millisOfDay % MILLIS_OF_MINUTE) / 1000L;
    }

    /**
     * @return true when the calendar, set to the hour, was moved off it by a daylight-saving change
     *         on that day
     */
    public static boolean isDaylightSaving(Calendar cal, int hour) {
        return cal.get(Calendar.HOUR_OF_DAY) != hour;
    }
}
