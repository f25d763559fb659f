package de.alrevio.peppergis.mobile.peppergismobile2.registration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.RegistrationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.RegistrationChooseActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.TermsAndConditionActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.FormSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.HistoryAreaTourSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TourSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.UserDataSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;
import de.alrevio.peppergis.mobile.proto.Mobile.TimeDataBlockList;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** What the registration tests share: the synced app, the way through its screens, what it stored and what reached the server. */
final class RegistrationSupport {

    private RegistrationSupport() {
    }

    /**
     * Logs in and accepts, then (with synced) pulls user data, forms, tours and area tours from the
     * stand-in with the main service's jobs, and opens the dashboard the gate screen started.
     */
    static DashBoardActivity dashboard(boolean synced) throws IOException {
        TermsAndConditionActivity gate = TestSupport.loginAndAccept();
        Intent next = shadowOf(gate).getNextStartedActivity();
        // the sync runs here on the test thread instead of the dashboard's background thread
        next.removeExtra(DashBoardActivity.RUN_SYNC_IMMEDIATE_KEY);
        if (synced) {
            new UserDataSyncJob().execute(gate);
            new FormSyncJob().execute(gate);
            new TourSyncJob().execute(gate);
            new HistoryAreaTourSyncJob().execute(gate);
            TestSupport.idle();
        }
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class, next).setup().get();
        TestSupport.idle();
        // the location permission request, which only the first dashboard of a run makes
        shadowOf(dashboard).clearNextStartedActivities();
        return dashboard;
    }

    /** Taps the dashboard's tours tile (fourth tile: second row, right). */
    static void tapToursTile(DashBoardActivity dashboard) {
        dashboard.getDoubleEntryViews().get(1).findViewById(R.id.entry2).performClick();
        TestSupport.idle();
    }

    static RegistrationChooseActivity chooser() throws IOException {
        DashBoardActivity dashboard = dashboard(true);
        tapToursTile(dashboard);
        return TestSupport.follow(dashboard, RegistrationChooseActivity.class);
    }

    /** Taps the tour's row in the chooser and opens the registration screen it starts. */
    static RegistrationActivity openTour(RegistrationChooseActivity chooser, String name) {
        row(chooser, R.id.mainTours, R.id.tourRowText, name).performClick();
        return TestSupport.follow(chooser, RegistrationActivity.class);
    }

    static RegistrationActivity openArea(RegistrationChooseActivity chooser, String shortcut) {
        row(chooser, R.id.mainAreaTours, R.id.mainAreaNumber, shortcut).performClick();
        return TestSupport.follow(chooser, RegistrationActivity.class);
    }

    /** The row of the table whose text view textId shows text. */
    static View row(Activity activity, int tableId, int textId, String text) {
        ViewGroup table = activity.findViewById(tableId);
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView textView = table.getChildAt(i).findViewById(textId);
            if (textView != null && text.contentEquals(textView.getText())) {
                return table.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    static List<String> texts(Activity activity, int tableId, int textId) {
        ViewGroup table = activity.findViewById(tableId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            texts.add(((TextView) table.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static int imageOf(View row, int imageId) {
        return shadowOf(((ImageView) row.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a view; the entries are ordered by their time, so two taps must not share a millisecond. */
    static void tap(Activity activity, int viewId) throws InterruptedException {
        activity.findViewById(viewId).performClick();
        TestSupport.idle();
        Thread.sleep(2);
    }

    /** The types of the stored entries of one kind, oldest first. */
    static <T extends AbstractScheduleEntryDo> List<ScheduleEntryType> entries(Context context, Class<T> kind) {
        List<ScheduleEntryType> types = new ArrayList<>();
        for (T entry : fetch(context, kind)) {
            types.add(entry.getType());
        }
        return types;
    }

    static <T extends AbstractScheduleEntryDo> List<T> fetch(Context context, Class<T> kind) {
        TimeDao dao = TimeDaoImpl.newInstance(context, true);
        try {
            return dao.fetchAll(kind, "time");
        } finally {
            dao.release();
        }
    }

    /** The time entries the stand-in holds now, per block. */
    static TimeDataBlockList serverTimes(StubServer server) {
        return server.backend().allTimes();
    }
}
