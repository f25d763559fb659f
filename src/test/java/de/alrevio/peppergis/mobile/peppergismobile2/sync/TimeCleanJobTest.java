/*
 * Checks the daily cleaning of schedule entries against a cut-off at 00:00 on the 1st of the
 * previous month. The test saves normal and tour entries on both sides of that cut-off, runs the
 * cleaning job once, then reads the entries back. Each remaining entry is turned into its
 * whole-minute offset from the cut-off and compared as a set, so order does not matter. The
 * expected sets show which runs were deleted and which survived whole.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DefaultScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.clean.TimeCleanJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;
import java.util.stream.Collectors;

import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.PAUSE_START;
import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.PAUSE_STOP;
import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.START;
import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.STOP;

@RunWith(RobolectricTestRunner.class)
public class TimeCleanJobTest {

    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    /**
     * The daily clean deletes transmitted entries older than the 1st of the previous month; a run
     * that started before that cut-off and ends after it stays whole (with or without a break), and
     * what is not yet transmitted stays.
     */
    @Test
    public void deletesTransmittedEntriesBeforeCutOffButKeepsRunOverIt() {
        Context context = RuntimeEnvironment.getApplication();
        // These steps derive the cut-off from local time. On 15 March 10:30, for example, adding
        // −1 month gives 15 February, and the remaining steps give 1 February 00:00:00.000.
        Calendar first = Calendar.getInstance();
        first.add(Calendar.MONTH, -1);
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        long cut = first.getTimeInMillis();

        TimeDao dao = TimeDaoImpl.newInstance(context, false);
        try {
            // The tour is saved first because the tour's schedule entries below refer to it.
            TourDo tour = new TourDo("Tour Ost", new Date(cut - 40 * DAY), null, null, null, null, null, false, 1000L, 1);
            dao.saveOrUpdate(tour);
            // an old run, transmitted: goes
            dao.saveOrUpdate(new DefaultScheduleEntryDo(START, new Date(cut - 40 * DAY), true));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(STOP, new Date(cut - 40 * DAY + 240 * MINUTE), true));
            // an old run not yet transmitted: stays
            dao.saveOrUpdate(new DefaultScheduleEntryDo(START, new Date(cut - 30 * DAY), false));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(STOP, new Date(cut - 30 * DAY + 240 * MINUTE), false));
            // a run with a break over the cut-off: stays whole
            dao.saveOrUpdate(new DefaultScheduleEntryDo(START, new Date(cut - 180 * MINUTE), true));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(PAUSE_START, new Date(cut - 120 * MINUTE), true));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(PAUSE_STOP, new Date(cut - 60 * MINUTE), true));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(STOP, new Date(cut + 60 * MINUTE), true));
            // a tour's old run goes, its run over the cut-off (started right before it) stays
            dao.saveOrUpdate(new TourScheduleEntryDo(START, new Date(cut - 40 * DAY), true, tour));
            dao.saveOrUpdate(new TourScheduleEntryDo(STOP, new Date(cut - 40 * DAY + 60 * MINUTE), true, tour));
            // The tour run starts 60 minutes before the cut-off and ends 60 minutes after it. It
            // must survive while the same tour's run of 40 days earlier goes.
            dao.saveOrUpdate(new TourScheduleEntryDo(START, new Date(cut - 60 * MINUTE), true, tour));
            dao.saveOrUpdate(new TourScheduleEntryDo(STOP, new Date(cut + 60 * MINUTE), true, tour));
        } finally {
            dao.release();
        }

        new TimeCleanJob().execute(context);

        dao = TimeDaoImpl.newInstance(context, true);
        try {
            // Expected: the untransmitted run at −43,200 and −42,960 minutes (30 days, plus 240
            // minutes), and the whole run over the cut-off. The transmitted run at −57,600 is
            // gone.
            assertEquals(offsets(-30 * 24 * 60, -30 * 24 * 60 + 240, -180, -120, -60, 60),
                    minutes(cut, dao.fetchAll(DefaultScheduleEntryDo.class)));
            assertEquals(offsets(-60, 60), minutes(cut, dao.fetchAll(TourScheduleEntryDo.class)));
        } finally {
            dao.release();
        }
    }

    /**
     * Collects the expected offsets into a sorted set, matching what minutes returns.
     */
    private static TreeSet<Long> offsets(long... offsets) {
        return Arrays.stream(offsets).boxed().collect(Collectors.toCollection(TreeSet::new));
    }

    /** Each entry's time as minutes from the cut-off. */
    private static TreeSet<Long> minutes(long cut, Collection<? extends AbstractScheduleEntryDo> entries) {
        // Integer division truncates. Every entry here lies a whole number of minutes from the
        // cut-off, so each offset is exact; for example, cut − 180 × 60,000 ms gives −180.
        return entries.stream().map(e -> (e.getTime().getTime() - cut) / MINUTE).collect(Collectors.toCollection(TreeSet::new));
    }
}
