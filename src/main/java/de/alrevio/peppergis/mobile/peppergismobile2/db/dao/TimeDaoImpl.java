/*
 * Reads and prunes time-tracking records (tour, area and default schedule entries, area schedules,
 * tours and monthly statistics) through the query helpers inherited from AbstractDao. Work-time
 * totals combine two sources: stored per-day statistics for past days and, for the current day,
 * the raw schedule entries gathered by getWorkTimeFromToday. Night surcharge is computed
 * separately. All three entry types are merged, and work is measured inside a daily time window
 * that is clipped to the requested range. Pruning fetches transmitted entries older than a
 * cut-off, newest first, and deleteSchedules trims that list so a run still open at the cut-off
 * keeps its entries. Day-range queries over area schedules share getAreaDayClauses, so counting
 * and fetching agree.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DefaultScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticDayDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticMonthDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ComparatorUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.WorkTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Default implementation for {@link TimeDao}
 */
public class TimeDaoImpl extends AbstractDao implements TimeDao {
    public TimeDaoImpl(Context context, boolean readonly) {
        super(context, readonly);
    }

    public static TimeDao newInstance(Context context, boolean readonly) {
        return newInstance(context, readonly, TimeDaoImpl.class);
    }

    @Override
    public WorkTimeUtil.WorkTime getCurrentSecondsWorkedAndPauseInRange(Day start) {
        // A null end with statistics-only off makes the statistics stop before today. Today is
        // then added from the raw schedule entries.
        return getSecondsWorkedAndPauseInRange(start, null, false);
    }

    @Override
    public StatisticMonthDo getStatisticMonth(int year, int month) {
        // The two clauses pick the month by year and month number. If several rows match, only the
        // first is used; an empty result gives null.
        List<StatisticMonthDo> months = query(StatisticMonthDo.class, new String[] {"year = " + year, "month = " + month});
        return months.isEmpty() ? null : months.get(0);
    }

    @Override
    public DefaultScheduleEntryDo getLastDefaultScheduleEntry() {
        // There is no filter, newest time comes first and the limit is one, so the single row is
        // the latest default entry of any type.
        return uniqueResult(DefaultScheduleEntryDo.class, null, new String[] {"time DESC"}, 1);
    }

    @Override
    public AreaScheduleEntryDo getLastAreaScheduleEntry() {
        // Entries without an area schedule are filtered out before ordering, so a newer unlinked
        // entry cannot hide the latest linked one.
        return uniqueResult(AreaScheduleEntryDo.class, new String[] {"area_schedule IS NOT NULL"}, new String[] {"time DESC"}, 1);
    }

    @Override
    public AreaScheduleEntryDo getLastAreaScheduleEntry(Long areaScheduleId) {
        return uniqueResult(AreaScheduleEntryDo.class, new String[] {"area_schedule = " + areaScheduleId}, new String[]{"time DESC"}, 1);
    }

    @Override
    public List<DefaultScheduleEntryDo> fetchAllUntransmittedDefaultScheduleEntries() {
        return query(DefaultScheduleEntryDo.class, new String[] {"transmitted = 0"}, new String[] {"time"});
    }

    @Override
    public Collection<HistoryAreaTourDo> fetchAllUntransmittedAreaSchedules() {
        // Grouping untransmitted area entries by area_schedule yields one row per area schedule.
        // Each row is an object array whose first element is read as the Long id.
        final List<?> res = queryWithGroup(AreaScheduleEntryDo.class, new String[] {isFalse("transmitted")}, new String[] {"area_schedule"});
        final List<Long> areaSchedules = new ArrayList<>(res.size());
        // The raw Consumer cast lets the lambda accept the rows of the List<?> result. The
        // collected ids are then loaded as HistoryAreaTourDo objects in a single call.
        res.forEach((Consumer) objects -> areaSchedules.add((Long) ((Object[]) objects)[0]));
        return get(HistoryAreaTourDo.class, areaSchedules);
    }

    @Override
    public Collection<HistoryAreaTourDo> fetchAllAreaSchedules() {
        return query(HistoryAreaTourDo.class);
    }

