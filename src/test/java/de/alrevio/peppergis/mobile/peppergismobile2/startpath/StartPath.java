/*
 * Static helpers shared by the start path tests: a dashboard opened after login and acceptance, a
 * row count for any stored type and the stored user. Each database helper opens its own DAO and
 * releases it in finally, so callers hold no connection between calls.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.startpath;


import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;

import org.robolectric.Robolectric;

import java.io.IOException;

/** What the start path tests share: the dashboard after login, the database. */
final class StartPath {

    /**
     * Only static helpers, so no instances.
     */
    private StartPath() {
    }

    /** Logs in, accepts, and opens the dashboard the way its home icon does (no immediate sync). */
    static DashBoardActivity dashboard() throws IOException {
        // Leaves a logged-in user with accepted terms; the dashboard is then built without the
        // gate's intent.
        TestSupport.loginAndAccept();
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        TestSupport.idle();
        return dashboard;
    }

    /**
     * Loads every row of the class and returns the size, so it costs a full fetch; used for zero
     * or non-zero checks.
     */
    static int count(Context context, Class<? extends AbstractDo> cls) {
        MainDao dao = MainDaoImpl.newInstance(context, true);
        try {
            return dao.fetchAll(cls).size();
        } finally {
            dao.release();
        }
    }

    /**
     * The stored user, which the tests expect to be null before login and after logout.
     */
    static UserDo user(Context context) {
        MainDao dao = MainDaoImpl.newInstance(context, true);
        try {
            return dao.getUserDo();
        } finally {
            dao.release();
        }
    }
}
