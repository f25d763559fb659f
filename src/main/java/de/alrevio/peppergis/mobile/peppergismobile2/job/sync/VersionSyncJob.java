/*
 * Asks the main server for its version code. When that code differs from this build's version
 * code, it shows a notification whose download action opens the APK URL stored for the user. Text
 * and byte responses both go through the same check. Communication failures are ignored, and the
 * caller's handler is never invoked.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import de.alrevio.peppergis.mobile.peppergismobile2.BuildConfig;
import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.MainServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.NotificationUtil;

import org.ralsarix.util.StringUtil;

public class VersionSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler> {

    /**
     * The installed build's version code, compared with the server's value.
     */
    private final int CURRENT_VERSION = BuildConfig.VERSION_CODE;

    @Override
    public void executeImmediate(Context context, SyncJobServerRequestResultHandler serverRequestResultHandler, boolean useHandler) {
        new MainServerRequestObjectImpl(context, useHandler).getVersion(new ServerRequestResultHandler() {
            @Override
            public void handleResult(String result) {
               checkVersion(result);
            }

            @Override
            public void handleResult(byte[] result) {
               // Null bytes become an empty string, which Integer.parseInt rejects with a
               // NumberFormatException. Other bytes are decoded with the platform default charset.
               checkVersion(result == null ? "" : new String(result));
            }

            private void checkVersion(String version) {
                // Any difference, higher or lower, triggers the notification.
                if (Integer.parseInt(version) != CURRENT_VERSION) {
                    String apkUrl = "";
                    MainDao mainDao = null;

                    try {
                        mainDao = MainDaoImpl.newInstance(context, true);
                        UserDo user = mainDao.getUserDo();

                        // apkUrl stays empty when there is no user or the user has no URL.
                        if (user != null) {
                            apkUrl = StringUtil.nullToEmpty(user.getApkUrl());
                        }
                    } finally {
                        if (mainDao != null) {
                            mainDao.release();
                        }
                    }

                    Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
                    // The pending intent opens the URL through ACTION_VIEW and is created with
                    // FLAG_IMMUTABLE.
                    PendingIntent downloadPendingIntent = PendingIntent.getActivity(context, 0, downloadIntent, PendingIntent.FLAG_IMMUTABLE);

                    Resources resources = context.getResources();
                    NotificationUtil.showNotification(context,
                            DashBoardActivity.class,
                            NotificationUtil.VERSION_ID,
                            resources.getString(R.string.warning),
                            resources.getString(R.string.newVersionAvialable),
                            new NotificationCompat.Action[]{new NotificationCompat.Action(R.drawable.pepper_small, resources.getString(R.string.download), downloadPendingIntent)});
                }
            }

            @Override
            public void handleCommunicationException(CommunicationException ce) {

            }
        });
    }

    @Override
    public int getExecutionIntervalInSeconds() {
        // 3600 seconds, so the check runs once an hour.
        return 3600;
    }
}
