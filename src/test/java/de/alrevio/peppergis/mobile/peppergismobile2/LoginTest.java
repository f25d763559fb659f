/*
 * Checks the first-run path end to end under Robolectric. TestSupport.loginAndAccept answers the
 * gate screen's login dialog, ticks both acceptance boxes and presses accept. The test then
 * inspects the intent the gate started and reads the stored user back from the app database.
 */
package de.alrevio.peppergis.mobile.peppergismobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.TermsAndConditionActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** A fresh install gets 401, logs in through the dialog, accepts both, and reaches the dashboard. */
    @Test
    public void loginAndAcceptOpensDashboard() throws Exception {
        TermsAndConditionActivity gate = TestSupport.loginAndAccept();

        // getNextStartedActivity pops the latest intent the gate started, which is the one the
        // accept click fired. It must target the dashboard with the immediate-sync flag set, since
        // the extra's default here is false.
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(DashBoardActivity.RUN_SYNC_IMMEDIATE_KEY, false));
        // The DAO is released in finally, so a failed assertion on the login or password does not
        // leave it open for later tests.
        MainDao dao = MainDaoImpl.newInstance(gate, true);
        try {
            UserDo user = dao.getUserDo();
            assertEquals(TestSupport.login(), user.getLogin());
            assertEquals(TestSupport.password(), user.getPassword());
        } finally {
            dao.release();
        }
    }
}