    @Override
    public List<HistoryAreaTourDo> fetchAreaScheduleForDay(Date date) {
        final List<HistoryAreaTourDo> historyAreaTourDoList = query(HistoryAreaTourDo.class, getAreaDayClauses(date, date));
        // All area schedules of the day share the date, so they are sorted by layer, shortcut and delivery round
        historyAreaTourDoList.sort(new Comparator<HistoryAreaTourDo>() {
            @Override
            public int compare(HistoryAreaTourDo o1, HistoryAreaTourDo o2) {
                int cmp = ComparatorUtil.compareNullSafe(o1.getLayerName(), o2.getLayerName());
                if (cmp != 0) return cmp;
                cmp = ComparatorUtil.compareNullSafe(o1.getShortcut(), o2.getShortcut());
                if (cmp != 0) return cmp;
                return ComparatorUtil.compareNullSafe(o1.getDeliveryRound(), o2.getDeliveryRound());
            }
        });
        return historyAreaTourDoList;
    }

    @Override
    public List<HistoryAreaTourDo> fetchAreaScheduleFromTill(Date from, Date till) {
        final List<HistoryAreaTourDo> historyAreaTourDoList = query(HistoryAreaTourDo.class, getAreaDayClauses(from, till));
        // Sorted by day, then by layer, shortcut and delivery round
        historyAreaTourDoList.sort(new Comparator<HistoryAreaTourDo>() {
            @Override
            public int compare(HistoryAreaTourDo o1, HistoryAreaTourDo o2) {
                int cmp = ComparatorUtil.compareNullSafe(TimeUtil.getDayTripel(o1.getDate()), TimeUtil.getDayTripel(o2.getDate()));
                if (cmp != 0) return cmp;
                cmp = ComparatorUtil.compareNullSafe(o1.getLayerName(), o2.getLayerName());
                if (cmp != 0) return cmp;
                cmp = ComparatorUtil.compareNullSafe(o1.getShortcut(), o2.getShortcut());
                if (cmp != 0) return cmp;
                return ComparatorUtil.compareNullSafe(o1.getDeliveryRound(), o2.getDeliveryRound());
            }
        });
        return historyAreaTourDoList;
    }

    @Override
    public int countAreaScheduleForDay(Date date) {
        // This uses the same day clauses as fetchAreaScheduleForDay, so for the same date the
        // count equals the size of that list.
        return count(HistoryAreaTourDo.class, getAreaDayClauses(date, date));
    }

    @Override
    public TourScheduleEntryDo getLastTourScheduleEntry() {
        return uniqueResult(TourScheduleEntryDo.class, new String[] {"tour IS NOT NULL"}, new String[] {"time DESC"}, 1);
    }

    @Override
    public TourScheduleEntryDo getLastTourScheduleEntry(Long tourId) {
        return uniqueResult(TourScheduleEntryDo.class, new String[] {"tour = " + tourId}, new String[]{"time DESC"}, 1);
    }

    @Override
    public Collection<TourDo> fetchAllTimeUntransmittedTours() {
        // Same grouping as for area schedules, here by tour, so each tour with at least one
        // untransmitted entry appears once.
        final List<?> res = queryWithGroup(TourScheduleEntryDo.class, new String[] {isFalse("transmitted")}, new String[] {"tour"});
        final List<Long> tours = new ArrayList<>(res.size());
        res.forEach((Consumer) objects -> tours.add((Long) ((Object[]) objects)[0]));
        return get(TourDo.class, tours);
    }

    @Override
    public void deleteAreaScheduleEntriesOlderThan(Date date) {
        // date.getTime() is milliseconds since the epoch and is compared against the time column.
        // The date must not be null.
        deleteSchedules(fetchScheduleEntriesOlderThanDesc(AreaScheduleEntryDo.class, date.getTime()));
    }

    @Override
    public void deleteTourScheduleEntriesOlderThan(Date date) {
        deleteSchedules(fetchScheduleEntriesOlderThanDesc(TourScheduleEntryDo.class, date.getTime()));
    }

    @Override
    public void deleteDefaultScheduleEntriesOlderThan(Date date) {
        deleteSchedules(fetchScheduleEntriesOlderThanDesc(DefaultScheduleEntryDo.class, date.getTime()));
    }

    private <T extends AbstractScheduleEntryDo> List<T> fetchScheduleEntriesOlderThanDesc(Class<T> clazz, long unixEpochTime) {
        // Only transmitted entries strictly older than the cut-off are candidates, and they come
        // newest first. deleteSchedules depends on that descending order to find the newest entry
        // and walk back to its START.
        return query(clazz, new String[] {"time < " + unixEpochTime, isTrue("transmitted")},
                new String[] {"time DESC"});
    }

