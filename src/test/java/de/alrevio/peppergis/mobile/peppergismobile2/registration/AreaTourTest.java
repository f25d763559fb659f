/*
 * End-to-end Robolectric tests for area tours: each test signs in, syncs, opens the tours chooser
 * and then drives the registration, area detail and chooser screens by tapping views. They check
 * what the app stores locally, what a TimeSyncJob pushes to the StubServer, and how rows, status
 * images, dialogs and the route PDF look afterwards. The shared steps come from
 * RegistrationSupport: dashboard(true) or chooser() for the synced start, tap() for every click,
 * and fetch() and entries() for the stored schedule entries. The tests share no state; each one
 * builds its own dashboard.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.registration;

import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.chooser;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.dashboard;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.entries;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.fetch;
import static de.alrevio.peppergis.mobile.peppergismobile2.TestSupport.follow;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.imageOf;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.openArea;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.row;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.serverTimes;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.tap;
import static de.alrevio.peppergis.mobile.peppergismobile2.registration.RegistrationSupport.tapToursTile;
import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.PAUSE_START;
import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.PAUSE_STOP;
import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.START;
import static de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType.STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.HistoryAreaTourRegistrationDetailActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.RegistrationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.RegistrationChooseActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TimeSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.provider.PdfProvider;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.proto.Mobile.TimeDataBlock;
import de.alrevio.peppergis.mobile.proto.Mobile.TimeDataBlockEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubs.server.StubServer;

/** Jobs 6, 7, 12 and 13 for area tours. */
@RunWith(RobolectricTestRunner.class)
public class AreaTourTest {

    /** An area tour's working time reaches the server; the chooser then shows the area green. */
    @Test
    public void areaWorkingTimeIsStartedStoppedAndReachesServer() throws Exception {
        // Taken before anything is sent, so that the blocks the sync job delivers can be read from
        // this server later.
        StubServer server = TestSupport.server();
        DashBoardActivity dashboard = dashboard(true);
        tapToursTile(dashboard);
        // The registration screen's date field shows the area's shortcut, not a date.
        RegistrationActivity registration = openArea(follow(dashboard, RegistrationChooseActivity.class), "H-101");
        assertEquals("H-101", ((TextView) registration.findViewById(R.id.mainDateDate)).getText().toString());

        tap(registration, R.id.startstopStart);
        tap(registration, R.id.startstopStop);
        // The sync job runs directly on the test thread, and idle() then drains whatever it posted
        // before the server is read.
        new TimeSyncJob().execute(registration);
        TestSupport.idle();

        // If several blocks carry H-101, the loop keeps the last one in the list.
        TimeDataBlock block = null;
        for (TimeDataBlock candidate : serverTimes(server).getTimeDataBlocksList()) {
            if (candidate.hasArea() && candidate.getArea().getArea().equals("H-101")) {
                block = candidate;
            }
        }
        // The synced area data puts H-101 on layer "Zeitung" in delivery round "1", and both
        // travel with the block.
        assertEquals("Zeitung", block.getArea().getLayer());
        assertEquals("1", block.getArea().getDeliveryRound());
        // fetch() orders the entries by their time column, so index 0 is the START tap and index 1
        // the STOP tap; tap() sleeps 2 ms so the two times never collide.
        List<AreaScheduleEntryDo> local = fetch(registration, AreaScheduleEntryDo.class);
        // The server gets the same millisecond values the device stored, in the same order, so the
        // local and sent lists must match exactly.
        assertEquals(Arrays.asList(local.get(0).getTime().getTime(), local.get(1).getTime().getTime()),
                Arrays.asList(block.getEntries(0).getTime(), block.getEntries(1).getTime()));
        assertEquals(TimeDataBlockEntry.EntryType.START, block.getEntries(0).getType());
        assertEquals(TimeDataBlockEntry.EntryType.STOP, block.getEntries(1).getType());
        // Only the STOP entry's transmitted flag is checked, as the entry that completes the run
        // that was sent.
        assertTrue(local.get(1).getTransmitted());

        // The run is stopped, so the tile opens the chooser again instead of going straight back
        // to a running registration.
        tapToursTile(dashboard);
        RegistrationChooseActivity chooser = follow(dashboard, RegistrationChooseActivity.class);
        // H-101 shows green only after its finished run; the RegistrationTest chooser test shows
        // it red before any run, and the untouched H-102 stays red here.
        assertEquals(R.drawable.green_circle, imageOf(row(chooser, R.id.mainAreaTours, R.id.mainAreaNumber, "H-101"),
                R.id.mainAreaTourAreaStatusImage));
        assertEquals(R.drawable.red_circle, imageOf(row(chooser, R.id.mainAreaTours, R.id.mainAreaNumber, "H-102"),
                R.id.mainAreaTourAreaStatusImage));
    }

