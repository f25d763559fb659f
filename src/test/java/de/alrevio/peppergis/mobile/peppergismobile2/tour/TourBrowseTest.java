/*
 * Robolectric tests that walk from a tour's registration screen to its parts, stops and stop
 * details, following each started activity with follow(). Each list row is read as its text plus
 * the resource name of its status drawable. Stop values are seeded with putValue and putBinary,
 * whose last argument marks them as sent or not. The screens and the status calls then derive each
 * stop's status from these values and its GPS status, and a part's or tour's from its stops.
 * Context menus open by long press and are read as the latest dialog, and navigation is checked
 * through the maps intent and the notification with id 1.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.tour;

import static de.alrevio.peppergis.mobile.peppergismobile2.TestSupport.follow;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.putBinary;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.putValue;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.registration;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.stop;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.synced;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.RegistrationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.StopDetailRegistrationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.TourPartRegistrationDetailActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.TourRegistrationDetailActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.GoogleMapsNavigationHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourPartDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GpsStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourObjectStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 8 and 11: tour, parts and stops with their status colours, marks and navigation; the status rules. */
@RunWith(RobolectricTestRunner.class)
public class TourBrowseTest {

    /** The tour's parts, then a part's stops, each in its status colour; a long press marks and unmarks a stop. */
    @Test
    public void tourOpensPartsAndStopsInStatusColoursAndMarksStops() throws Exception {
        Context context = synced();
        // Stop 100101 gets an unsent delivered value and 100102 a sent refusal, so their rows turn
        // yellow and green. Part 1 shows yellow as the worse of the two.
        putValue(context, 100101, "zugestellt", "true", false);
        putValue(context, 100102, "grund", "verweigert", true);
        RegistrationActivity registration = registration(context, 1001);

        // Tapping the date view opens the tour's detail screen.
        registration.findViewById(R.id.mainDateView).performClick();
        TourRegistrationDetailActivity tour = follow(registration, TourRegistrationDetailActivity.class);
        assertEquals("Tour Nord", ((TextView) tour.findViewById(R.id.defaultRegistrationText)).getText().toString());
        // Each row reads as "text:drawable", and the second part is red because none of its stops
        // is done.
        assertEquals(List.of("1 Vormittag:yellow_circle", "2 Nachmittag:red_circle"), rows(tour));

        table(tour).getChildAt(0).performClick();
        TourPartRegistrationDetailActivity part = follow(tour, TourPartRegistrationDetailActivity.class);
        assertEquals("1 Vormittag", ((TextView) part.findViewById(R.id.defaultRegistrationText)).getText().toString());
        assertEquals(List.of("1 Bäckerei Sonnenschein:yellow_circle", "2 Apotheke am Klagesmarkt:green_circle"), rows(part));

        View row = table(part).getChildAt(0);
        // The original background is kept to prove that unmarking restores the very same drawable.
        Drawable plain = row.getBackground();
        AlertDialog menu = contextMenu(row);
        // The menu offers navigation first and the mark toggle second.
        assertEquals(List.of(part.getString(R.string.startNavigation), part.getString(R.string.setMark)), titles(menu));
        pick(menu, part.getString(R.string.setMark));
        // Marking paints the row orange and stores the flag on the stop.
        assertEquals(part.getColor(R.color.orange), ((ColorDrawable) row.getBackground()).getColor());
        assertTrue(stop(context, 100101).getMarked());

        menu = contextMenu(row);
        // On a marked stop the second entry changes to removeMark.
        assertEquals(part.getString(R.string.removeMark), titles(menu).get(1));
        pick(menu, part.getString(R.string.removeMark));
        assertEquals(plain, row.getBackground());
        assertFalse(stop(context, 100101).getMarked());

        // a tapped stop opens its details
        row.performClick();
        StopDetailRegistrationActivity detail = follow(part, StopDetailRegistrationActivity.class);
        assertEquals("Bäckerei Sonnenschein", ((TextView) detail.findViewById(R.id.defaultRegistrationText)).getText().toString());
    }

