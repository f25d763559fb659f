package de.alrevio.peppergis.mobile.peppergismobile2.startpath;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.MainService;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedList;

/** What the start path tests share: a process-fresh MainService state, the dashboard after login, the database. */
final class StartPath {

    private StartPath() {
    }

    /**
     * Makes the app's process-wide statics what a new process has (Robolectric keeps them between
     * tests): no MainService, no queued actions, services not yet started by the dashboard.
     */
    static void newProcess() throws ReflectiveOperationException {
        set(MainService.class, "INSTANCE", null);
        set(MainService.class, "actions", new LinkedList<>());
        set(DashBoardActivity.class, "serviceStarted", false);
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Logs in, accepts, and opens the dashboard the way its home icon does (no immediate sync). */
    static DashBoardActivity dashboard() throws IOException {
        TestSupport.loginAndAccept();
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        TestSupport.idle();
        return dashboard;
    }

    /** Builds the activity that {@code from} started last, after checking it is of class cls. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, next).setup().get();
        TestSupport.idle();
        return activity;
    }

    static int count(Context context, Class<? extends AbstractDo> cls) {
        MainDao dao = MainDaoImpl.newInstance(context, true);
        try {
            return dao.fetchAll(cls).size();
        } finally {
            dao.release();
        }
    }

    static UserDo user(Context context) {
        MainDao dao = MainDaoImpl.newInstance(context, true);
        try {
            return dao.getUserDo();
        } finally {
            dao.release();
        }
    }
}
