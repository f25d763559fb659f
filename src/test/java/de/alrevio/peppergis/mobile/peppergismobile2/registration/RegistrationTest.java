/*
 * End-to-end Robolectric tests for tours on the registration screens: the chooser's list and
 * status colours, the "nothing to register" dialog, starting and stopping working time and sending
 * it with TimeSyncJob, breaks and their state rules, the working period, and one running
 * registration at a time. Each test starts from RegistrationSupport's dashboard(true) or
 * chooser(), taps views with tap(), and reads back the stored TourScheduleEntryDo or
 * AreaScheduleEntryDo types and the StubServer's time blocks. The private helpers change the local
 * database directly between UI steps: they answer a stop, move a tour's date or set the user's
 * working period, so that later screens see those values.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.registration;

import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.chooser;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.dashboard;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.entries;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.fetch;
import static de.alrevio.peppergis.mobile.peppergismobile2.TestSupport.follow;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.imageOf;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.openArea;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.openTour;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.row;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.serverTimes;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.tap;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.tapToursTile;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.texts;
import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.PAUSE_START;
import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.PAUSE_STOP;
import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.START;
import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.RegistrationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.RegistrationChooseActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.TourRegistrationDetailActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopServiceValueDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TimeSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.proto.Mobile.TimeDataBlock;
import de.alrevio.peppergis.mobile.proto.Mobile.TimeDataBlockEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubs.server.StubServer;

/** Jobs 5-7 for tours: choosing, working time and breaks, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** The tours tile lists the tours and area tours around today, each tour in its status colour. */
    @Test
    public void toursTileOpensChooserWithToursAndAreasInStatusColours() throws Exception {
        // The sync runs before the stop answers below, so the answers land on tours the sync has
        // already stored.
        DashBoardActivity dashboard = dashboard(true);
        // An answer that is not transmitted gives Tour West the yellow circle, a transmitted
        // answer gives Tour Mitte green, and untouched tours such as Tour Nord stay red.
        answerFirstStop(dashboard, "Tour West", "abgeholt", false);
        answerFirstStop(dashboard, "Tour Mitte", "zugestellt", true);

        tapToursTile(dashboard);
        RegistrationChooseActivity chooser = follow(dashboard, RegistrationChooseActivity.class);

        // All five synced tours are listed, in alphabetical order.
        assertEquals(Arrays.asList("Tour Mitte", "Tour Nord", "Tour Ost", "Tour Süd", "Tour West"),
                texts(chooser, R.id.mainTours, R.id.tourRowText));
        assertEquals(R.drawable.green_circle, tourColour(chooser, "Tour Mitte"));
        assertEquals(R.drawable.yellow_circle, tourColour(chooser, "Tour West"));
        assertEquals(R.drawable.red_circle, tourColour(chooser, "Tour Nord"));
        // Three area tours are listed, and H-101 is red before any run on it.
        assertEquals(Arrays.asList("H-100", "H-101", "H-102"), texts(chooser, R.id.mainAreaTours, R.id.mainAreaNumber));
        assertEquals(R.drawable.red_circle, imageOf(row(chooser, R.id.mainAreaTours, R.id.mainAreaNumber, "H-101"),
                R.id.mainAreaTourAreaStatusImage));
    }

    /** Without tours or area tours the tours tile shows the "nothing to register" dialog and opens nothing. */
    @Test
    public void toursTileWithoutToursShowsNothingToRegister() throws Exception {
        // With synced false no user data, tours or area tours are pulled, so the chooser has
        // nothing to list.
        DashBoardActivity dashboard = dashboard(false);

        tapToursTile(dashboard);

        // No activity is started; the tile shows a warning dialog instead.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.noRegistrationElementsAvialable), shadowOf(dialog).getMessage().toString());
        assertEquals(dashboard.getString(R.string.warning), shadowOf(dialog).getTitle().toString());
    }

    /** A tour's working time is started and stopped; the finished run is pushed and reaches the server. */
    @Test
    public void tourWorkingTimeIsStartedStoppedAndReachesServer() throws Exception {
        // The server handle is taken first so the blocks it receives can be read after each sync.
        StubServer server = TestSupport.server();
        RegistrationActivity registration = openTour(chooser(), "Tour Nord");
        assertEquals("Tour Nord", ((TextView) registration.findViewById(R.id.mainDateDate)).getText().toString());

        tap(registration, R.id.startstopStart);
        // A single START is stored at once, before any sync.
        assertEquals(Collections.singletonList(START), entries(registration, TourScheduleEntryDo.class));
        new TimeSyncJob().execute(registration);
        TestSupport.idle();
        // The sync holds back a run that has no STOP yet, so no block for Tour Nord's id 1001
        // reaches the server.
        assertNull("an open run is not sent", tourBlock(server, 1001));

        tap(registration, R.id.startstopStop);
        new TimeSyncJob().execute(registration);
        TestSupport.idle();

        // After STOP the same sync sends the finished run as one block; its tour name confirms
        // that id 1001 is Tour Nord.
        TimeDataBlock block = tourBlock(server, 1001);
        assertEquals("Tour Nord", block.getTour().getTourName());
        List<TourScheduleEntryDo> local = fetch(registration, TourScheduleEntryDo.class);
        assertEquals(2, block.getEntriesCount());
        // Both entries keep their millisecond times on the server and are flagged transmitted
        // locally.
        for (int i = 0; i < 2; i++) {
            assertEquals(local.get(i).getTime().getTime(), block.getEntries(i).getTime());
            assertTrue(local.get(i).getTransmitted());
        }
        assertEquals(TimeDataBlockEntry.EntryType.START, block.getEntries(0).getType());
        assertEquals(TimeDataBlockEntry.EntryType.STOP, block.getEntries(1).getType());
    }

    /** START only inside the user's working period; the period's first and last day count whole. */
    @Test
    public void startOutsideWorkingPeriodIsRefused() throws Exception {
        RegistrationActivity registration = openTour(chooser(), "Tour Nord");
        Date now = new Date();
        // Earlier steps may already have shown toasts, so counts are measured from this baseline.
        int toasts = ShadowToast.shownToastCount();

        // The period starts tomorrow at the normalized day start, so today lies outside it: START
        // is refused with the not-in-working-time toast.
        setWorkingPeriod(registration, TimeUtil.add(TimeUtil.normalize(now), Calendar.DAY_OF_YEAR, 1), null);
        tap(registration, R.id.startstopStart);
        assertEquals(registration.getString(R.string.delivererNotInWorkingTime), ShadowToast.getTextOfLatestToast());

        // The period ended exactly one day ago, so START is refused again; that is the second
        // toast and nothing is stored.
        setWorkingPeriod(registration, null, TimeUtil.add(now, Calendar.DAY_OF_YEAR, -1));
        tap(registration, R.id.startstopStart);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(Collections.emptyList(), entries(registration, TourScheduleEntryDo.class));

        // With the end set to today's normalized date, START goes through, no third toast appears,
        // and one START is stored, because the period's last day counts whole.
        setWorkingPeriod(registration, null, TimeUtil.normalize(now));
        tap(registration, R.id.startstopStart);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(Collections.singletonList(START), entries(registration, TourScheduleEntryDo.class));
    }

    /** START only when stopped, a break only while working, resume only on a break, STOP only while working. */
    @Test
    public void workingTimeStateMachine() throws Exception {
        RegistrationActivity registration = openTour(chooser(), "Tour Nord");

        // While stopped, break, resume and STOP each store nothing.
        tap(registration, R.id.startbreakBreak);
        tap(registration, R.id.startbreakStart);
        tap(registration, R.id.startstopStop);
        assertEquals(Collections.emptyList(), entries(registration, TourScheduleEntryDo.class));

        // Trace: START is stored; the second START is ignored while working; resume is ignored
        // with no break open; break stores PAUSE_START; a second break is ignored; STOP during a
        // break is ignored; START is ignored on a break; resume stores PAUSE_STOP; STOP stores
        // STOP. That gives the four types asserted below.
        tap(registration, R.id.startstopStart);
        tap(registration, R.id.startstopStart);
        tap(registration, R.id.startbreakStart);
        tap(registration, R.id.startbreakBreak);
        tap(registration, R.id.startbreakBreak);
        tap(registration, R.id.startstopStop);
        tap(registration, R.id.startstopStart);
        tap(registration, R.id.startbreakStart);
        tap(registration, R.id.startstopStop);

        assertEquals(Arrays.asList(START, PAUSE_START, PAUSE_STOP, STOP), entries(registration, TourScheduleEntryDo.class));
    }

    /**
     * Breaks on tours: a break taken with the detail screen's break button and ended back on the
     * registration screen, and one taken there and ended on the detail screen.
     */
    @Test
    public void breakOnRegistrationAndDetailScreen() throws Exception {
        RegistrationChooseActivity chooser = chooser();
        row(chooser, R.id.mainTours, R.id.tourRowText, "Tour Nord").performClick();
        // A controller is kept, unlike openTour(), so the registration screen can be paused and
        // resumed around the detail screen as it would be on a device.
        ActivityController<RegistrationActivity> controller =
                Robolectric.buildActivity(RegistrationActivity.class, shadowOf(chooser).getNextStartedActivity()).setup();
        RegistrationActivity registration = controller.get();
        tap(registration, R.id.startstopStart);

        tap(registration, R.id.mainDateView);
        // The registration screen is paused while the detail screen is in front and resumed after
        // back is pressed.
        controller.pause();
        TourRegistrationDetailActivity detail = follow(registration, TourRegistrationDetailActivity.class);
        tap(detail, R.id.defaultRegistrationBreak);
        detail.onBackPressed();
        controller.resume();
        // This resume only stores PAUSE_STOP if the break begun on the detail screen is already in
        // effect for the registration screen.
        tap(registration, R.id.startbreakStart);
        tap(registration, R.id.startbreakBreak);

        tap(registration, R.id.mainDateView);
        detail = follow(registration, TourRegistrationDetailActivity.class);
        // A break begun on the registration screen leaves the detail screen's button enabled, and
        // tapping it ends that break.
        assertTrue(detail.findViewById(R.id.defaultRegistrationBreak).isEnabled());
        tap(detail, R.id.defaultRegistrationBreak);

        // No STOP is expected: the tour is still running when the test ends.
        assertEquals(Arrays.asList(START, PAUSE_START, PAUSE_STOP, PAUSE_START, PAUSE_STOP),
                entries(registration, TourScheduleEntryDo.class));
    }

    /**
     * The detail screen's break button: off (blue) before the tour's start, on (light blue) while it
     * runs, off and grey once the tour was stopped.
     */
    @Test
    public void detailBreakButtonFollowsTourState() throws Exception {
        RegistrationActivity registration = openTour(chooser(), "Tour Nord");
        // Each check opens a new detail screen, so the button reflects the tour's state at that
        // moment.
        assertBreakButton(registration, false, R.color.blue);

        tap(registration, R.id.startstopStart);
        assertBreakButton(registration, true, R.color.lightBlue);

        tap(registration, R.id.startstopStop);
        assertBreakButton(registration, false, R.color.grey);
    }

    /**
     * One registration at a time: while a tour runs the tile goes straight to it, and another
     * tour's registration refuses to open.
     */
    @Test
    public void runningTourIsResumedAndBlocksOtherTours() throws Exception {
        DashBoardActivity dashboard = dashboard(true);
        tapToursTile(dashboard);
        RegistrationChooseActivity chooser = follow(dashboard, RegistrationChooseActivity.class);
        RegistrationActivity registration = openTour(chooser, "Tour Nord");
        tap(registration, R.id.startstopStart);

        // While Tour Nord runs, the tile skips the chooser and starts the registration screen with
        // type TOUR and the running registration's id.
        tapToursTile(dashboard);
        Intent resume = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals(RegistrationType.TOUR, resume.getSerializableExtra(RegistrationActivity.REGISTRATION_TYPE_KEY));
        assertEquals(registration.getIntent().getSerializableExtra(RegistrationActivity.REGISTRATION_ID_KEY),
                resume.getSerializableExtra(RegistrationActivity.REGISTRATION_ID_KEY));

        // The chooser still starts another tour's registration, but setting that screen up throws,
        // so a second tour cannot be registered while one runs.
        row(chooser, R.id.mainTours, R.id.tourRowText, "Tour Süd").performClick();
        Intent other = shadowOf(chooser).getNextStartedActivity();
        assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(RegistrationActivity.class, other).setup());
    }

    /**
     * Runnable: a tour from today to +2 days, an area tour from today to +1 day; START does nothing
     * on the others. Shown: tours from -3 to +4 days.
     */
    @Test
    public void dateWindows() throws Exception {
        DashBoardActivity dashboard = dashboard(true);
        tapToursTile(dashboard);
        RegistrationChooseActivity chooser = follow(dashboard, RegistrationChooseActivity.class);

        // Each of these calls opens a new registration on the same chooser; a true result means
        // START and STOP were both stored.
        assertTrue(startsAndStops(openTour(chooser, "Tour Nord")));
        assertTrue(startsAndStops(openTour(chooser, "Tour West")));
        assertFalse(startsAndStops(openTour(chooser, "Tour Ost")));
        assertFalse(startsAndStops(openTour(chooser, "Tour Mitte")));
        assertTrue(startsAndStops(openArea(chooser, "H-102")));
        assertFalse(startsAndStops(openArea(chooser, "H-100")));

        // Ost at -4 days and West at +5 fall outside the shown window of -3 to +4 days; Süd at -3
        // and Mitte at +4 sit on its edges and stay, and Nord keeps its synced date.
        moveTour(dashboard, "Tour Ost", -4);
        moveTour(dashboard, "Tour Süd", -3);
        moveTour(dashboard, "Tour Mitte", 4);
        moveTour(dashboard, "Tour West", 5);
        tapToursTile(dashboard);
        RegistrationChooseActivity shown = follow(dashboard, RegistrationChooseActivity.class);
        assertEquals(Arrays.asList("Tour Mitte", "Tour Nord", "Tour Süd"), texts(shown, R.id.mainTours, R.id.tourRowText));
    }

    // ------------------------------------------------------------------ helpers

    /** Taps START and STOP; true if that stored a run. */
    private static boolean startsAndStops(RegistrationActivity registration) throws InterruptedException {
        // Both entry kinds are summed so the same helper works for tour and area registrations.
        int before = entries(registration, TourScheduleEntryDo.class).size() + entries(registration, AreaScheduleEntryDo.class).size();
        tap(registration, R.id.startstopStart);
        tap(registration, R.id.startstopStop);
        // Exactly two new entries means START and STOP were both accepted; a refused START stores
        // nothing and the STOP after it is ignored.
        return entries(registration, TourScheduleEntryDo.class).size() + entries(registration, AreaScheduleEntryDo.class).size() == before + 2;
    }

    private static void assertBreakButton(RegistrationActivity registration, boolean enabled, int colour) throws InterruptedException {
        // Opens a new detail screen from the registration screen and checks its break button
        // there.
        tap(registration, R.id.mainDateView);
        Activity detail = follow(registration, TourRegistrationDetailActivity.class);
        View button = detail.findViewById(R.id.defaultRegistrationBreak);
        assertEquals(enabled, button.isEnabled());
        // The background is expected to be a ColorDrawable, and its colour is compared with the
        // resource colour resolved by the detail screen.
        assertEquals(detail.getColor(colour), ((ColorDrawable) button.getBackground()).getColor());
    }

    private static int tourColour(Activity chooser, String name) {
        return imageOf(row(chooser, R.id.mainTours, R.id.tourRowText, name), R.id.tourRowImage);
    }

    /**
     * Returns null when no block for the tour id has reached the server, which is what the
     * open-run check relies on.
     */
    private static TimeDataBlock tourBlock(StubServer server, long tourId) throws ReflectiveOperationException {
        for (TimeDataBlock block : serverTimes(server).getTimeDataBlocksList()) {
            if (block.hasTour() && block.getTour().getId() == tourId) {
                return block;
            }
        }
        return null;
    }

    /**
     * Finds the tour by exact name with a linear search, and fails the test if no tour has that
     * name.
     */
    private static TourDo tour(TourDao dao, String name) {
        for (TourDo tour : dao.fetchAllTours()) {
            if (name.equals(tour.getName())) {
                return tour;
            }
        }
        throw new AssertionError("no tour " + name);
    }

    /** Gives the tour's first stop the value that its form's done condition asks for. */
    private static void answerFirstStop(Context context, String tourName, String key, boolean transmitted) {
        TourDao dao = TourDaoImpl.newInstance(context, false);
        try {
            // The answer goes to the first stop of the tour's first part.
            StopDo stop = tour(dao, tourName).getTourParts(dao).get(0).getStops(dao).get(0);
            // The value "true" is stored under the given key for that stop; the transmitted flag
            // decides which status colour the chooser shows.
            dao.saveOrUpdate(new StopServiceValueDo(new InternalStorageHandler(context), key, "true", null, false, transmitted, stop, 1));
        } finally {
            // Released in finally so the DAO is let go even when the lookup fails.
            dao.release();
        }
    }

    private static void moveTour(Context context, String name, int days) {
        TourDao dao = TourDaoImpl.newInstance(context, false);
        try {
            TourDo tour = tour(dao, name);
            // The new date is now moved by the given days, with the current time of day kept.
            tour.setDate(TimeUtil.add(new Date(), Calendar.DAY_OF_YEAR, days));
            dao.saveOrUpdate(tour);
        } finally {
            dao.release();
        }
    }

    private static void setWorkingPeriod(Context context, Date start, Date end) {
        MainDao dao = MainDaoImpl.newInstance(context, false);
        try {
            UserDo user = dao.getUserDo();
            // Both ends are replaced on every call, so a null clears a bound set earlier; the
            // working-period test depends on this when it moves from a start bound to an end
            // bound.
            user.setStartWorkingDate(start);
            user.setEndWorkingDate(end);
            dao.saveOrUpdate(user);
        } finally {
            dao.release();
        }
    }
}