    /** A tour with one part skips the part list; back from the stops goes to the tour's registration. */
    @Test
    public void tourWithOnePartOpensItsStopsDirectly() throws Exception {
        // Tour 1002 has a single part.
        Context context = synced();
        RegistrationActivity registration = registration(context, 1002);
        registration.findViewById(R.id.mainDateView).performClick();
        TourRegistrationDetailActivity tour = follow(registration, TourRegistrationDetailActivity.class);

        // There is no tap here. The tour screen starts its only part's screen by itself.
        TourPartRegistrationDetailActivity part = follow(tour, TourPartRegistrationDetailActivity.class);
        assertEquals("1 Gesamt", ((TextView) part.findViewById(R.id.defaultRegistrationText)).getText().toString());
        assertEquals(List.of("1 Buchhandlung Seitenweise:red_circle", "2 Getränkemarkt Döhren:red_circle"), rows(part));

        // Back from a part opened this way starts the tour's registration screen again, with type
        // TOUR and the id from the intent of the first registration screen.
        part.onBackPressed();
        Intent back = shadowOf(part).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(RegistrationType.TOUR, back.getSerializableExtra(RegistrationActivity.REGISTRATION_TYPE_KEY));
        assertEquals(registration.getIntent().getSerializableExtra(RegistrationActivity.REGISTRATION_ID_KEY),
                back.getSerializableExtra(RegistrationActivity.REGISTRATION_ID_KEY));
    }

