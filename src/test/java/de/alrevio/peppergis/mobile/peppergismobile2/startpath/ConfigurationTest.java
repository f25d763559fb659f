/*
 * Robolectric tests open the settings screen from the dashboard's toolbar icon and check its
 * effects through the stored user and the database rather than only through the views. The private
 * settings helper clicks the icon and follows the started activity, so it needs a dashboard
 * already built by StartPath. The GPS test reads the stored user after each click to show the
 * switch is written at once. The logout test fills the database with sync jobs first, so the
 * counts afterwards show what logout removed and what it kept.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.startpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.ConfigurationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.TermsAndConditionActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.FormDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationMessageSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.FormSyncJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen from the dashboard's icon: GPS switch, version, logout. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * Marked both Before and After, so the process reset runs around every test and no user or
     * data carries over into the next one.
     */
    @Before
    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void gpsSwitchIsSavedAtOnceAndTheVersionShows() throws Exception {
        ConfigurationActivity settings = settings(StartPath.dashboard());

        // The version field shows the fixed string the build gives this test run.
        assertEquals("18", ((TextView) settings.findViewById(R.id.version)).getText().toString());
        // After login the stored user starts with GPS active, so the first click below is a real
        // change.
        assertTrue(StartPath.user(settings).getGpsActive());
        settings.findViewById(R.id.gpsInactive).performClick();
        assertFalse(StartPath.user(settings).getGpsActive());
        settings.findViewById(R.id.gpsActive).performClick();
        assertTrue(StartPath.user(settings).getGpsActive());
    }

    @Test
    public void logoutClearsTheDataButFormsAndTermsAndReturnsToTheGateScreen() throws Exception {
        DashBoardActivity dashboard = StartPath.dashboard();
        // Messages and forms are synced before the settings screen opens, so there is something
        // for logout to clear or keep.
        new CommunicationMessageSyncJob().execute(dashboard);
        new FormSyncJob().execute(dashboard);
        // Guards that messages exist, so the zero count after logout comes from logout and not
        // from an empty start.
        assertFalse(StartPath.count(dashboard, CommunicationMessageDo.class) == 0);
        ConfigurationActivity settings = settings(dashboard);

        settings.findViewById(R.id.logout).performClick();

        assertNull(StartPath.user(settings));
        assertEquals(0, StartPath.count(settings, CommunicationMessageDo.class));
        assertFalse(StartPath.count(settings, FormDo.class) == 0);
        // Released in finally, so the connection is closed even when the assertion fails.
        MainDao dao = MainDaoImpl.newInstance(settings, true);
        try {
            assertNotNull(dao.getTermsAndConditions());
        } finally {
            dao.release();
        }
        // Logout leaves the settings screen by starting the terms screen; building it with no user
        // stored brings up the login dialog checked below.
        TestSupport.follow(settings, TermsAndConditionActivity.class);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertNotNull(login.findViewById(R.id.loginLogin));
    }

    /**
     * Opens settings the way a user does, through the dashboard's right toolbar image, and returns
     * the activity built from the intent it started.
     */
    private static ConfigurationActivity settings(DashBoardActivity dashboard) {
        dashboard.findViewById(R.id.toolbarRightImage).performClick();
        return TestSupport.follow(dashboard, ConfigurationActivity.class);
    }
}