    /** Breaks on area tours: a break on the registration screen, then one with the area detail screen's break button. */
    @Test
    public void breakOnRegistrationAndAreaDetailScreen() throws Exception {
        // chooser() builds a fresh synced dashboard, so no earlier test's entries are in the
        // store.
        RegistrationActivity registration = openArea(chooser(), "H-101");
        tap(registration, R.id.startstopStart);
        // startbreakBreak begins a break (PAUSE_START) and startbreakStart ends it (PAUSE_STOP).
        tap(registration, R.id.startbreakBreak);
        tap(registration, R.id.startbreakStart);

        // Tapping the date field opens the area detail screen, which is then built with follow().
        tap(registration, R.id.mainDateView);
        HistoryAreaTourRegistrationDetailActivity detail = follow(registration, HistoryAreaTourRegistrationDetailActivity.class);
        // The detail screen's break button toggles: the first tap begins a break and the second
        // ends it, which gives the second PAUSE_START and PAUSE_STOP pair in the expected list.
        tap(detail, R.id.defaultRegistrationBreak);
        tap(detail, R.id.defaultRegistrationBreak);
        // STOP is still accepted on the registration screen after the detail screen's break has
        // ended, so the run closes normally.
        tap(registration, R.id.startstopStop);

        assertEquals(Arrays.asList(START, PAUSE_START, PAUSE_STOP, PAUSE_START, PAUSE_STOP, STOP),
                entries(registration, AreaScheduleEntryDo.class));
    }

    /** The area detail screen lists the stops of all its parts with their delivery details. */
    @Test
    public void areaDetailListsStopsOfAllParts() throws Exception {
        RegistrationActivity registration = openArea(chooser(), "H-101");

        tap(registration, R.id.mainDateView);
        HistoryAreaTourRegistrationDetailActivity detail = follow(registration, HistoryAreaTourRegistrationDetailActivity.class);

        // The header is built as "layer - shortcut (date)", and the date is today's in FormUtil's
        // format, so the test computes it at run time.
        assertEquals("Zeitung - H-101 (" + FormUtil.formatDate(new Date()) + ")",
                ((TextView) detail.findViewById(R.id.defaultRegistrationText)).getText().toString());
        // The scroll view holds a single table, and each child of that table is one stop row.
        ViewGroup table = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.defaultRegistrationScroll)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            rows.add(((TextView) table.getChildAt(i).findViewById(R.id.historyareatourRowText)).getText().toString());
        }
        // Each row's text is the stop type, with its number after a colon when there is one, then
        // any name, the street, the district, and country, postcode and city. The four rows come
        // from all of the area's parts, in this order.
        assertEquals(Arrays.asList(
                "Abonnement: ABO-10234\nHerr Albers\nGeibelstraße 14\nSüdstadt\nDE 30171 Hannover",
                "Brief: BR-55810\nFrau Meier\nGeibelstraße 30b\nSüdstadt\nDE 30171 Hannover",
                "Paket\nStolzestraße 3\nSüdstadt\nDE 30171 Hannover",
                "Anlaufstelle\nStolzestraße 21\nSüdstadt\nDE 30171 Hannover"), rows);
        // The first and third rows carry the objection_vip image and the fourth the attribute_vip
        // image.
        assertEquals(R.drawable.objection_vip, imageOf(table.getChildAt(0), R.id.historyareatourRowImage));
        // The second row's image view is hidden, so its visibility is checked instead of its
        // drawable.
        assertEquals(View.GONE, table.getChildAt(1).findViewById(R.id.historyareatourRowImage).getVisibility());
        assertEquals(R.drawable.objection_vip, imageOf(table.getChildAt(2), R.id.historyareatourRowImage));
        assertEquals(R.drawable.attribute_vip, imageOf(table.getChildAt(3), R.id.historyareatourRowImage));
    }

    /** A long press on an area row offers its route, shown as a PDF that PdfProvider serves. */
    @Test
    public void longPressOnAreaShowsRoutePdf() throws Exception {
        RegistrationChooseActivity chooser = chooser();
        View areaRow = row(chooser, R.id.mainAreaTours, R.id.mainAreaNumber, "H-101");

        // The long press opens a context menu as an AlertDialog, and idle() lets it appear before
        // ShadowDialog reads the latest dialog.
        areaRow.performLongClick();
        TestSupport.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu's first item is the show-route entry, and clicking it makes the chooser start a
        // viewer.
        assertEquals(chooser.getString(R.string.showRoute), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        TestSupport.idle();

        // The viewer intent is ACTION_VIEW with a PDF type and a content URI whose authority is
        // the PdfProvider class name.
        Intent view = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(PdfProvider.class.getName(), uri.getAuthority());
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF bytes decode without
        // loss for the startsWith and contains checks.
        String served = new String(chooser.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.ISO_8859_1);
        // (not closed: closing a descriptor needs java.io opened to Robolectric on this JVM)
        assertTrue(served.startsWith("%PDF"));
        // The route PDF carries the area's shortcut and route name as plain text.
        assertTrue(served.contains("Route H-101 Suedstadt Nord"));
        // A null projection asks the provider for its default columns, and try-with-resources
        // closes the cursor.
        try (Cursor cursor = chooser.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            // The provider reports the URI's path as the file's display name.
            assertEquals(uri.getPath(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }
}
