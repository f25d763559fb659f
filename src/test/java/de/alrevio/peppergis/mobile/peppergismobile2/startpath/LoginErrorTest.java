/*
 * Robolectric tests cover the gate screen's failure and consent rules. One test answers the login
 * dialog with a wrong password and checks the error notification, a fresh dialog that keeps both
 * entries, no stored user and hidden main buttons. The other logs in correctly, then checks the
 * terms and policy links and that Accept follows both check boxes on every toggle. Both start the
 * stub server before the activity is built so the login can reach it.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.startpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.TermsAndConditionActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.util.NotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** The login's error path and the gate's rule: a wrong password, and Accept only with terms and policy ticked. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorTest {

    @Test
    public void wrongPasswordGivesErrorNotificationAndTheDialogAgain() throws Exception {
        // The server must run before the gate is built, since the login dialog talks to it.
        TestSupport.server();
        TermsAndConditionActivity gate = Robolectric.buildActivity(TermsAndConditionActivity.class).setup().get();
        // idle lets the gate show its login dialog, which is taken as the first dialog.
        TestSupport.idle();
        Dialog first = ShadowDialog.getLatestDialog();

        // The known login is sent with a wrong password.
        TestSupport.answerLoginDialog(TestSupport.login(), "falsch");

        // The failed login posts under the shared error id, with the error title and the
        // authentication text.
        Notification error = shadowOf(gate.getSystemService(NotificationManager.class)).getNotification(NotificationUtil.ERROR_ID);
        assertNotNull(error);
        assertEquals(gate.getString(R.string.error), error.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(gate.getString(R.string.authenticationError), error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Dialog again = ShadowDialog.getLatestDialog();
        // The dialog is built anew rather than the first one being shown again.
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        // Both typed values are carried into the new dialog, so the user only has to fix the
        // password.
        assertEquals(TestSupport.login(), ((EditText) again.findViewById(R.id.loginLogin)).getText().toString());
        assertEquals("falsch", ((EditText) again.findViewById(R.id.loginPassword)).getText().toString());
        assertNull(StartPath.user(gate));
        // Without a stored user the main buttons stay hidden.
        assertEquals(View.GONE, gate.findViewById(R.id.mainButtons).getVisibility());
        // back leaves the screen with the dialog, not a screen with nothing on it
        again.onBackPressed();
        // idle runs the posted back handling before the finishing state is read.
        TestSupport.idle();
        assertTrue(gate.isFinishing());
    }

    @Test
    public void acceptIsEnabledOnlyWithBothBoxesTickedAndTheLinksShow() throws Exception {
        // Kept for its base URL, which the terms link must point at.
        StubServer server = TestSupport.server();
        TermsAndConditionActivity gate = Robolectric.buildActivity(TermsAndConditionActivity.class).setup().get();
        TestSupport.idle();
        TestSupport.answerLoginDialog(TestSupport.login(), TestSupport.password());

        TextView terms = gate.findViewById(R.id.mainTermsAndConditionsUrl);
        TextView policy = gate.findViewById(R.id.mainPolicyUrl);
        assertEquals(View.VISIBLE, terms.getVisibility());
        assertEquals(gate.getString(R.string.termsAndConditions), terms.getText().toString());
        assertEquals(View.VISIBLE, policy.getVisibility());
        assertEquals(gate.getString(R.string.policy), policy.getText().toString());
        terms.performClick();
        Intent link = shadowOf(gate).getNextStartedActivity();
        // The terms text opens a view intent on the server's "/terms" page.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.getUrl() + "/terms", link.getDataString());

        View accept = gate.findViewById(R.id.mainAccept);
        View termsBox = gate.findViewById(R.id.mainTermsAndConditionsChecked);
        View policyBox = gate.findViewById(R.id.mainPolicyChecked);
        // Accept starts disabled; ticking terms alone keeps it disabled, and only both ticked
        // enable it.
        assertFalse(accept.isEnabled());
        termsBox.performClick();
        assertFalse(accept.isEnabled());
        policyBox.performClick();
        assertTrue(accept.isEnabled());
        // Unticking one box disables it again, so the rule is checked on every toggle rather than
        // set once.
        termsBox.performClick();
        assertFalse(accept.isEnabled());
    }
}