    private void deleteSchedules(List<?extends AbstractScheduleEntryDo> schedules) {
        // The early return is required, because it.next() below would throw NoSuchElementException
        // on an empty list.
        if (schedules.isEmpty()) {
            return;
        }
        final Iterator<? extends AbstractScheduleEntryDo> it = schedules.iterator();
        final ScheduleEntryType newest = it.next().getType();
        if (newest != ScheduleEntryType.STOP) {
            // Newest entry is no stop: only delete as many entries as follow the preceding start
            int index = schedules.size() - 1;
            // If the newest entry is itself a START, the loop does not run. index stays at size
            // minus one, and every entry except that START is deleted.
            while (newest != ScheduleEntryType.START && it.hasNext()) {
                final ScheduleEntryType type = it.next().getType();
                index--;
                if (type == ScheduleEntryType.START) break;
            }
            // index is the number of entries older than that START, the tail of the list. Example:
            // five entries with START third gives index 2, so the last two are deleted and the
            // open run is kept. With no START at all, index reaches 0 and nothing is deleted.
            schedules = schedules.subList(schedules.size() - index, schedules.size());
        }
        // When the newest entry is a STOP, the list reaches this point untrimmed and every entry
        // in it is deleted.
        delete(schedules);
    }

    /** Clauses of query where the {@code date} field is between inclusive start day and inclusive end day. */
    private String[] getAreaDayClauses(Date startDate, Date endDate) {
        // One day is added to the end before normalizing, which gives an exclusive bound at the
        // following day and makes the end day inclusive. With equal start and end dates, the two
        // clauses cover exactly that one day.
        long startClause = TimeUtil.normalize(startDate).getTime();
        long endClause = TimeUtil.normalize(TimeUtil.add(endDate, Calendar.DAY_OF_YEAR, 1)).getTime();
        return new String[] {"date >= " + startClause, "date < " + endClause};
    }

