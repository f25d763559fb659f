/*
 * Verifies the cold start. The manifest's launch intent for the package must name
 * TermsAndConditionActivity, and building that activity through its lifecycle must show the accept
 * button and leave the app database on disk at schema version 21.
 */
package de.alrevio.peppergis.mobile.peppergismobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import de.alrevio.peppergis.mobile.peppergismobile2.activity.TermsAndConditionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher of the manifest is the gate screen, and opening it creates the database. */
    @Test
    public void launcherOpensGateScreenAndCreatesDatabase() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(TermsAndConditionActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume and makes the window visible, so the layout is
        // inflated and the database has been opened before the checks below.
        Activity activity = Robolectric.buildActivity(TermsAndConditionActivity.class, launch).setup().get();

        assertNotNull(activity.findViewById(R.id.mainAccept));
        // getDatabasePath only builds the path; exists() is what shows that the activity actually
        // created the file.
        File db = context.getDatabasePath("peppergis_mobile_2");
        assertTrue(db.exists());
        // The database is opened read-only so that the check cannot upgrade or change it, and
        // try-with-resources closes it even when the version assertion fails.
        try (SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(21, sqlite.getVersion());
        }
    }
}
