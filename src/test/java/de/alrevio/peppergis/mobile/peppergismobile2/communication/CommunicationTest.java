/*
 * Drives the communication screens (messages, objections and area substitution offers) through
 * Robolectric, against the server that TestSupport.server() starts and resets. Each test runs the
 * relevant sync jobs directly on the test thread to store the server's data locally, then opens
 * CommunicationActivity from the dashboard through Screens and clicks rows and buttons. Three
 * places are checked: the rendered views, the rows read back through the DAOs, and the server's
 * records as StubView exposes them. The private helpers open a DAO, read, and release it in
 * finally, so no DAO outlives a helper call.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.click;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.drawable;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.CommunicationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaSubstitutionRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageAttachmentDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionHistoryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.MainService;
import de.alrevio.peppergis.mobile.peppergismobile2.job.activity.MessageActivityRefreshJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationAreaSubstitutionSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationMessageSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.ObjectionCauseSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.ObjectionSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.AreaSubstitutionResponseStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationMessageStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ObjectionHistoryStatus;
import de.alrevio.peppergis.mobile.proto.Mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubServer;
import stubs.server.StubView;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    /**
     * Reads every stored message and loads each one's attachments while the DAO is still open.
     * Callers can then read them after release with getAttachments(null), as the first test does
     * at its end.
     */
    private static List<CommunicationMessageDo> messages(Context context) {
        CommunicationDao dao = CommunicationDaoImpl.newInstance(context, true);
        try {
            List<CommunicationMessageDo> messages = dao.fetchAllMessages();
            messages.forEach(message -> message.getAttachments(dao));
            return messages;
        } finally {
            dao.release();
        }
    }

    /**
     * Finds the server's record for one message id; get() throws NoSuchElementException, and so
     * fails the test, if the server has no such message.
     */
    private static Mobile.CommunicationMessage serverMessage(StubServer stub, String id) {
        return StubView.messages(stub).stream().filter(m -> m.getId().equals(id)).findFirst().get();
    }

    /** The file the app's provider names for the viewer's URI (its stream needs JDK internals here). */
    private static byte[] read(Context context, Intent view) throws Exception {
        // Only the display-name column is requested. new File(name).getName() keeps just the last
        // path part, and that name is looked up in the app's external cache directory.
        try (Cursor cursor = context.getContentResolver().query(view.getData(), new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // moveToFirst puts the cursor on the single row that the provider returns for the URI.
            cursor.moveToFirst();
            return Files.readAllBytes(new File(context.getExternalCacheDir(), new File(cursor.getString(0)).getName()).toPath());
        }
    }

    /**
     * The messages tile lists the server's messages, red while unread; opening one marks it
     * viewed (READ at the server after the next sync, content kept), and its attachments open: the
     * image through the FileProvider, the PDF through the PdfProvider.
     */
    @Test
    public void messagesListOpenAndAttachments() throws Exception {
        // server() resets what earlier tests in this JVM pushed, so the message statuses seen
        // below are the seeded ones.
        StubServer stub = TestSupport.server();
        DashBoardActivity dashboard = Screens.dashboard();
        Context context = dashboard.getApplication();
        // The sync runs synchronously on the test thread, so the messages are stored before the
        // tile is tapped and the overview is built from them.
        new CommunicationMessageSyncJob().execute(context);
        CommunicationActivity activity = Screens.tap(dashboard, R.string.messages);

        TableLayout table = activity.findViewById(R.id.messagesOverviewTable);
        // The rows come in a fixed order: the welcome message first and the bags message last. The
        // status border is light green for the welcome message and dark red for the unread bags
        // message.
        assertEquals(3, table.getChildCount());
        View welcome = table.getChildAt(0);
        View bags = table.getChildAt(2);
        assertEquals("Willkommen", text(welcome, R.id.messageOverviewEntryTitle));
        assertEquals(R.drawable.light_green_rounded_corner_border, drawable(welcome, R.id.messageOverviewEntryStatus));
        assertEquals("Neue Zustelltaschen", text(bags, R.id.messageOverviewEntryTitle));
        assertEquals(R.drawable.dark_red_rounded_corner_border, drawable(bags, R.id.messageOverviewEntryStatus));

        // idle() runs what the click posted to the main looper, so the detail view is on screen
        // before the checks.
        bags.performClick();
        TestSupport.idle();
        // Only the local status has changed at this point. It is VIEWED, and nothing reaches the
        // server until the sync further down.
        assertEquals(CommunicationMessageStatus.VIEWED, messages(context).get(2).getStatus());
        View screen = activity.getWindow().getDecorView();
        assertEquals("Neue Zustelltaschen", text(screen, R.id.messagesSingleMessageTitle));
        // The WebView shadow records the last loadDataWithBaseURL call, so the body is checked as
        // the HTML the screen handed to the view.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.messagesSingleMessageContent)).getLastLoadDataWithBaseURL().data.contains("Zustelltaschen"));
        TableLayout attachments = activity.findViewById(R.id.messagesSingleTable);
        // Attachments are listed PDF first and image second, and the two clicks below rely on
        // those indices.
        assertEquals("ausgabeplan.pdf", text(attachments.getChildAt(0), R.id.messagesSingleMessageAttachmentText));
        assertEquals("tasche.png", text(attachments.getChildAt(1), R.id.messagesSingleMessageAttachmentText));

        attachments.getChildAt(1).findViewById(R.id.messagesSingleMessageAttachmentView).performClick();
        // The viewer intent is popped from the activity's started-activity list; its URI authority
        // must be the package name followed by .provider, the app's FileProvider.
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals(context.getPackageName() + ".provider", image.getData().getAuthority());
        // The server keeps the image as a data URL. Only the part after the first comma is
        // Base64-decoded and then compared byte for byte with the file behind the viewer's URI.
        String dataUrl = serverMessage(stub, "M-1").getAttachments(0).getContent().toStringUtf8();
        assertArrayEquals(Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1)), read(context, image));

        // The PDF goes to the PdfProvider authority with the MIME type set. Its server content is
        // raw bytes, not a data URL, so it is compared without decoding.
        attachments.getChildAt(0).findViewById(R.id.messagesSingleMessageAttachmentView).performClick();
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertEquals("de.alrevio.peppergis.mobile.peppergismobile2.provider.PdfProvider", pdf.getData().getAuthority());
        assertArrayEquals(serverMessage(stub, "M-1").getAttachments(1).getContent().toByteArray(), read(context, pdf));

        // The second sync pushes the local VIEWED state, and the server records it as READ.
        new CommunicationMessageSyncJob().execute(context);
        assertEquals(Mobile.CommunicationMessage.MessageStatus.READ, serverMessage(stub, "M-1").getStatus());
        // the server's echo carries id and status only: the stored message keeps the rest
        CommunicationMessageDo stored = messages(context).get(2);
        assertEquals(CommunicationMessageStatus.VIEWED, stored.getStatus());
        assertEquals("Neue Zustelltaschen", stored.getTitle());
        // getAttachments(null) returns the list that messages() already loaded with a live DAO;
        // two attachments show the echo did not wipe them.
        assertEquals(2, stored.getAttachments(null).size());
    }

    /** A message the server no longer has (blank id in its reply) goes, with its attachments. */
    @Test
    public void messageTheServerNoLongerHasIsDeleted() throws Exception {
        // loginAndAccept calls server() first, so the server state is reset before the extra
        // message is planted locally.
        Context context = TestSupport.loginAndAccept().getApplication();
        // The DAO flag is false here, where rows are written, and true in the helpers that only
        // read.
        CommunicationDao dao = CommunicationDaoImpl.newInstance(context, false);
        try {
            InternalStorageHandler storage = new InternalStorageHandler(context);
            // M-9 is an external id the server does not have, so the server's reply for it carries
            // a blank id.
            CommunicationMessageDo gone = new CommunicationMessageDo(storage, new Date(), "Zurückgezogen", "<p>-</p>",
                    CommunicationMessageStatus.OPEN, "M-9", null);
            dao.saveOrUpdate(gone);
            // The attachment is saved after its message and refers to it. The count check at the
            // end shows whether it was deleted together with the message.
            dao.saveOrUpdate(new CommunicationMessageAttachmentDo(storage, "plan.pdf", new byte[] {1}, "application/pdf", gone));
        } finally {
            dao.release();
        }

        // The sync sends the local messages and applies the reply; the blank entry for M-9 deletes
        // both the message and its attachment.
        new CommunicationMessageSyncJob().execute(context);

        List<String> ids = new ArrayList<>();
        messages(context).forEach(message -> ids.add(message.getExternalId()));
        // Only the three seeded messages remain, in the order fetchAllMessages returns them. The
        // first test's get(2) relies on this same order putting M-1 last.
        assertEquals(List.of("M-3", "M-2", "M-1"), ids);
        CommunicationDao check = CommunicationDaoImpl.newInstance(context, true);
        try {
            // Two attachment rows remain, and the first test shows both belong to M-1. So the
            // planted attachment was removed with its message.
            assertEquals(2, check.fetchAll(CommunicationMessageAttachmentDo.class).size());
        } finally {
            check.release();
        }
    }

    /**
     * A new message while the overview is open: the main service's refresh job calls the
     * screen from its own thread, and the screen rebuilds the list on the UI thread.
     */
    @Test
    public void newMessageShowsOnTheOpenOverview() throws Exception {
        // as in a fresh process (static state outlives tests): the system creates the service first
        TestSupport.newProcess();
        // The service object is kept so that the worker thread below can fetch the refresh job
        // from this same instance.
        MainService service = Robolectric.buildService(MainService.class).create().get();
        try {
            DashBoardActivity dashboard = Screens.dashboard();
            Context context = dashboard.getApplication();
            CommunicationActivity activity = Screens.tap(dashboard, R.string.messages);
            TableLayout table = activity.findViewById(R.id.messagesOverviewTable);
            // No sync has run yet, so the overview starts empty; the three rows can only appear
            // through the refresh job.
            assertEquals(0, table.getChildCount());

            // An exception or failed assertion on the worker thread would not fail the test by
            // itself. It is caught into this reference and checked after join.
            AtomicReference<Throwable> failure = new AtomicReference<>();
            // A plain thread, not the main looper, so the refresh job reaches the screen from a
            // background thread, as the main service's jobs do.
            Thread jobThread = new Thread(() -> {
                try {
                    new CommunicationMessageSyncJob().execute(context);
                    service.getJob(MessageActivityRefreshJob.class).execute(context);
                } catch (Throwable e) {
                    failure.set(e);
                }
            });
            jobThread.start();
            // After join, both jobs have finished and any work the screen posted to the main
            // looper is queued. idle() then runs it so the rebuilt table can be checked.
            jobThread.join();
            assertNull(failure.get());
            TestSupport.idle();

            // The rows appear without reopening the screen, in the same order as in the first
            // test, with the bags message last.
            assertEquals(3, table.getChildCount());
            assertEquals("Neue Zustelltaschen", text(table.getChildAt(2), R.id.messageOverviewEntryTitle));
        } finally {
            // newProcess runs again in finally, so the statics this test's service set cannot leak
            // into later tests, even when an assertion fails.
            TestSupport.newProcess();
        }
    }

    /**
     * Finds the stored objection by external id and loads its histories while the DAO is open.
     * get() fails the test when no row matches.
     */
    private static ObjectionDo objection(Context context, long externalId) {
        ObjectionDao dao = ObjectionDaoImpl.newInstance(context, true);
        try {
            ObjectionDo objection = dao.fetchAll(ObjectionDo.class).stream().filter(o -> o.getExternalId() == externalId).findFirst().get();
            objection.getHistories(dao);
            return objection;
        } finally {
            dao.release();
        }
    }

    /**
     * The objections awaiting the deliverer; opening one shows its details and image; an
     * answer with text and a new photo is stored, pushed at once and comes back with the server's id.
     */
    @Test
    public void objectionOpenAndAnswerWithPhoto() throws Exception {
        StubServer stub = TestSupport.server();
        DashBoardActivity dashboard = Screens.dashboard();
        Context context = dashboard.getApplication();
        // Both syncs run on the test thread before the tab opens, so the objection overview is
        // built from the stored rows.
        new ObjectionCauseSyncJob().execute(context);
        new ObjectionSyncJob().execute(context);
        CommunicationActivity activity = Screens.tap(dashboard, R.string.objections);

        TableLayout table = activity.findViewById(R.id.objectionOverviewTable);
        // Two objections await the deliverer. Row 1 is the one with external id 4001; its date
        // line ends with the place, and it is unread, hence dark red.
        assertEquals(2, table.getChildCount());
        View albers = table.getChildAt(1);
        assertTrue(text(albers, R.id.objectionOverviewEntryDate).endsWith("Hannover, Geibelstraße"));
        assertEquals(R.drawable.dark_red_rounded_corner_border, drawable(albers, R.id.objectionOverviewEntryStatus));

        // Opening the objection sets its viewed flag in the database, which a fresh DAO read
        // confirms.
        albers.performClick();
        TestSupport.idle();
        assertTrue(objection(context, 4001).getViewed());
        View screen = activity.getWindow().getDecorView();
        assertEquals(activity.getString(R.string.subscription), text(screen, R.id.objectionViewTypeCaption1));
        assertEquals("ABO-10234", text(screen, R.id.objectionViewTypeValue1));
        assertEquals("Peter Albers", text(screen, R.id.objectionViewPersonalNameText));
        assertEquals("NZ", text(screen, R.id.objectionViewCause));
        assertEquals("NZ-BK", text(screen, R.id.objectionViewSubCause));
        assertTrue(text(screen, R.id.objectionViewDescription).startsWith("Zeitung fehlte am Samstag."));
        // The first child of the image container is an ImageButton, the objection's image shown on
        // the detail screen.
        ViewGroup image = activity.findViewById(R.id.objectionImage);
        assertTrue(image.getChildAt(0) instanceof ImageButton);

        // The new photo becomes the objection's image. After the push below, the local and server
        // images must match and imageChanged must be false.
        Screens.takePhoto(activity, image);
        click(activity, R.id.objectionViewNewEntry);
        // The latest dialog is the new-entry form the click opened. Confirming it stores the
        // answer and pushes it at once, with no separate sync call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.objectionNewEntryDescription)).setText("Zeitung lag im Hof.");
        dialog.findViewById(R.id.objectionNewEntryCheck).performClick();
        TestSupport.idle();

        // The answered objection leaves the overview, so one row remains.
        assertEquals(1, ((TableLayout) activity.findViewById(R.id.objectionOverviewTable)).getChildCount());
        Mobile.Objection server = StubView.objections(stub).stream().filter(o -> o.getId() == 4001).findFirst().get();
        // The answer is the last history entry on the server, and its status is
        // CLARIFICATION_CONTROLLER. Its description is the previous description, a blank line, the
        // localized responseOfDeliverer label, a colon and space, then the typed text.
        Mobile.ObjectionHistory answer = server.getObjectionHistories(server.getObjectionHistoriesCount() - 1);
        assertEquals(Mobile.ObjectionHistory.ObjectionStatus.CLARIFICATION_CONTROLLER, answer.getStatus());
        assertEquals("Zeitung fehlte am Samstag. Bitte Stellungnahme.\n\n" + activity.getString(R.string.responseOfDeliverer)
                + ": Zeitung lag im Hof.", answer.getDescription());
        assertEquals("NZ", answer.getCause());
        ObjectionDo local = objection(context, 4001);
        // The server's image equals the local one, so the new photo went up with the answer.
        assertArrayEquals(local.getImage(), server.getImage().toByteArray());
        assertFalse(local.getImageChanged());
        ObjectionHistoryDo stored = local.getHistories(null).stream()
                .filter(h -> h.getStatus() == ObjectionHistoryStatus.CLARIFICATION_CONTROLLER).findFirst().get();
        // The locally stored history carries the id from the server's reply; it is boxed here to
        // match the Long field.
        assertEquals(Long.valueOf(answer.getId()), stored.getExternalId());
    }

    /**
     * The offers tab; yes or no on an open offer is stored, the offer can no longer be
     * opened, and the answer reaches the server with the next sync.
     */
    @Test
    public void areaSubstitutionAnsweredYesAndNo() throws Exception {
        StubServer stub = TestSupport.server();
        Context context = Screens.dashboard().getApplication();
        // Offers are synced first, so the tab shows the server's seeded area substitution
        // requests.
        new CommunicationAreaSubstitutionSyncJob().execute(context);
        // The activity is opened straight on the offers tab's overview through intent extras, not
        // by tapping a dashboard tile.
        CommunicationActivity activity = Screens.open(new Intent(context, CommunicationActivity.class)
                .putExtra(CommunicationActivity.TAB_KEY, CommunicationActivity.Tab.AREA_SUBSTITUTION)
                .putExtra(CommunicationActivity.VIEW_KEY, CommunicationActivity.AreaSubstitutionView.OVERVIEW));

        TableLayout table = activity.findViewById(R.id.areaSubstitutionOverviewTable);
        // Row 0 is still open (light blue). Row 2 is already answered (light green) and has no
        // click listener, so it cannot be opened.
        assertEquals(R.drawable.light_blue_rounded_corner_border, drawable(table.getChildAt(0), R.id.areaSubstitutionOverviewEntryStatus));
        assertEquals(R.drawable.light_green_rounded_corner_border, drawable(table.getChildAt(2), R.id.areaSubstitutionOverviewEntryStatus));
        assertFalse(table.getChildAt(2).hasOnClickListeners());
        // Opening row 0 shows its area. Yes confirms it and returns to the overview; the table is
        // looked up anew before row 1 is opened and refused with No.
        table.getChildAt(0).performClick();
        assertEquals("H-110 - Kleefeld", text(activity.getWindow().getDecorView(), R.id.areaSubstitutionViewArea));
        click(activity, R.id.areaSubstitutionViewYesButton);
        ((TableLayout) activity.findViewById(R.id.areaSubstitutionOverviewTable)).getChildAt(1).performClick();
        click(activity, R.id.areaSubstitutionViewNoButton);

        table = activity.findViewById(R.id.areaSubstitutionOverviewTable);
        // Yes turns a row orange and No dark red, and an answered row loses its click listener, so
        // each offer can be answered once.
        assertEquals(R.drawable.orange_rounded_corner_border, drawable(table.getChildAt(0), R.id.areaSubstitutionOverviewEntryStatus));
        assertEquals(R.drawable.dark_red_rounded_corner_border, drawable(table.getChildAt(1), R.id.areaSubstitutionOverviewEntryStatus));
        assertFalse(table.getChildAt(0).hasOnClickListeners());

        // The answers reach the server only with this sync, where they show as RESPONSE_CONFIRMED
        // and RESPONSE_REJECTED.
        new CommunicationAreaSubstitutionSyncJob().execute(context);
        List<Mobile.AreaSubstitutionRequest> server = StubView.areaSubstitutions(stub);
        assertEquals(Mobile.AreaSubstitutionRequest.AreaSubstitutionResponseStatus.RESPONSE_CONFIRMED, server.get(0).getResponseStatus());
        assertEquals(Mobile.AreaSubstitutionRequest.AreaSubstitutionResponseStatus.RESPONSE_REJECTED, server.get(1).getResponseStatus());
        CommunicationDao dao = CommunicationDaoImpl.newInstance(context, true);
        try {
            List<AreaSubstitutionRequestDo> local = new ArrayList<>(dao.fetchAll(AreaSubstitutionRequestDo.class));
            // Local rows are sorted by external id so that indices 0 and 1 are compared, in that
            // order, with the first two entries of the server's list.
            local.sort((a, b) -> a.getExternalId().compareTo(b.getExternalId()));
            assertEquals(AreaSubstitutionResponseStatus.CONFIRMED, local.get(0).getResponseStatus());
            assertEquals(AreaSubstitutionResponseStatus.REJECTED, local.get(1).getResponseStatus());
        } finally {
            dao.release();
        }
    }
}