    /**
     * Returns the first moment at or after end whose minute of day equals endSurchargeMinuteOfDay.
     * Example: for a window starting at 22:00 (minute 1320) and an end minute of 360, 360 < 1320
     * moves the result to 06:00 on the next day.
     */
    private Date calculateEndForNightSurchage(Date end, Integer endSurchargeMinuteOfDay) {
        if (endSurchargeMinuteOfDay == null) {
            return end;
        }
        Calendar endSurcalendar = Calendar.getInstance();
        endSurcalendar.setTime(end);
        final int endMinuteOfDay = endSurcalendar.get(Calendar.HOUR_OF_DAY) * 60 + endSurcalendar.get(Calendar.MINUTE);
        final int endSurchargeHour = endSurchargeMinuteOfDay / 60;
        final int endSurchargeMinute = endSurchargeMinuteOfDay % 60;
        // An end minute equal to the start's minute stays on the same day, giving an empty window.
        // A null end minute returns end unchanged, which is also an empty window.
        if (endSurchargeMinuteOfDay < endMinuteOfDay) {
            endSurcalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        endSurcalendar.set(Calendar.HOUR_OF_DAY, endSurchargeHour);
        endSurcalendar.set(Calendar.MINUTE, endSurchargeMinute);
        endSurcalendar.set(Calendar.SECOND, 0);
        endSurcalendar.set(Calendar.MILLISECOND, 0);
        return endSurcalendar.getTime();
    }

    @Override
    public WorkTime getWorkedTimeInNightSurcharge(Day start, Day end, Integer nightSurchargeStart, Integer nightSurchargeEnd,
                                                  Integer nightSurchargeMinDuration, boolean endExclusive) {
        // Both bounds are local midnights. With endExclusive false the end bound is end's day plus
        // one, and the lenient GregorianCalendar rolls a day 32 into the next month. start and end
        // are dereferenced here, so neither may be null.
        final Date rangeStart = new GregorianCalendar(start.getYear(), start.getMonth(), start.getDay()).getTime();
        final Date rangeEnd = new GregorianCalendar(end.getYear(), end.getMonth(), end.getDay() + (endExclusive ? 0 : 1)).getTime();
        // All entries are taken in time order; the cut keeps only the time inside a range.
        final List<AbstractScheduleEntryDo> schedules = new ArrayList<>(fetchAll(TourScheduleEntryDo.class));
        schedules.addAll(fetchAll(AreaScheduleEntryDo.class));
        schedules.addAll(fetchAll(DefaultScheduleEntryDo.class));
        final int workTime = WorkTimeUtil.getWorkTime(schedules, rangeStart, rangeEnd).getWorkTime();
        int nightSurchargeTime = 0;
        // The window of the day before the range may reach into its first day.
        for (Date day = TimeUtil.add(rangeStart, Calendar.DAY_OF_YEAR, -1); nightSurchargeStart != null && day.before(rangeEnd);
             day = TimeUtil.add(day, Calendar.DAY_OF_YEAR, 1)) {
            // The null check in the loop condition runs before this line unboxes
            // nightSurchargeStart, so a null start skips the loop and leaves the surcharge at 0.
            // Example: a one-day range D with a window from 1320 to 360 visits two days. D-1 gives
            // 22:00 to 06:00 on D, clipped to 00:00–06:00; D gives 22:00 to 06:00 next day,
            // clipped to 22:00–24:00.
            final Date windowStart = TimeUtil.add(day, Calendar.MINUTE, nightSurchargeStart);
            final Date windowEnd = calculateEndForNightSurchage(windowStart, nightSurchargeEnd);
            final int windowTime = WorkTimeUtil.getWorkTime(schedules, windowStart, windowEnd).getWorkTime();
            // The minimum is checked against work in the whole unclipped window, with minutes
            // times 60 to compare in seconds. So a window can qualify through work outside the
            // range and still add only its in-range part. A null minimum accepts every window.
            if (nightSurchargeMinDuration == null || windowTime >= nightSurchargeMinDuration * 60) {
                nightSurchargeTime += WorkTimeUtil.getWorkTime(schedules, windowStart.before(rangeStart) ? rangeStart : windowStart,
                        windowEnd.after(rangeEnd) ? rangeEnd : windowEnd).getWorkTime();
            }
        }
        return new WorkTime(workTime, nightSurchargeTime);
    }

    @Override
    public WorkTimeUtil.WorkTime getSecondsWorkedAndPauseInRange(Day start, Day endExclusive, boolean considerStatisticsOnly) {

        // A null end means "through today". With statistics only, the end is tomorrow, so today's
        // statistics row is summed. Otherwise the end is today, so statistics stop at yesterday
        // and today comes from the schedule entries below.
        if (endExclusive == null) {
            endExclusive = new Day(TimeUtil.add(new Date(), Calendar.DAY_OF_YEAR, considerStatisticsOnly ? 1 : 0));
        }

        int breakSeconds = 0, workSeconds = 0, workSurchageSeconds = 0;

        for(StatisticMonthDo smd : fetchAll(StatisticMonthDo.class)){
            for(StatisticDayDo sdd : smd.getDays(this)){
                Day statDay = new Day(smd.getYear(), smd.getMonth(), sdd.getDay());

                // Each statistic day is rebuilt from its month's year and month plus its own day
                // number. It is kept when start <= day < endExclusive under Day's field-by-field
                // comparison.
                if(statDay.compareTo(start)>=0 && statDay.compareTo(endExclusive) <0){
                    workSeconds += sdd.getWorkTime();
                    breakSeconds += sdd.getBreakTime();
                    workSurchageSeconds += sdd.getMerit();
                }
            }
        }

        final WorkTimeUtil.WorkTime workTime = new WorkTimeUtil.WorkTime(workSeconds, breakSeconds, workSurchageSeconds);

        // Today's schedule entries are added when the range ends today and not only statistics are asked for
        if(!considerStatisticsOnly &&  TimeUtil.isSameDay(new GregorianCalendar(), new GregorianCalendar(endExclusive.getYear(), endExclusive.getMonth(), endExclusive.getDay()))){
            // An explicit end equal to today also reaches this step. Today's statistics row lies
            // outside that exclusive end, so today is counted only from these entries.
            workTime.add(getWorkTimeFromToday());
        }
        return workTime;
    }

    /**
     * Tour and area entries are chosen by the date of their tour or area schedule, not by each
     * entry's own time, with one query per matching tour or schedule. The combined list goes to
     * getWorkTime without range bounds.
     */
    private WorkTimeUtil.WorkTime getWorkTimeFromToday(){
        final List<AbstractScheduleEntryDo> schedules = new LinkedList<>();

        final Date now = new Date();

        for(TourDo tour : fetchAll(TourDo.class))
            if(TimeUtil.isSameDay(now, tour.getDate()))
                schedules.addAll(query(TourScheduleEntryDo.class, new String[] {"tour = " + tour.getId()}));
        for(HistoryAreaTourDo areaTour : fetchAll(HistoryAreaTourDo.class))
            if(TimeUtil.isSameDay(now, areaTour.getDate()))
                schedules.addAll(query(AreaScheduleEntryDo.class, new String[] {"area_schedule = " + areaTour.getId()}));
        // Default entries are filtered to today by their time in memory, too.
        for(DefaultScheduleEntryDo entry : fetchAll(DefaultScheduleEntryDo.class))
            if(TimeUtil.isSameDay(now, entry.getTime()))
                schedules.add(entry);
        return WorkTimeUtil.getWorkTime(schedules);
    }
}
