/*
 * Turns Unix timestamps in seconds into display strings for messages and date markers, and tests
 * them against today and yesterday in the default time zone and locale. Each timestamp method
 * builds a Date from the seconds times 1000, then compares Calendar fields with the current
 * Calendar to choose a format. getVisitorTimeDuration instead takes a span in milliseconds and
 * shows its two largest units.
 */
package com.velrebex.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtil {

    private static final SimpleDateFormat SDF = new SimpleDateFormat("M/dd/yy h:mm a");
    private static final SimpleDateFormat SDF_TODAY = new SimpleDateFormat("h:mm a");

    private static final SimpleDateFormat SDF_YEAR_THIS = new SimpleDateFormat("MMMM d");
    private static final SimpleDateFormat SDF_YEAR_OTHER = new SimpleDateFormat("MMMM d, yyyy");

    public static String getMessageTime(long timestamp) {
        // The timestamp is in seconds, while Date expects milliseconds.
        Date date = new Date(1000L * timestamp);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Calendar calToday = Calendar.getInstance();

        // Day, month and year are all compared, because day-of-month alone repeats every month and
        // month repeats every year.
        boolean isToday = (calToday.get(Calendar.DATE) == cal.get(Calendar.DATE)
                && calToday.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && calToday.get(Calendar.YEAR) == cal.get(Calendar.YEAR));

        if (isToday) {
            // Today's messages show only the time, with AM/PM; older ones get the numeric date in
            // front.
            return SDF_TODAY.format(date);
        } else {
            return SDF.format(date);
        }
    }

    public static String getMessageShortTime(long timestamp) {
        Date date = new Date(1000L * timestamp);
        return SDF_TODAY.format(date);
    }

    public static boolean isToday(long timestamp) {
        Date date = new Date(1000L * timestamp);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Calendar calToday = Calendar.getInstance();

        boolean isToday = (calToday.get(Calendar.DATE) == cal.get(Calendar.DATE)
                && calToday.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && calToday.get(Calendar.YEAR) == cal.get(Calendar.YEAR));
        return isToday;
    }

    public static boolean isYesterday(long timestamp) {
        Date date = new Date(1000L * timestamp);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // roll back one day so month and year boundaries are handled
        Calendar calYesterday = Calendar.getInstance();
        calYesterday.add(Calendar.DATE, -1);

        boolean isYesterday = (calYesterday.get(Calendar.DATE) == cal.get(Calendar.DATE)
                && calYesterday.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && calYesterday.get(Calendar.YEAR) == cal.get(Calendar.YEAR));
        return isYesterday;
    }

    public static String getDateMarkerTime(long timestamp) {
        Date date = new Date(1000L * timestamp);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Calendar calToday = Calendar.getInstance();

        // Only the year is compared, so dates in the current year show the month name and day, and
        // the year is added only for other years.
        boolean isYearThis = (calToday.get(Calendar.YEAR) == cal.get(Calendar.YEAR));

        if (isYearThis) {
            return SDF_YEAR_THIS.format(date);
        } else {
            return SDF_YEAR_OTHER.format(date);
        }
    }

    /**
     * Picks the largest unit that applies and shows it with the remainder of the next unit. For
     * 90,061,000 ms, toDays is 1, which is under 7; toHours is 25, which is over 24, so the result
     * is "[1d 1h]". Exactly 24 hours fails the strict > 24 test and gives "[24h 0m]". 7 days gives
     * "[1w 0d]". 60 seconds gives "[60s]".
     */
    public static String getVisitorTimeDuration(long updatedMillis) {
        String timeToShow;
        long dDays = TimeUnit.MILLISECONDS.toDays(updatedMillis);
        if (dDays >= 7) {
            timeToShow = String.format(Locale.US, "[%dw %dd]", dDays / 7, dDays % 7);
        } else {
            long dHours = TimeUnit.MILLISECONDS.toHours(updatedMillis);
            if (dHours > 24) {
                timeToShow = String.format(Locale.US, "[%dd %dh]", dHours / 24, dHours % 24);
            } else {
                long dMinutes = TimeUnit.MILLISECONDS.toMinutes(updatedMillis);
                if (dMinutes > 60) {
                    timeToShow = String.format(Locale.US, "[%dh %dm]", dMinutes / 60, dMinutes % 60);
                } else {
                    long dSeconds = TimeUnit.MILLISECONDS.toSeconds(updatedMillis);
                    if (dSeconds > 60) {
                        timeToShow = String.format(Locale.US, "[%dm %ds]", dSeconds / 60, dSeconds % 60);
                    } else {
                        timeToShow = String.format(Locale.US, "[%ds]", dSeconds);
                    }
                }
            }
        }
        return timeToShow;
    }

    /**
     * Starts from instant zero in the default zone and sets only hour and minute, so the result
     * carries a time of day on a fixed calendar day.
     */
    public static Date getDate(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static String format(Date date) {
        // Shows only hour, minute and AM/PM, dropping the date part.
        return SDF_TODAY.format(date.getTime());
    }
}