    /**
     * Navigation from a stop's menu starts the maps intent and posts the notification, whose
     * body brings the part screen back and whose actions reopen the stop details on the neighbouring
     * stop of the whole tour.
     */
    @Test
    public void navigationStartsMapsAndNotificationStepsThroughTheTour() throws Exception {
        Context context = synced();
        RegistrationActivity registration = registration(context, 1001);
        registration.findViewById(R.id.mainDateView).performClick();
        TourRegistrationDetailActivity tour = follow(registration, TourRegistrationDetailActivity.class);
        table(tour).getChildAt(0).performClick();
        TourPartRegistrationDetailActivity part = follow(tour, TourPartRegistrationDetailActivity.class);

        // Row 1 of part 1 is stop 100102, which has a stop on either side in the tour, so both
        // previous and next actions appear.
        pick(contextMenu(table(part).getChildAt(1)), part.getString(R.string.startNavigation));
        // The maps intent carries the stop's coordinates as the destination.
        assertMaps(shadowOf(part).getNextStartedActivity(), "52.3822,9.7331");
        Notification notification = navigationNotification(context);
        // The notification text is the stop's address.
        assertEquals("Klagesmarkt 7a", notification.extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(new String[]{part.getString(R.string.navigationPrevious), part.getString(R.string.navigationNext)},
                actionTitles(notification));

        // tapping the notification hands the part screen its own data again
        List<String> stops = rows(part);
        // Sending the content intent starts the part screen. The activity's new-intent handler is
        // then called by hand with that intent, as the system would for a running screen.
        notification.contentIntent.send();
        Intent tap = shadowOf(part).getNextStartedActivity();
        assertEquals(TourPartRegistrationDetailActivity.class.getName(), tap.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(part, tap);
        assertEquals("1 Vormittag", ((TextView) part.findViewById(R.id.defaultRegistrationText)).getText().toString());
        assertEquals(stops, rows(part));

        // "next" reopens the stop details on the first stop of the second part
        Intent next = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(StopDetailRegistrationActivity.class.getName(), next.getComponent().getClassName());
        // The next stop after 100102 is 100103, the first stop of the second part, so the order
        // runs across parts.
        assertEquals(stop(context, 100103).getId(), next.getSerializableExtra("registration_id"));
        // Opening the details from a navigation action starts maps for that stop straight away and
        // posts the notification again.
        StopDetailRegistrationActivity last = Robolectric.buildActivity(StopDetailRegistrationActivity.class, next).setup().get();
        assertEquals("Schreinerei Holzwurm", ((TextView) last.findViewById(R.id.defaultRegistrationText)).getText().toString());
        assertMaps(shadowOf(last).getNextStartedActivity(), "52.3951,9.7205");
        notification = navigationNotification(context);
        // 100103 is the last stop, so only "previous" is left.
        assertArrayEquals(new String[]{part.getString(R.string.navigationPrevious)}, actionTitles(notification));

        // "previous" goes back again
        Intent previous = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // "previous" leads back to 100102.
        assertEquals(stop(context, 100102).getId(), previous.getSerializableExtra("registration_id"));
    }

    /** A target without coordinates starts no maps, but the notification still names it. */
    @Test
    public void targetWithoutCoordinatesOnlyPostsTheNotification() throws Exception {
        // A bare activity is enough, because navigate takes the activity and target classes as
        // arguments.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The single target's third argument is null.
        List<GoogleMapsNavigationHandler.Target> targets = new ArrayList<>(Collections.singletonList(
                new GoogleMapsNavigationHandler.Target(1L, "Ohne Ort", null, 52.0, GoogleMapsNavigationHandler.Vehicle.CAR)));

        // navigate returns false and starts no maps intent for this target.
        assertFalse(GoogleMapsNavigationHandler.navigate(activity, Activity.class, targets, 0,
                StopDetailRegistrationActivity.class, RegistrationType.TOUR));
        assertNull(shadowOf(activity).getNextStartedActivity());
        Notification notification = navigationNotification(activity);
        assertEquals("Ohne Ort", notification.extras.getString(Notification.EXTRA_TEXT));
        // A single target has no neighbours, so the notification has no actions.
        assertNull(notification.actions);
    }

    /**
     * A stop is done when one done-condition block is fully met (blocks OR-ed, conditions AND-ed) or
     * when its perimeter GPS status is DONE; a done stop is yellow while a value is unsent, blue
     * while only a picture is unsent, else green. Parts and tours take the worst of their stops.
     */
    @Test
    public void stopStatusFollowsDoneConditionsTransmissionAndGps() throws Exception {
        Context context = synced();
        long stop = 100103;
        // Stop 100103 starts with no values, so it is NOT_DONE and red.
        assertStatus(context, stop, TourObjectStatus.NOT_DONE, R.drawable.red_circle);
        // "adresse" does not satisfy the block, even when sent.
        putValue(context, stop, "grund", "adresse", true);
        assertStatus(context, stop, TourObjectStatus.NOT_DONE, R.drawable.red_circle);
        // "verweigert" meets the block, but the value is not sent yet, which gives NOT_TRANSMITTED
        // and yellow.
        putValue(context, stop, "grund", "verweigert", false);
        assertStatus(context, stop, TourObjectStatus.NOT_TRANSMITTED, R.drawable.yellow_circle);
        putValue(context, stop, "grund", "verweigert", true);
        // Every value is sent now, and only the photo is not, which gives BINARY_NOT_TRANSMITTED
        // and blue.
        putBinary(context, stop, "foto", new byte[]{1, 2}, false);
        assertStatus(context, stop, TourObjectStatus.BINARY_NOT_TRANSMITTED, R.drawable.blue_circle);
        putBinary(context, stop, "foto", new byte[]{1, 2}, true);
        assertStatus(context, stop, TourObjectStatus.DONE, R.drawable.green_circle);
        // With the photo sent the stop is DONE, and its part reports DONE too.
        assertEquals(TourObjectStatus.DONE, partStatus(context, stop));

        // the other block on its own; a value outside the allowed ones fails the block
        long other = 100102;
        // "false" is outside the allowed values, so the sent value still leaves 100102 NOT_DONE.
        putValue(context, other, "zugestellt", "false", true);
        assertStatus(context, other, TourObjectStatus.NOT_DONE, R.drawable.red_circle);
        putValue(context, other, "zugestellt", "true", true);
        assertStatus(context, other, TourObjectStatus.DONE, R.drawable.green_circle);

        // GPS DONE counts only for a stop with a perimeter
        long gps = 100101;
        // 100101 has no values in this test, yet GPS DONE alone makes it DONE.
        setGpsStatus(context, gps, GpsStatus.DONE);
        assertStatus(context, gps, TourObjectStatus.DONE, R.drawable.green_circle);
        // 100102 gets GPS DONE but has no perimeter, so with "zugestellt" false it stays NOT_DONE.
        setGpsStatus(context, other, GpsStatus.DONE);
        putValue(context, other, "zugestellt", "false", false);
        assertStatus(context, other, TourObjectStatus.NOT_DONE, R.drawable.red_circle);
        // The part holds 100101 and 100102, so it takes the worse status, NOT_DONE from 100102.
        assertEquals(TourObjectStatus.NOT_DONE, partStatus(context, gps));
    }

    /**
     * Checks the stop's status and also the colour drawable TourUtil maps that status to, compared
     * as an Integer.
     */
    private static void assertStatus(Context context, long stopExternalId, TourObjectStatus status, int colour) {
        assertEquals(status, TourSupport.status(context, stopExternalId));
        assertEquals(Integer.valueOf(colour), TourUtil.getColorForStatus(status));
    }

    private static TourObjectStatus partStatus(Context context, long stopExternalId) {
        // The DAO is released in finally, so a failing lookup does not leave it held.
        TourDao dao = TourDaoImpl.newInstance(context, true);
        try {
            // The part is loaded again by the id of the stop's part before its status is computed.
            TourPartDo part = dao.get(TourPartDo.class, stop(context, stopExternalId).getTourPart(dao).getId());
            return TourUtil.getTourPartStatus(part, dao);
        } finally {
            dao.release();
        }
    }

    private static void setGpsStatus(Context context, long stopExternalId, GpsStatus status) {
        // The stop is loaded by its external id, changed, and then written back through a new DAO
        // that is always released.
        StopDo stop = stop(context, stopExternalId);
        stop.setGpsStatus(status);
        TourDao dao = TourDaoImpl.newInstance(context, false);
        try {
            dao.saveOrUpdate(stop);
        } finally {
            dao.release();
        }
    }

    /**
     * Checks that the view intent targets the maps app with a daddr URL for the coordinates in
     * driving mode.
     */
    private static void assertMaps(Intent intent, String latLon) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.google.android.apps.maps", intent.getComponent().getPackageName());
        assertEquals("http://maps.google.com/maps?daddr=" + latLon + "&mode=d", intent.getDataString());
    }

    private static Notification navigationNotification(Context context) {
        // The navigation notification is posted under id 1, and its title is the navigation
        // string.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(context.getString(R.string.navigation), notification.extras.getString(Notification.EXTRA_TITLE));
        return notification;
    }

    private static String[] actionTitles(Notification notification) {
        // Expects the notification to carry actions and returns their titles in order.
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = notification.actions[i].title.toString();
        }
        return titles;
    }

