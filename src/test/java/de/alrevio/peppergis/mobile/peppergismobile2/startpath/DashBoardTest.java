/*
 * Robolectric tests cover the dashboard reached after login: the services it starts, the sync it
 * runs when opened from the gate, the counters on its tiles, and where each tile leads. The
 * MainService field is built in the tests that need it and destroyed in tearDown. Counters are
 * checked against counts read straight from the DAOs, so the test does not depend on how many rows
 * the stub server sends. The tile loop relies on the layout holding two tiles per double-entry
 * view, in the order of the tiles table.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.startpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.CommunicationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.ConfigurationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.RegistrationChooseActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.StatisticActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.TermsAndConditionActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.WorkingTimeActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticMonthDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.MainService;
import de.alrevio.peppergis.mobile.peppergismobile2.job.activity.MessageActivityRefreshJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationMessageSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.ObjectionSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TourSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.tracking.GeoTrackingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Set;

/** The dashboard after acceptance, its services, the immediate sync, counters and tiles. */
@RunWith(RobolectricTestRunner.class)
public class DashBoardTest {

    /**
     * Holds the started MainService so tearDown can destroy it; it stays null in tests that never
     * build one.
     */
    private ServiceController<MainService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Only the tests that built the service need it destroyed; the process reset follows in
        // every case.
        if (service != null) {
            service.destroy();
        }
        TestSupport.newProcess();
    }

    @Test
    public void acceptanceOpensDashboardThatStartsServicesAndSyncsAtOnce() throws Exception {
        TermsAndConditionActivity gate = TestSupport.loginAndAccept();
        // The gate's own intent is used so the dashboard opens as it does after acceptance, which
        // runs the immediate sync, unlike StartPath.dashboard.
        Intent intent = shadowOf(gate).getNextStartedActivity();
        // the service runs already (built first, so the sync finds it attached to the app)
        service = Robolectric.buildService(MainService.class).create();
        // A snapshot taken before the dashboard is built, so only the threads it starts are
        // joined.
        Set<Thread> before = TestSupport.threads();

        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class, intent).setup().get();
        // the immediate sync runs on a thread of its own: wait for it
        TestSupport.joinThreadsSince(before);

        // The header shows the name of the user the stub server returns on login.
        assertEquals("Max Mustermann", ((TextView) dashboard.findViewById(R.id.userElement1Name)).getText().toString());
        // getNextStartedService removes each intent as it reads it, so these two lines also check
        // the order: MainService first, then tracking.
        assertEquals(MainService.class.getName(), shadowOf(dashboard).getNextStartedService().getComponent().getClassName());
        assertEquals(GeoTrackingService.class.getName(), shadowOf(dashboard).getNextStartedService().getComponent().getClassName());
        // The immediate sync filled messages, tours and monthly statistics.
        assertFalse(StartPath.count(dashboard, CommunicationMessageDo.class) == 0);
        assertFalse(StartPath.count(dashboard, TourDo.class) == 0);
        assertFalse(StartPath.count(dashboard, StatisticMonthDo.class) == 0);
    }

    @Test
    public void countersRefreshFromTheJobAndTilesOpenTheirScreens() throws Exception {
        // Built before the dashboard so the refresh job can be taken from the running service
        // below.
        service = Robolectric.buildService(MainService.class).create();
        DashBoardActivity dashboard = StartPath.dashboard();
        TextView messages = subtext(dashboard, 1);
        TextView objections = subtext(dashboard, 2);
        TextView tours = subtext(dashboard, 3);
        // The messages counter starts at "0" because this dashboard was opened without the
        // immediate sync.
        assertEquals("0", messages.getText().toString());

        new CommunicationMessageSyncJob().execute(dashboard);
        new ObjectionSyncJob().execute(dashboard);
        new TourSyncJob().execute(dashboard);
        // The refresh job recomputes the counters from the synced data; idle runs the UI work it
        // posts before the texts are read.
        service.get().getJob(MessageActivityRefreshJob.class).execute(service.get());
        TestSupport.idle();

        // The expected counts come from the database, so the assertions follow whatever the stub
        // server delivered.
        CommunicationDao communicationDao = CommunicationDaoImpl.newInstance(dashboard, true);
        int openMessages = communicationDao.countOpenMessages();
        communicationDao.release();
        ObjectionDao objectionDao = ObjectionDaoImpl.newInstance(dashboard, true);
        int openObjections = objectionDao.countOpenObjections();
        objectionDao.release();
        // Both counts must be above zero, or equal "0" texts would pass without the refresh doing
        // anything.
        assertTrue(openMessages > 0 && openObjections > 0);
        assertEquals(Integer.toString(openMessages), messages.getText().toString());
        assertEquals(Integer.toString(openObjections), objections.getText().toString());
        assertFalse("0".equals(tours.getText().toString()));

        // Each row holds the label resource, the activity the tile must start and the "tab" extra
        // it must carry, null where none is set; rows follow the on-screen order.
        Object[][] tiles = {
                {R.string.workingTimes, WorkingTimeActivity.class, null},
                {R.string.messages, CommunicationActivity.class, CommunicationActivity.Tab.MESSAGES},
                {R.string.objections, CommunicationActivity.class, CommunicationActivity.Tab.OBJECTIONS},
                {R.string.tours, RegistrationChooseActivity.class, null},
                {R.string.statistic, StatisticActivity.class, null},
                {R.string.requests, CommunicationActivity.class, CommunicationActivity.Tab.REQUESTS},
        };
        for (int i = 0; i < tiles.length; i++) {
            // Tile i sits in row i / 2, left for even i and right for odd; for example i = 3 gives
            // row 1, text2, the tours tile.
            TextView label = dashboard.getDoubleEntryViews().get(i / 2).findViewById(i % 2 == 0 ? R.id.text1 : R.id.text2);
            assertEquals(dashboard.getString((Integer) tiles[i][0]), label.getText().toString());
            ((View) label.getParent()).performClick();
            // peek reads the intent without taking it off the queue, so the follow call below can
            // still start that activity.
            Intent next = shadowOf(dashboard).peekNextStartedActivity();
            // For tiles without a tab both sides are null, so this also checks that no tab extra
            // is sent.
            assertEquals(tiles[i][2], next.getSerializableExtra("tab"));
            TestSupport.follow(dashboard, ((Class<?>) tiles[i][1]).asSubclass(Activity.class));
        }
        // The toolbar icon is the last way out of the dashboard and must lead to settings.
        dashboard.findViewById(R.id.toolbarRightImage).performClick();
        TestSupport.follow(dashboard, ConfigurationActivity.class);
    }

    /**
     * Uses the same index mapping as the tile loop: tile 1 is row 0 right (messages), 2 is row 1
     * left (objections), 3 is row 1 right (tours).
     */
    private static TextView subtext(DashBoardActivity dashboard, int tile) {
        return dashboard.getDoubleEntryViews().get(tile / 2).findViewById(tile % 2 == 0 ? R.id.subtext1 : R.id.subtext2);
    }
}
