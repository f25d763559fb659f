/*
 * A Robolectric test checks that the working time screen's week and month hours come from the
 * server's statistics rather than from local entries. It reads a baseline from the screen, stores
 * a run for today, checks the screen is unchanged, then pushes the times and fetches statistics
 * again. The helpers open the screen from its tile each time and turn its "h:mm" texts into
 * minutes.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.startpath;

import static org.junit.Assert.assertArrayEquals;

import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.WorkingTimeActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DefaultScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TimeStatisticSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TimeSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The week's and month's hours come from the server's statistics of the pushed times. */
@RunWith(RobolectricTestRunner.class)
public class WorkingTimeTest {

    /**
     * Marked both Before and After, so every test starts and ends with a fresh process.
     */
    @Before
    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void showsWeekAndMonthHoursOfTheServerStatistics() throws Exception {
        DashBoardActivity dashboard = StartPath.dashboard();
        new TimeStatisticSyncJob().execute(dashboard);
        // A baseline read from the screen, so earlier times the stub server already counts do not
        // matter.
        int[] before = weekAndMonthMinutes(dashboard);

        // a run today as the registration screen records it: 50 min work, 30 min break, 70 min work
        TimeDao dao = TimeDaoImpl.newInstance(dashboard, false);
        try {
            // The run from 0:10 to 2:40 with a break from 1:00 to 1:30 gives 50 + 70 = 120 minutes
            // of work; the break is not counted.
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.START, today(0, 10).getTime(), false));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.PAUSE_START, today(1, 0).getTime(), false));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.PAUSE_STOP, today(1, 30).getTime(), false));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.STOP, today(2, 40).getTime(), false));
        } finally {
            dao.release();
        }
        // only the server's statistics count, so nothing changes before the sync
        assertArrayEquals(before, weekAndMonthMinutes(dashboard));

        // The push must come before the fetch, or the statistics would not yet include the run.
        new TimeSyncJob().execute(dashboard);
        new TimeStatisticSyncJob().execute(dashboard);

        // Today lies in both the current week and month, so both grow by the same 120 minutes.
        assertArrayEquals(new int[]{before[0] + 120, before[1] + 120}, weekAndMonthMinutes(dashboard));
    }

    /** Opens the screen from the dashboard tile and reads its "h:mm" values as minutes. */
    private static int[] weekAndMonthMinutes(DashBoardActivity dashboard) {
        // The first tile of the first row opens the working time screen.
        dashboard.getDoubleEntryViews().get(0).findViewById(R.id.entry1).performClick();
        WorkingTimeActivity screen = TestSupport.follow(dashboard, WorkingTimeActivity.class);
        return new int[]{minutes(screen, R.id.hoursInThisWeekHours), minutes(screen, R.id.hoursInThisMonthHours)};
    }

    /**
     * Splits at the colon, so "2:05" gives 2 * 60 + 5 = 125; the text must hold exactly hours and
     * minutes.
     */
    private static int minutes(WorkingTimeActivity screen, int id) {
        String[] hoursMinutes = ((TextView) screen.findViewById(id)).getText().toString().split(":");
        return Integer.parseInt(hoursMinutes[0]) * 60 + Integer.parseInt(hoursMinutes[1]);
    }

    /**
     * Today's date at the given time, with seconds and milliseconds cleared so the durations
     * between entries are whole minutes.
     */
    private static Calendar today(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