    private static ViewGroup table(Activity activity) {
        // The rows sit in the first child of the scroll view.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.defaultRegistrationScroll)).getChildAt(0);
    }

    /** Each row as "text:colour drawable". */
    private static List<String> rows(Activity activity) {
        ViewGroup table = table(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            ImageView image = row.findViewById(R.id.tourRowImage);
            // getCreatedFromResId returns the resource the drawable was loaded from. Its entry
            // name, such as "red_circle", names the status colour.
            rows.add(((TextView) row.findViewById(R.id.tourRowText)).getText() + ":"
                    + activity.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId()));
        }
        return rows;
    }

    /** Long-presses a row; the window shows its context menu as a dialog. */
    private static AlertDialog contextMenu(View row) {
        // The assert fails the test if the row does not handle the long press.
        assertTrue(row.performLongClick());
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> titles(AlertDialog menu) {
        // Reads the menu entries through the dialog's list adapter, as text.
        ListView list = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private static void pick(AlertDialog menu, String title) {
        ListView list = menu.getListView();
        // A missing title gives -1 and fails the test before any click.
        int index = titles(menu).indexOf(title);
        assertNotEquals(-1, index);
        // The click goes through the list with the entry's view, position and id, as a user's tap
        // would.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getAdapter().getItemId(index));
        TestSupport.idle();
    }
}
