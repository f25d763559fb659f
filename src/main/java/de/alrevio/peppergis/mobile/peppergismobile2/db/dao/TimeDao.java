package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DefaultScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticMonthDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.WorkTimeUtil;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Data access object for all objects related to time tracking.
 */
public interface TimeDao extends Dao {
    /**
     * @return work time and break time in seconds from start up to and including the current day.
     */
    WorkTimeUtil.WorkTime getCurrentSecondsWorkedAndPauseInRange(Day start);

    /**
     * @return All days within the range. If end is not present current day is also included.
     * If end is present, then it is not part of the range.
     */
    WorkTimeUtil.WorkTime getSecondsWorkedAndPauseInRange(Day start, Day end, boolean statsOnly);

    /**
     * @return work time and the part of it inside the night surcharge window, in seconds, from the
     * schedule entries between start and end (end only included if not endExclusive). The window
     * runs from nightSurchargeStart to nightSurchargeEnd (minutes of the day, past midnight if end
     * is before start); work in a window counts only if it reaches nightSurchargeMinDuration
     * minutes. A null start means no night surcharge.
     */
    WorkTime getWorkedTimeInNightSurcharge(Day start, Day end, Integer nightSurchargeStart, Integer nightSurchargeEnd,
                                           Integer nightSurchargeMinDuration, boolean endExclusive);

    /**
     * @return Statistics for given month or null if not present.
     */
    StatisticMonthDo getStatisticMonth(int year, int month);

    /**
     * @return The newest DefaultScheduleEntry if this table is not empty.
     */
    DefaultScheduleEntryDo getLastDefaultScheduleEntry();

    /**
     * @return The newest AreaScheduleEntry, which has an area schedule associated, or null if
     * no such entry is found.
     */
    AreaScheduleEntryDo getLastAreaScheduleEntry();

    /**
     * @return The newest AreaScheduleEntry for given {@link HistoryAreaTourDo} or null.
     */
    AreaScheduleEntryDo getLastAreaScheduleEntry(Long areaScheduleEntry);

    /**
     * @return all untransmitted default schedule entries.
     */
    List<DefaultScheduleEntryDo> fetchAllUntransmittedDefaultScheduleEntries();

    /**
     * @return all untransmitted area schedules.
     */
    Collection<HistoryAreaTourDo> fetchAllUntransmittedAreaSchedules();

    /**
     * @return All {@link HistoryAreaTourDo}
     */
    Collection<HistoryAreaTourDo> fetchAllAreaSchedules();

    /**
     * @return area schedules for a specific day. (year, month, day)
     */
    List<HistoryAreaTourDo> fetchAreaScheduleForDay(Date date);

    /**
     * @return area schedules from {@code from} (inclusive), till {@code to} (inclusive)
     */
    List<HistoryAreaTourDo> fetchAreaScheduleFromTill(Date from, Date to);

    /**
     * @return number of area schedules for a specific day. (year, month, day)
     */
    int countAreaScheduleForDay(Date date);

    /**
     * @return The newest TourScheduleEntry, which has a tour associated.
     */
    TourScheduleEntryDo getLastTourScheduleEntry();

    /**
     * @return The newest TourScheduleEntry for {@code tourId}.
     */
    TourScheduleEntryDo getLastTourScheduleEntry(Long tourId);

    /**
     * @return All tours with untransmitted time entries.
     */
    Collection<TourDo> fetchAllTimeUntransmittedTours();

    /**
     * Deletes all area schedule entries before date.
     * Only does so as long as there start/stop workday constraints are kept.
     */
    void deleteAreaScheduleEntriesOlderThan(Date date);

    /**
     * Deletes all tour schedule entries before date.
     * Only does so as long as there start/stop workday constraints are kept.
     */
    void deleteTourScheduleEntriesOlderThan(Date date);

    /**
     * Deletes all default schedule entries before date.
     * Only does so as long as there start/stop workday constraints are kept.
     */
    void deleteDefaultScheduleEntriesOlderThan(Date date);

    /**
     * Work time and the night surcharge part of it, in seconds.
     */
    class WorkTime {
        private final int workTime;
        private final int nightSurchargeTime;

        public WorkTime(int workTime, int nightSurchargeTime) {
            this.workTime = workTime;
            this.nightSurchargeTime = nightSurchargeTime;
        }

        public int getWorkTime() {
            return workTime;
        }

        public int getNightSurchargeTime() {
            return nightSurchargeTime;
        }
    }

    /**
     * Represents a calendar day. The month is zero based, as in {@link Calendar}.
     */
    class Day implements Comparable<Day> {
        /**
         * Fields are stored exactly as passed in. Equality, hashing and ordering all use these
         * three values and nothing else.
         */
        private int day;
        private int month;
        private int year;

        /**
         * No validation or normalization is done. The month must be zero-based (0 is January) to
         * match days built from a Date, or comparisons with them will be off by a month.
         */
        public Day(int year, int month, int dayOfMonth) {
            this.day = dayOfMonth;
            this.month = month;
            this.year = year;
        }

        /** Transforms a date into a day, which is valid for all times within that day. */
        public Day(Date date) {
            // Calendar.getInstance() uses the device's default time zone. The same instant can
            // therefore give a different Day in another zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH);
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        /** Transforms a milliseconds timestamp into a day, which is valid for all times within that day. */
        public Day(long timeStamp) {
            // The timestamp is in milliseconds since the epoch, as Date expects.
            this(new Date(timeStamp));
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }

        @Override
        public boolean equals(Object obj) {
            // instanceof is false for null, so equals(null) returns false rather than throwing.
            if (!(obj instanceof Day)) return false;
            Day other = (Day) obj;
            return (this.year == other.year
                    && this.month == other.month
                    && this.day == other.day
            );
        }

        @Override
        public int hashCode() {
            // The hash uses the same three fields as equals, so days that are equal always have
            // equal hashes. This keeps Day usable as a key in hashed collections.
            return new HashCodeBuilder().
                    append(year).
                    append(month).
                    append(day).
                    toHashCode();
        }

        @Override
        public int compareTo(Day other) {
            // Compares year, then month, then day. This matches equals, so compareTo returns 0
            // exactly when equals is true. Out-of-range values are compared as stored.
            int cmp = Integer.compare(getYear(), other.getYear());
            if (cmp != 0) return cmp;
            cmp = Integer.compare(getMonth(), other.getMonth());
            if (cmp != 0) return cmp;
            cmp = Integer.compare(getDay(), other.getDay());
            return cmp;
        }
    }
}
