/*
 * Robolectric tests cover the statistic screen: its calendar marks, the month's merit, and the
 * chosen day's pie chart and times. The first test pushes a worked day through the time sync and
 * reads the server's figures back; the others store statistics directly with the store helper and
 * build the screen without the dashboard. The private helpers find a day's cell inside the
 * calendar library's views and read its private fields through reflection, so they depend on that
 * library's internal class and field names. Lookups always go into the month the calendar
 * currently shows.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.StatisticActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DefaultScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticDayDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticMonthDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TimeStatisticSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TimeSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.CalendarView;
import de.alrevio.peppergis.mobile.proto.Mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import stubs.server.StubServer;

/**
 * Each test builds its own screen and data; none resets the process itself.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticTest {

    /**
     * A worked day, pushed by the time sync, comes back in the server's statistics; the
     * statistic tile's calendar marks the day, shows the month's merit and, for the chosen day, the
     * pie of work and break with the day's merit and times.
     */
    @Test
    public void statisticTileShowsServerFiguresOfWorkedDay() throws Exception {
        // The stub server starts first so its backend can be read for the expected figures.
        StubServer server = TestSupport.server();
        Activity gate = TestSupport.loginAndAccept();
        // Built from the gate's intent, the way the dashboard opens after acceptance.
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class, shadowOf(gate).getNextStartedActivity()).setup().get();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, -1);
        // Day 10 of the previous month is a complete past day that the previous calendar page
        // shows.
        day.set(Calendar.DAY_OF_MONTH, 10);
        TimeDao dao = TimeDaoImpl.newInstance(dashboard, false);
        try {
            // Work 8:00 to 10:00 and 10:30 to 12:30 gives 240 minutes, the break 30, the whole
            // 270; 240 / 270 is about 88.9 %, shown as "89 %".
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.START, at(day, 8, 0), false));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.PAUSE_START, at(day, 10, 0), false));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.PAUSE_STOP, at(day, 10, 30), false));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.STOP, at(day, 12, 30), false));
        } finally {
            dao.release();
        }
        // The push comes before the fetch, so the returned statistics include this day.
        new TimeSyncJob().execute(dashboard);
        new TimeStatisticSyncJob().execute(dashboard);

        // The first tile of row 2 is the statistic tile.
        dashboard.getDoubleEntryViews().get(2).findViewById(R.id.entry1).performClick();
        StatisticActivity statistic = Robolectric.buildActivity(StatisticActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        CalendarView calendar = statistic.findViewById(R.id.mainCalendar);
        // The calendar opens on the current month; one step back shows the worked day's month.
        calendar.goToPrevious();

        // Months are matched on Calendar.MONTH as is, so the server's month numbers must use the
        // same base, or get() throws NoSuchElementException.
        Mobile.StatisticMonth month = server.backend().statistics().getMonthsList().stream()
                .filter(m -> m.getYear() == day.get(Calendar.YEAR) && m.getMonth() == day.get(Calendar.MONTH)).findFirst().get();
        Mobile.StatisticDay serverDay = month.getDaysList().stream().filter(d -> d.getDay() == 10).findFirst().get();
        // The month's merit is shown formatted the same way as in the server's statistics.
        assertEquals(FormUtil.formatMoney(month.getMerit(), false), text(statistic, R.id.monthMerit));
        assertTrue(marked(calendar, 10));
        // Day 11 has no work and stays unmarked.
        assertFalse(marked(calendar, 11));

        dayView(calendar, 10).performClick();
        assertEquals("4:00", text(statistic, R.id.dayWorkingTime));
        assertEquals("0:30", text(statistic, R.id.dayBreakTime));
        assertEquals("4:30", text(statistic, R.id.dayWholeTime));
        PieChart chart = statistic.findViewById(R.id.dayChart);
        assertTrue(chart.getCenterText().toString().startsWith(FormUtil.formatMoney(serverDay.getMerit(), false)));
        assertEquals("89 %", chart.getData().getDataSet().getEntryForIndex(0).getLabel());
    }

    /**
     * Without a chosen day the shown month's merit is shown (0 without statistics); a chosen
     * day shows its share of work and break (all work when it has no time), and choosing it again
     * goes back to the month.
     */
    @Test
    public void monthAndDayFiguresFollowStoredStatistics() {
        // The current month gets a merit of 12345 and day 1 gets 360 minutes of work, 120 of break
        // and a merit of 9000.
        Calendar now = Calendar.getInstance();
        store(now, 12345, new int[][] {{1, 360, 120, 9000}});
        StatisticActivity statistic = Robolectric.buildActivity(StatisticActivity.class).setup().get();
        CalendarView calendar = statistic.findViewById(R.id.mainCalendar);
        // A merit of 12345 is shown as "123,45", two decimals with a comma.
        assertEquals("123,45", text(statistic, R.id.monthMerit));

        dayView(calendar, 1).performClick();
        PieDataSet slices = ((PieChart) statistic.findViewById(R.id.dayChart)).getData().getDataSet();
        // 360 / 480 is 75 % work and 120 / 480 is 25 % break; the centre text starts with the
        // day's merit, 9000 shown as "90,00".
        assertEquals(75f, slices.getEntryForIndex(0).getValue(), 0.01f);
        assertEquals(25f, slices.getEntryForIndex(1).getValue(), 0.01f);
        assertEquals("75 %", slices.getEntryForIndex(0).getLabel());
        assertEquals("25 %", slices.getEntryForIndex(1).getLabel());
        assertTrue(((PieChart) statistic.findViewById(R.id.dayChart)).getCenterText().toString().startsWith("90,00"));
        assertEquals("6:00", text(statistic, R.id.dayWorkingTime));
        assertEquals("2:00", text(statistic, R.id.dayBreakTime));
        assertEquals("8:00", text(statistic, R.id.dayWholeTime));

        // Tapping the chosen day again deselects it: the chart is removed and the month's merit
        // shows again.
        dayView(calendar, 1).performClick();
        assertNull(statistic.findViewById(R.id.dayChart));
        assertEquals("123,45", text(statistic, R.id.monthMerit));

        // Day 3 has no stored statistics: the work slice takes 100 with the break at "0 %", and
        // the whole time is "0:00".
        dayView(calendar, 3).performClick();
        slices = ((PieChart) statistic.findViewById(R.id.dayChart)).getData().getDataSet();
        assertEquals(100f, slices.getEntryForIndex(0).getValue(), 0.01f);
        assertEquals("0 %", slices.getEntryForIndex(1).getLabel());
        assertEquals("0:00", text(statistic, R.id.dayWholeTime));

        // The previous month has no stored month, so its merit shows as "0,00".
        calendar.goToPrevious();
        assertEquals("0,00", text(statistic, R.id.monthMerit));
    }

    /** Only days of the shown month with work time are marked; a day with only a break is not. */
    @Test
    public void marksDaysWithWorkOfShownMonth() {
        Calendar now = Calendar.getInstance();
        // Day 2 has only a break and must stay unmarked; the previous month's day 5 must not show
        // as marked in the current month.
        store(now, 1000, new int[][] {{1, 60, 0, 1000}, {2, 0, 30, 0}});
        now.add(Calendar.MONTH, -1);
        store(now, 1000, new int[][] {{5, 60, 0, 1000}});
        StatisticActivity statistic = Robolectric.buildActivity(StatisticActivity.class).setup().get();
        CalendarView calendar = statistic.findViewById(R.id.mainCalendar);

        assertTrue(marked(calendar, 1));
        assertFalse(marked(calendar, 2));
        assertFalse(marked(calendar, 5));
        calendar.goToPrevious();
        assertTrue(marked(calendar, 5));
        assertFalse(marked(calendar, 1));
    }

    /** Stores a month's statistics as the statistic sync does: {day, work, break, merit} per day. */
    private static void store(Calendar month, int merit, int[][] days) {
        Context context = RuntimeEnvironment.getApplication();
        TimeDao dao = TimeDaoImpl.newInstance(context, false);
        try {
            // The month is saved first, and each day is built with that saved month.
            StatisticMonthDo monthDo = new StatisticMonthDo(month.get(Calendar.YEAR), month.get(Calendar.MONTH), merit);
            dao.saveOrUpdate(monthDo);
            for (int[] day : days) {
                dao.saveOrUpdate(new StatisticDayDo(day[0], day[1], day[2], day[3], monthDo));
            }
        } finally {
            dao.release();
        }
    }

    private static java.util.Date at(Calendar day, int hour, int minute) {
        // Works on a clone, so the caller's day keeps its own time.
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTime();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The calendar's view of that day in the month it shows; a tap on it chooses the day. */
    private static View dayView(CalendarView calendar, int dayOfMonth) {
        // Uses the month the calendar currently shows, so after goToPrevious lookups go to that
        // month.
        CalendarDay shown = calendar.getCurrentDate();
        View view = find(calendar, CalendarDay.from(shown.getYear(), shown.getMonth(), dayOfMonth));
        // Fails with the day number rather than a NullPointerException on the click.
        if (view == null) {
            throw new AssertionError("no day view for " + dayOfMonth);
        }
        return view;
    }

    /**
     * A depth-first search for the library's day cell with the given date; a cell counts only when
     * its private flag marks it as inside its month, so a spill-over cell from another month's
     * grid is skipped.
     */
    private static View find(View view, CalendarDay date) {
        if (view.getClass().getSimpleName().equals("DayView")) {
            boolean inMonth = ReflectionHelpers.getField(view, "isInMonth");
            return inMonth && date.equals(ReflectionHelpers.callInstanceMethod(view, "getDate")) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), date);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A marked day has the worked-day background the screen's decorator sets. */
    private static boolean marked(CalendarView calendar, int dayOfMonth) {
        // A marked day is one whose private custom background field has been set.
        return ReflectionHelpers.getField(dayView(calendar, dayOfMonth), "customBackground") != null;
    }
}
