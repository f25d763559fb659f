/*
 * Runs the main service's background loop against a stub server and checks what one pass leaves
 * behind in the database, on the server and on the dashboard. Each test seeds the stub backend and
 * the local database, then calls runOnePass. runOnePass starts the service and polls the captured
 * log until the loop reports that it is going to sleep. The result is then read back through
 * fetch, which opens a fresh DAO for each read, and through warnings, which collects whatever the
 * loop logged as failing. freshProcess runs before and after every test, so a loop left running by
 * one test cannot write into the next one.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.RegistrationChooseActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.TermsAndConditionActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaSubstitutionRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DefaultScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.FormDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HolidayCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.LoanObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionMainCauseDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.PickupAreaDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticMonthDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourCorrectionObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UsedHolidaysPerYearDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.MainService;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationRequestSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.FormSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationMessageStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.HolidayType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;
import de.alrevio.peppergis.mobile.proto.Mobile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import stubs.server.StubServer;
import stubs.server.StubView;

@RunWith(RobolectricTestRunner.class)
public class SyncLoopTest {

    /**
     * Both runOnePass and warnings filter the captured log by this tag, so it must match the tag
     * the service logs with exactly; otherwise runOnePass waits out its full bound and fails.
     */
    private static final String LOOP_TAG = "PEPPER [job.MainService]";
    /**
     * One day in milliseconds, 24 × 60 × 60,000 = 86,400,000. The L suffix makes the product a
     * long.
     */
    private static final long DAY = 24 * 60 * 60_000L;

    /**
     * Set only by runOnePass and read by freshProcess to stop that loop. The service-restart test
     * builds its own instances and leaves this null.
     */
    private MainService service;

    /** The service keeps its instance and queued actions in static fields: each test starts as after a process start. */
    @Before
    @After
    public void freshProcess() throws InterruptedException {
        // JUnit makes a new test instance for each test, so this field is still null in the
        // @Before call. Only the @After call of a test that ran a pass does the teardown.
        if (service != null) {
            // onDestroy alone is not relied on to end the loop, so the looper thread is also
            // interrupted and then joined, with the join bounded at 10 s.
            service.onDestroy();
            // mServiceLooper is private, so it is read by reflection to reach the thread the loop
            // runs on.
            Thread loop = ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
            loop.interrupt();
            loop.join(10_000);
        }
        TestSupport.newProcess();
    }

    /**
     * With the dashboard open, the service's loop runs every job once against the server: the
     * office's changes (new tour, changed form, new message, answered request) reach the database,
     * the worked time reaches the server, old transmitted times are cleaned, the counters refresh.
     */
    @Test
    public void loopBringsServerChangesAndPushesWhatAppStored() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.loginAndAccept();
        Context context = RuntimeEnvironment.getApplication();
        Date yesterday = new Date(System.currentTimeMillis() - DAY);
        // The holiday request is written before the earlier sync below, so that sync can send it
        // to the server and the server can give it an id.
        TimeDao dao = TimeDaoImpl.newInstance(context, false);
        try {
            dao.saveOrUpdate(new HolidayCommunicationRequestDo(new InternalStorageHandler(context), yesterday, "Urlaub",
                    CommunicationRequestStatus.OPEN, new Date(), null, null, null, null, false, yesterday, HolidayType.PAID));
        } finally {
            dao.release();
        }
        // an earlier sync: the forms arrive, the request reaches the server
        new FormSyncJob().execute(context);
        new CommunicationRequestSyncJob().execute(context);

        // The own request is found by its comment "Urlaub", because its external id comes from the
        // server.
        HolidayCommunicationRequestDo request = ownRequest(context);
        // The answer reuses the request's external id, date and request date. The pass should then
        // move the local row from OPEN to ACCEPTED and store the responder's name.
        server.backend().putRequest(Mobile.CommunicationRequest.newBuilder().setId(request.getExternalId())
                .setDate(request.getDate().getTime()).setRequestDate(request.getRequestDate().getTime()).setComment("Urlaub")
                .setStatus(Mobile.CommunicationRequest.Status.ACCEPTED)
                .setResponse(Mobile.CommunicationRequestResponse.newBuilder().setResponseDate(System.currentTimeMillis())
                        .setResponseUserName("Disposition Hannover").setResponseComment("<p>Genehmigt</p>"))
                .setHolidayCommunicationRequest(Mobile.HolidayCommunicationRequest.newBuilder()
                        .setEndDate(request.getTillDate().getTime()).setHolidayType(Mobile.HolidayCommunicationRequest.HolidayType.PAID))
                .build());
        server.backend().putTour(Mobile.Tour.newBuilder().setId(1005).setVersion(1).setName("Tour Hafen").setDate(System.currentTimeMillis())
                .addTourParts(Mobile.TourPart.newBuilder().setId(10050).setVersion(1).setName("Gesamt")
                        .addStops(Mobile.Stop.newBuilder().setId(100501).setVersion(1).setName("Hafenamt")))
                .build());
        // Form 11 at version 4 has a sub-form "Abgabe". The assertions check that the stored
        // version and the stored proto bytes both reflect it.
        server.backend().putForm(Mobile.Form.newBuilder().setId(11).setVersion(4)
                .addSubForms(Mobile.SubForm.newBuilder().setName("Abgabe").addWidgets(Mobile.Widget.newBuilder().setKey("bemerkung")
                        .setName("Bemerkung").setEnabled(true).setVisible(true).setTextField(Mobile.TextField.getDefaultInstance())))
                .build());
        server.backend().putMessage(Mobile.CommunicationMessage.newBuilder().setId("M-9").setStatus(Mobile.CommunicationMessage.MessageStatus.NEW)
                .setDate(System.currentTimeMillis()).setTitle("Neue Route").setContent("<p>Ab morgen gilt die neue Route.</p>").build());

        // the deliverer's worked time of yesterday, and a transmitted run of long ago
        dao = TimeDaoImpl.newInstance(context, false);
        try {
            // Yesterday's run lasts one hour and is not yet transmitted. The pass must push it to
            // the server and mark both entries transmitted.
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.START, yesterday, false));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.STOP, new Date(yesterday.getTime() + 60 * 60_000L), false));
            // This run lies 100 days before yesterday. The cleaning cut-off is the 1st of the
            // previous month, at most about 62 days back, so the cleaning removes this run. The
            // assertion below expects exactly 2 rows in total.
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.START, new Date(yesterday.getTime() - 100 * DAY), true));
            dao.saveOrUpdate(new DefaultScheduleEntryDo(ScheduleEntryType.STOP, new Date(yesterday.getTime() - 100 * DAY + 60_000L), true));
        } finally {
            dao.release();
        }

        // The dashboard is opened before the pass, so the open-message counter is shown and must
        // refresh from the pass's results.
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        runOnePass(context);

        // An empty string means no job logged a warning during the pass.
        assertEquals("", warnings());
        assertTrue(fetch(context, TourDo.class).stream().anyMatch(t -> t.getExternalId() == 1005L && "Tour Hafen".equals(t.getName())));
        FormDo form = fetch(context, FormDo.class).stream().filter(f -> f.getExternalId() == 11L).findFirst().get();
        assertEquals(4, (int) form.getVersion());
        assertEquals("Abgabe", Mobile.Form.parseFrom(form.getFormData()).getSubForms(0).getName());
        assertTrue(fetch(context, CommunicationMessageDo.class).stream().anyMatch(m -> "M-9".equals(m.getExternalId())));
        request = ownRequest(context);
        assertEquals(CommunicationRequestStatus.ACCEPTED, request.getStatus());
        assertEquals("Disposition Hannover", request.getResponseUserName());
        List<DefaultScheduleEntryDo> times = fetch(context, DefaultScheduleEntryDo.class);
        assertEquals(2, times.size());
        assertTrue(times.stream().allMatch(DefaultScheduleEntryDo::getTransmitted));
        // Yesterday's START is matched by its exact millisecond among every entry of every time
        // block the server received.
        assertTrue(server.backend().allTimes().getTimeDataBlocksList().stream()
                .anyMatch(b -> b.getEntriesList().stream().anyMatch(e -> e.getTime() == yesterday.getTime())));
        // Each of these kinds must have at least one row after a single pass, which shows the job
        // for that kind ran. The class name is the failure message.
        for (Class<? extends AbstractDo> synced : List.of(UsedHolidaysPerYearDo.class, AreaSubstitutionRequestDo.class, HistoryAreaTourDo.class,
                ObjectionMainCauseDo.class, ObjectionDo.class, TourCorrectionObjectDo.class, StatisticMonthDo.class, PickupAreaDo.class, LoanObjectDo.class)) {
            assertTrue(synced.getSimpleName(), !fetch(context, synced).isEmpty());
        }
        // Lets the main looper run the dashboard's pending UI updates before the counter is read.
        TestSupport.idle();
        TextView openMessages = dashboard.getDoubleEntryViews().get(0).findViewById(R.id.subtext2);
        // The expected text is the number of stored messages in OPEN state, for example "1" if
        // only M-9 is open.
        long open = fetch(context, CommunicationMessageDo.class).stream().filter(m -> m.getStatus() == CommunicationMessageStatus.OPEN).count();
        assertEquals(Long.toString(open), openMessages.getText().toString());
    }

    /**
     * After acceptance as on a device: the dashboard asks for the immediate sync before the service
     * it starts exists, then the service is created and its loop makes its first pass. The server
     * holds each tour pull until a second one comes, so syncs that run at once meet there. Both
     * syncs reach the server, and each item is stored once.
     */
    @Test
    public void immediateSyncAndFirstPassStoreEachItemOnce() throws Exception {
        StubServer server = TestSupport.server();
        TermsAndConditionActivity gate = TestSupport.loginAndAccept();
        Context context = RuntimeEnvironment.getApplication();
        // Its count reaches 0 only once two tour pulls have arrived. That proves the immediate
        // sync and the first pass both reached the server.
        CountDownLatch tourPulls = new CountDownLatch(2);
        StubView.holdTourPulls(server, tourPulls);
        try {
            // The dashboard is started from the intent that acceptance launched, so it requests
            // the immediate sync before the service exists.
            Robolectric.buildActivity(DashBoardActivity.class, shadowOf(gate).getNextStartedActivity()).setup();
            // Threads alive before the pass are recorded so the sync threads started afterwards
            // can be joined before counting rows.
            Set<Thread> before = TestSupport.threads();
            runOnePass(context);
            TestSupport.joinThreadsSince(before);
        } finally {
            // The hold is cleared even on failure, so no later pull blocks waiting for a second
            // one.
            StubView.holdTourPulls(server, null);
        }

        assertEquals(0, tourPulls.getCount());
        int[] counts = StubView.firstSyncCounts(server);
        // Each count must equal what the server offered in its first sync. A second copy written
        // by the concurrent sync would make a count larger.
        assertEquals(counts[0], fetch(context, TourDo.class).size());
        assertEquals(counts[1], fetch(context, FormDo.class).size());
        assertEquals(counts[2], fetch(context, HistoryAreaTourDo.class).size());
        assertEquals(counts[3], fetch(context, LoanObjectDo.class).size());
        assertEquals(StubView.messages(server).size(), fetch(context, CommunicationMessageDo.class).size());
        assertEquals(StubView.objections(server).size(), fetch(context, ObjectionDo.class).size());
        // the tours tile opens on what was stored
        Robolectric.buildActivity(RegistrationChooseActivity.class).setup();
    }

    /** A job that fails (here on a request the server sends without its kind) is logged; the pass goes on and the loop stays. */
    @Test
    public void failingJobLeavesLoopRunning() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.loginAndAccept();
        Context context = RuntimeEnvironment.getApplication();
        // This request has an id and a comment but no request kind, which makes the request sync
        // job fail during the pass.
        server.backend().putRequest(Mobile.CommunicationRequest.newBuilder().setId("R-9").setComment("ohne Art").build());

        runOnePass(context);

        // The warning must name the failing job's class. The whole warning text is the failure
        // message, so an unexpected failure shows its stack.
        assertTrue(warnings(), warnings().contains(CommunicationRequestSyncJob.class.getName()));
        // Exactly one warning line, so no other job failed.
        assertEquals(1, warnings().split("\n").length);
        // Loan objects are stored by another job, so rows here show the pass went on despite the
        // failure.
        assertTrue(!fetch(context, LoanObjectDo.class).isEmpty());
        assertTrue(((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread().isAlive());
    }

    /** A service stopped and started again in the same process runs the actions queued while it was gone. */
    @Test
    public void serviceStoppedAndStartedAgainRunsTheActionsQueuedMeanwhile() {
        // Creating and destroying first leaves the process with no running service instance.
        Robolectric.buildService(MainService.class).create().destroy();
        List<MainService> ranOn = new LinkedList<>();
        // No instance exists at this point, so the action is queued.
        MainService.executeOnMainService(ranOn::add);
        MainService again = Robolectric.buildService(MainService.class).create().get();
        // By the time create returns, the queued action has run exactly once, on the new instance.
        assertEquals(List.of(again), ranOn);
    }

    /** Starts the service as the system does and waits (bounded) until the loop's first pass is done. */
    private void runOnePass(Context context) throws InterruptedException {
        // startCommand with flags 0 and start id 1 starts the loop as a system start does. The
        // instance is kept so freshProcess can stop it.
        service = Robolectric.buildService(MainService.class, new Intent(context, MainService.class)).create().startCommand(0, 1).get();
        // The bound is 60 s, polled every 50 ms. A loop that never logs "Sleeping for" fails the
        // test instead of hanging it.
        long end = System.currentTimeMillis() + 60_000;
        while (ShadowLog.getLogsForTag(LOOP_TAG).stream().noneMatch(l -> l.msg != null && l.msg.startsWith("Sleeping for"))) {
            assertTrue("the loop's first pass did not end", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The loop's warnings, one a line, each with the failing job's stack. */
    private static String warnings() {
        // Stack trace line breaks are replaced with spaces so each warning stays one line. The
        // failing-job test counts warnings by splitting on line breaks. With no warnings the
        // result is "".
        return ShadowLog.getLogsForTag(LOOP_TAG).stream().filter(l -> l.type == Log.WARN)
                .map(l -> l.msg + " " + Log.getStackTraceString(l.throwable).replace('\n', ' ')).collect(Collectors.joining("\n"));
    }

    private static HolidayCommunicationRequestDo ownRequest(Context context) {
        return fetch(context, HolidayCommunicationRequestDo.class).stream().filter(r -> "Urlaub".equals(r.getComment())).findFirst().get();
    }

    /**
     * A new DAO is opened for each read and released in finally. The rows are copied into a new
     * list before the release.
     */
    private static <T extends AbstractDo> List<T> fetch(Context context, Class<T> type) {
        TimeDao dao = TimeDaoImpl.newInstance(context, true);
        try {
            return new LinkedList<>(dao.fetchAll(type));
        } finally {
            dao.release();
        }
    }
}
