/*
 * Robolectric tests run the version sync against the stub server after login and acceptance. When
 * the backend reports a version other than the app's, a notification under the version id carries
 * a download action that opens the user's stored APK URL. When the backend is left at its default,
 * the tests expect nothing to be posted under that id.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.startpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.TermsAndConditionActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.VersionSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.NotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** A server version other than the app's gives the notification with the download action. */
@RunWith(RobolectricTestRunner.class)
public class VersionSyncTest {

    @Test
    public void otherServerVersionPostsNotificationThatOpensTheDownloadUrl() throws Exception {
        TermsAndConditionActivity app = TestSupport.loginAndAccept();
        // Taken after login so the version change below affects only the version sync, not the
        // login.
        StubServer server = TestSupport.server();
        // The backend now reports a version that differs from the app's.
        server.backend().setVersion("19");

        new VersionSyncJob().execute(app);

        Notification notification = versionNotification(app);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.warning), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.newVersionAvialable), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first action is the download action, labelled with the download text.
        assertEquals(app.getString(R.string.download), notification.actions[0].title.toString());
        // The saved intent inside the action's PendingIntent is what a tap would start.
        Intent download = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The APK URL is read from the stored user, so the sync or login must have stored it; it
        // has to point at the stub server.
        String apkUrl = StartPath.user(app).getApkUrl();
        assertTrue(apkUrl.startsWith(server.getUrl()));
        assertEquals(apkUrl, download.getDataString());
    }

    @Test
    public void sameVersionPostsNothing() throws Exception {
        // The backend keeps its default version here, the same as the app's.
        TermsAndConditionActivity app = TestSupport.loginAndAccept();

        new VersionSyncJob().execute(app);

        assertNull(versionNotification(app));
    }

    /**
     * Returns null when nothing was posted under the version id.
     */
    private static Notification versionNotification(TermsAndConditionActivity app) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationUtil.VERSION_ID);
    }
}
