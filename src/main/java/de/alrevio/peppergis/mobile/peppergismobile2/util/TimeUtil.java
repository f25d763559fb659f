package de.alrevio.peppergis.mobile.peppergismobile2.util;

import de.alrevio.peppergis.mobile.peppergismobile2.R;

import java.util.Calendar;
import java.util.Date;

import org.ralsarix.util.datatypes.Tripel;
import org.ralsarix.util.datatypes.Tupel;

/**
 * Calendar arithmetic in the device's default time zone. A period (day, week, month) starts at
 * 00:00:00.000 of its first day; weeks start on Monday and are counted as in Germany (ISO 8601).
 */
public final class TimeUtil {

    private static final int[] MONTH_RES_IDS = new int[]{R.string.january, R.string.february, R.string.march,
            R.string.april, R.string.may, R.string.june, R.string.july, R.string.august, R.string.september,
            R.string.october, R.string.november, R.string.december};

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday comes first.
     */
    private static final int[] WEEK_DAY_SHORT_RES_IDS = new int[]{R.string.sundayShort, R.string.mondayShort,
            R.string.tuesdayShort, R.string.wednesdayShort, R.string.thursdayShort, R.string.fridayShort,
            R.string.saturdayShort};

    private TimeUtil() { }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(4);
        calendar.setTime(date);
        return calendar;
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * (year, month, day of month) of the date, month zero based; null for null.
     */
    public static Tripel<Integer, Integer, Integer> getDayTripel(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = toCalendar(date);
        return new Tripel<>(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The start of the period and its end: the start of the next period, or with endInclusive
     * the last millisecond of the period.
     */
    private static Tupel<Date, Date> getStartAndEnd(Calendar start, int field, boolean endInclusive) {
        clearTime(start);
        Calendar end = (Calendar) start.clone();
        end.add(field, 1);
        if (endInclusive) {
            end.add(Calendar.MILLISECOND, -1);
        }
        return new Tupel<>(start.getTime(), end.getTime());
    }

    public static Tupel<Date, Date> getDayStartAndEnd(Date date, boolean endInclusive) {
        return getStartAndEnd(toCalendar(date), Calendar.DAY_OF_YEAR, endInclusive);
    }

    public static Tupel<Date, Date> getWeekStartAndEnd(Date date, boolean endInclusive) {
        Calendar calendar = toCalendar(date);
        // Days back to Monday: 0 on Monday, 6 on Sunday.
        calendar.add(Calendar.DAY_OF_YEAR, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return getStartAndEnd(calendar, Calendar.WEEK_OF_YEAR, endInclusive);
    }

    public static Tupel<Date, Date> getMonthStartAndEnd(Date date, boolean endInclusive) {
        Calendar calendar = toCalendar(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return getStartAndEnd(calendar, Calendar.MONTH, endInclusive);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        return isSameDay(toCalendar(date1), toCalendar(date2));
    }

    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    public static Date add(Date date, int calendarField, int amount) {
        Calendar calendar = toCalendar(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    public static Date set(Date date, int calendarField, int value) {
        Calendar calendar = toCalendar(date);
        calendar.set(calendarField, value);
        return calendar.getTime();
    }

    /**
     * Sets the field to its largest value for this date, e.g. DAY_OF_MONTH to the last day of the
     * month.
     */
    public static Date setMaximum(Date date, int calendarField) {
        Calendar calendar = toCalendar(date);
        calendar.set(calendarField, calendar.getActualMaximum(calendarField));
        return calendar.getTime();
    }

    /**
     * 00:00:00.000 of the date's day.
     */
    public static Date normalize(Date date) {
        Calendar calendar = toCalendar(date);
        clearTime(calendar);
        return calendar.getTime();
    }

    public static int get(Date date, int calendarField) {
        return toCalendar(date).get(calendarField);
    }

    /**
     * The calendar week (KW) of the date, weeks starting on Monday, week 1 holding January 4th.
     */
    public static int getCalendarWeek(Date date) {
        return toCalendar(date).get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * The string resource of the month's name; month as in Calendar.MONTH (0 = January).
     */
    public static int getResIdForMonth(int month) {
        return MONTH_RES_IDS[month];
    }

    /**
     * The string resource of the short weekday name; dayOfWeek as in Calendar.DAY_OF_WEEK (1 =
     * Sunday, 7 = Saturday).
     */
    public static int getResIdForWeekDayShort(int dayOfWeek) {
        return WEEK_DAY_SHORT_RES_IDS[dayOfWeek - 1];
    }
}
