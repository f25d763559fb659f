package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.click;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.drawable;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.pickDate;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.pickTime;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.select;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.CommunicationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DiseaseCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.EquipmentCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HolidayCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.RemainFetchingCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationRequestSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CorrectionObjectSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.LoanObjectSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.PickupAreaSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.DelivererType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.HolidayType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.proto.Mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import stubs.server.StubServer;
import stubs.server.StubView;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private static final LocalDate HOLIDAY_FROM = LocalDate.now().plusYears(1).withMonth(3).withDayOfMonth(2);

    /** Opens the requests tile with the loan objects, pickup areas and correction objects synced. */
    private static CommunicationActivity requests() throws IOException {
        DashBoardActivity dashboard = Screens.dashboard();
        Context context = dashboard.getApplication();
        new LoanObjectSyncJob().execute(context);
        new PickupAreaSyncJob().execute(context);
        new CorrectionObjectSyncJob().execute(context);
        return Screens.tap(dashboard, R.string.requests);
    }

    private static void newRequest(CommunicationActivity activity, int typeButton) {
        click(activity, R.id.requestOverviewNewRegistration);
        click(activity, typeButton);
    }

    /**
     * Sends the form; on success the confirmation shows the type, still after another tab and back,
     * and leads back to the overview.
     */
    private static void send(CommunicationActivity activity, String comment, int title) {
        ((EditText) activity.findViewById(R.id.newRequest2BaseComment)).setText(comment);
        click(activity, R.id.newRequest2BaseSendRequest);
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.newRequestConfirmationTitle)).getText().toString());
        TabLayout tabs = activity.findViewById(R.id.main);
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.newRequestConfirmationTitle)).getText().toString());
        click(activity, R.id.newRequestConfirmationOverviewBack);
    }

    private static <T extends AbstractCommunicationRequestDo> List<T> local(Context context, Class<T> type) {
        CommunicationDao dao = CommunicationDaoImpl.newInstance(context, true);
        try {
            List<T> rows = new ArrayList<>(dao.fetchAll(type));
            if (type == CorrectionCommunicationRequestDo.class) {
                rows.forEach(row -> ((CorrectionCommunicationRequestDo) row).getCorrectionCommunicationRequestBreakTimes(dao));
            }
            return rows;
        } finally {
            dao.release();
        }
    }

    private static <T extends AbstractCommunicationRequestDo> T only(Context context, Class<T> type) {
        List<T> rows = local(context, type);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static long millis(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** One request of each kind, stored OPEN, confirmed, pushed, and back with the server's id. */
    @Test
    public void eachKindIsStoredOpenThenPushedAndGetsTheServerId() throws Exception {
        StubServer stub = TestSupport.server();
        CommunicationActivity activity = requests();
        Context context = activity.getApplication();

        newRequest(activity, R.id.newRequest1Holiday);
        pickDate(activity, R.id.newRequest2BaseFromView, HOLIDAY_FROM);
        pickDate(activity, R.id.newRequest2TillExtensionTillView, HOLIDAY_FROM.plusDays(4));
        send(activity, "Hochzeit", R.string.requestTypeHoliday);

        newRequest(activity, R.id.newRequest1Disease);
        pickDate(activity, R.id.newRequest2BaseFromView, LocalDate.now());
        pickDate(activity, R.id.newRequest2TillExtensionTillView, LocalDate.now().plusDays(2));
        Screens.takePhoto(activity, activity.findViewById(R.id.newRequest2DiseaseExtensionImage));
        send(activity, "Grippe", R.string.requestTypeDisease);

        newRequest(activity, R.id.newRequest1Correction);
        pickDate(activity, R.id.newRequest2BaseFromView, LocalDate.now().minusDays(4));
        select(activity, R.id.newRequest2CorrectionExtensionObject, activity.getString(R.string.area) + " Prospekt - H-205 - 1");
        click(activity, R.id.newRequest2CorrectionExtensionFromTimeView);
        pickTime(7, 0);
        click(activity, R.id.newRequest2CorrectionExtensionTillTimeView);
        pickTime(12, 30);
        click(activity, R.id.newRequest2CorrectionExtensionAddBreak);
        pickTime(9, 0);
        pickTime(9, 20);
        send(activity, "Stempeln vergessen", R.string.requestTypeCorrection);

        newRequest(activity, R.id.newRequest1Equipment);
        select(activity, R.id.newRequest2EquipmentChooseExtensionObject, "Regenjacke");
        ((EditText) activity.findViewById(R.id.newRequest2EquipmentAmountExtensionObject)).setText("2");
        send(activity, "Größe L", R.string.loanObject);

        newRequest(activity, R.id.newRequest1RemainFetching);
        select(activity, R.id.newRequest2RemainFetchingChooseExtensionObject, "H-205 - Bult");
        ((EditText) activity.findViewById(R.id.newRequest2RemainFetchingAmountTextExtensionObject)).setText("3 Kisten");
        send(activity, "Keller", R.string.remainFetching);

        List<AbstractCommunicationRequestDo> stored = new ArrayList<>();
        for (Class<? extends AbstractCommunicationRequestDo> type : List.of(HolidayCommunicationRequestDo.class, DiseaseCommunicationRequestDo.class,
                CorrectionCommunicationRequestDo.class, EquipmentCommunicationRequestDo.class, RemainFetchingCommunicationRequestDo.class)) {
            stored.add(only(context, type));
        }
        for (AbstractCommunicationRequestDo request : stored) {
            assertEquals(CommunicationRequestStatus.OPEN, request.getStatus());
            assertNull(request.getExternalId());
        }

        new CommunicationRequestSyncJob().execute(context);

        Map<String, Mobile.CommunicationRequest> server = StubView.requests(stub)
                .stream().collect(Collectors.toMap(Mobile.CommunicationRequest::getComment, Function.identity()));
        Mobile.CommunicationRequest holiday = server.get("Hochzeit");
        assertEquals(millis(HOLIDAY_FROM), holiday.getDate());
        assertEquals(millis(HOLIDAY_FROM.plusDays(4)), holiday.getHolidayCommunicationRequest().getEndDate());
        assertEquals(Mobile.HolidayCommunicationRequest.HolidayType.PAID, holiday.getHolidayCommunicationRequest().getHolidayType());
        Mobile.CorrectionCommunicationRequest correction = server.get("Stempeln vergessen").getCorrectionCommunicationRequest();
        assertEquals(420, correction.getFromTime());
        assertEquals(750, correction.getTillTime());
        assertTrue(correction.getHasHistoryAreaTour());
        assertEquals("Prospekt/H-205/1", correction.getLayer() + "/" + correction.getArea() + "/" + correction.getDeliveryRound());
        assertEquals(540, correction.getBreakTimes(0).getFromTime());
        assertEquals(560, correction.getBreakTimes(0).getTillTime());
        Mobile.AncillaryCommunicationRequest equipment = server.get("Größe L").getAncillaryCommunicationRequest();
        assertEquals(62, equipment.getAncillaryId());
        assertEquals(2, equipment.getAmount());
        Mobile.RemainFetchingCommunicationRequest remain = server.get("Keller").getRemainFetchingCommunicationRequest();
        assertEquals("H-205/Prospekt/3 Kisten", remain.getArea() + "/" + remain.getLayer() + "/" + remain.getAmountText());

        for (AbstractCommunicationRequestDo request : stored) {
            AbstractCommunicationRequestDo synced = local(context, request.getClass()).stream()
                    .filter(row -> request.getComment().equals(row.getComment())).findFirst().get();
            assertEquals(server.get(request.getComment()).getId(), synced.getExternalId());
        }
        // the photo went up, and the local copy stays although the server's echo leaves it out
        assertArrayEquals(only(context, DiseaseCommunicationRequestDo.class).getDisabilityCertification(),
                server.get("Grippe").getDiseaseCommunicationRequest().getDisabilityCertification().toByteArray());
    }

    /**
     * The request overview, with the correction the server created (area and layer in their own
     * fields), colours each request by status; opening one shows the server's answer.
     */
    @Test
    public void overviewColoursByStatusAndOpeningShowsTheAnswer() throws Exception {
        DashBoardActivity dashboard = Screens.dashboard();
        new CommunicationRequestSyncJob().execute(dashboard);
        CommunicationActivity activity = Screens.tap(dashboard, R.string.requests);

        TableLayout table = activity.findViewById(R.id.requestOverviewTable);
        assertEquals(3, table.getChildCount());
        String holiday = activity.getString(R.string.requestTypeHoliday);
        String correction = activity.getString(R.string.requestTypeCorrection);
        int[] colours = {R.drawable.dark_green_rounded_corner_border, R.drawable.dark_red_rounded_corner_border, R.drawable.orange_rounded_corner_border};
        String[] types = {holiday, correction, correction};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], text(table.getChildAt(i), R.id.requestOverviewEntryType));
            assertEquals(colours[i], drawable(table.getChildAt(i), R.id.requestOverviewEntryStatus));
        }

        table.getChildAt(0).performClick();
        TestSupport.idle();
        View screen = activity.getWindow().getDecorView();
        assertEquals(FormUtil.formatDate(new Date(millis(LocalDate.now().minusDays(9)))), text(screen, R.id.newRequest2BaseResponseDate));
        assertEquals("Disposition Hannover", text(screen, R.id.newRequest2BaseResponseUserName));
        assertEquals("<p>Genehmigt, gute Erholung!</p>",
                shadowOf((WebView) activity.findViewById(R.id.newRequest2BaseResponseComment)).getLastLoadDataWithBaseURL().data);
        assertEquals(activity.getString(R.string.holidayPaid), text(screen, R.id.newRequest2HolidayExtensionType));

        click(activity, R.id.newRequest2BaseOverviewBack);
        ((TableLayout) activity.findViewById(R.id.requestOverviewTable)).getChildAt(2).performClick();
        TestSupport.idle();
        Spinner object = activity.findViewById(R.id.newRequest2CorrectionExtensionObject);
        assertEquals(activity.getString(R.string.area) + " Prospekt H-205 1", String.valueOf(object.getSelectedItem()));
        assertEquals("05:00", text(screen, R.id.newRequest2CorrectionExtensionFromTime));
    }

    /** Sends the form and returns the toast it gave, or null if it got the confirmation. */
    private static String sendFails(CommunicationActivity activity) {
        ShadowToast.reset();
        click(activity, R.id.newRequest2BaseSendRequest);
        return activity.findViewById(R.id.newRequestConfirmationTitle) != null ? null : ShadowToast.getTextOfLatestToast();
    }

    /** Holiday (and disease): both dates needed; till on an earlier day is refused, the same day is not. */
    @Test
    public void fromTillChecks() throws Exception {
        CommunicationActivity activity = Screens.tap(Screens.dashboard(), R.string.requests);
        newRequest(activity, R.id.newRequest1Holiday);
        String noDates = activity.getString(R.string.newRequestErrorNoDates);

        assertEquals(noDates, sendFails(activity));
        pickDate(activity, R.id.newRequest2BaseFromView, HOLIDAY_FROM);
        assertEquals(noDates, sendFails(activity));
        pickDate(activity, R.id.newRequest2TillExtensionTillView, HOLIDAY_FROM.minusDays(1));
        assertEquals(activity.getString(R.string.newRequestErrorTillBeforeFromDate), sendFails(activity));
        assertTrue(local(activity, HolidayCommunicationRequestDo.class).isEmpty());
        pickDate(activity, R.id.newRequest2TillExtensionTillView, HOLIDAY_FROM);
        assertNull(sendFails(activity));
        assertEquals(millis(HOLIDAY_FROM), only(activity, HolidayCommunicationRequestDo.class).getTillDate().getTime());
    }

    /**
     * Correction: date and both times needed, till not before from (equal is fine), a tour or area
     * needed; a break whose end is not after its start asks for the end again.
     */
    @Test
    public void correctionChecks() throws Exception {
        CommunicationActivity activity = requests();
        newRequest(activity, R.id.newRequest1Correction);
        String noTimes = activity.getString(R.string.newRequestErrorCorrectionNoTimes);
        String noObject = activity.getString(R.string.newRequestErrorCorrectionNoObject);

        assertEquals(noTimes + "\n" + noObject, sendFails(activity));
        pickDate(activity, R.id.newRequest2BaseFromView, LocalDate.now().minusDays(5));
        click(activity, R.id.newRequest2CorrectionExtensionFromTimeView);
        pickTime(12, 0);
        click(activity, R.id.newRequest2CorrectionExtensionTillTimeView);
        pickTime(8, 0);
        assertEquals(activity.getString(R.string.newRequestErrorTillBeforeFromTime) + "\n" + noObject, sendFails(activity));
        click(activity, R.id.newRequest2CorrectionExtensionTillTimeView);
        pickTime(12, 0);
        assertEquals(noObject, sendFails(activity));

        select(activity, R.id.newRequest2CorrectionExtensionObject, activity.getString(R.string.tour) + " Tour Messe");
        click(activity, R.id.newRequest2CorrectionExtensionAddBreak);
        pickTime(10, 0);
        android.app.Dialog end = ShadowDialog.getLatestDialog();
        pickTime(9, 30);
        assertTrue(ShadowDialog.getLatestDialog() != end && ShadowDialog.getLatestDialog().isShowing());
        pickTime(10, 15);
        assertEquals(2, ((TableLayout) activity.findViewById(R.id.newRequest2CorrectionExtensionBreakDurationTable)).getChildCount());
        assertNull(sendFails(activity));

        CorrectionCommunicationRequestDo stored = only(activity, CorrectionCommunicationRequestDo.class);
        assertEquals("990 Tour Messe", stored.getTourId() + " " + stored.getTourName());
        assertEquals(Integer.valueOf(615), stored.getCorrectionCommunicationRequestBreakTimes(null).iterator().next().getTillTime());
    }

    /**
     * Equipment: a loan object and a valid amount needed; with pickup only objects with free stock
     * are offered and the amount cannot exceed it.
     */
    @Test
    public void equipmentChecks() throws Exception {
        DashBoardActivity dashboard = Screens.dashboard();
        CommunicationActivity activity = Screens.tap(dashboard, R.string.requests);
        newRequest(activity, R.id.newRequest1Equipment);
        EditText amount = activity.findViewById(R.id.newRequest2EquipmentAmountExtensionObject);
        amount.setText("");
        assertEquals(activity.getString(R.string.newRequestErrorEquipmentNoLoanObject) + "\n"
                + activity.getString(R.string.newRequestErrorEquipmentInvalidAmount), sendFails(activity));

        new LoanObjectSyncJob().execute(activity);
        click(activity, R.id.newRequest2BaseOverviewBack);
        for (int round = 0; round < 2; round++) {
            newRequest(activity, R.id.newRequest1Equipment);
            ((CompoundButton) activity.findViewById(R.id.newRequest2EquipmentPickupExtensionObject)).setChecked(true);
            TestSupport.idle();
            Spinner objects = activity.findViewById(R.id.newRequest2EquipmentChooseExtensionObject);
            List<String> offered = new ArrayList<>();
            for (int i = 0; i < objects.getCount(); i++) {
                offered.add(String.valueOf(objects.getItemAtPosition(i)));
            }
            if (round == 1) {
                // the two trailers are asked for already
                assertEquals(List.of("Regenjacke", "Zustelltasche"), offered);
                break;
            }
            assertEquals(List.of("Fahrradanhänger", "Regenjacke", "Zustelltasche"), offered);
            select(activity, R.id.newRequest2EquipmentChooseExtensionObject, "Fahrradanhänger");
            amount = activity.findViewById(R.id.newRequest2EquipmentAmountExtensionObject);
            amount.setText("3");
            assertEquals("", amount.getText().toString());
            amount.setText("2");
            assertNull(sendFails(activity));
            click(activity, R.id.newRequestConfirmationOverviewBack);
        }
        EquipmentCommunicationRequestDo stored = only(activity, EquipmentCommunicationRequestDo.class);
        assertEquals("63 2 true", stored.getLoanObjectId() + " " + stored.getAmount() + " " + stored.getPickup());
    }

    /** A plain deliverer is offered holiday, disease and correction only. */
    @Test
    public void plainDelivererGetsNoEquipmentOrRemainFetching() throws Exception {
        DashBoardActivity dashboard = Screens.dashboard();
        MainDao dao = MainDaoImpl.newInstance(dashboard, false);
        try {
            UserDo user = dao.getUserDo();
            user.setDelivererType(DelivererType.DELIVERER);
            dao.saveOrUpdate(user);
        } finally {
            dao.release();
        }
        CommunicationActivity activity = Screens.tap(dashboard, R.string.requests);
        click(activity, R.id.requestOverviewNewRegistration);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newRequest1Correction).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.newRequest1Equipment).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.newRequest1RemainFetching).getVisibility());
    }

    /**
     * The reply is matched by position: a request the server no longer knows (blank id) is
     * deleted, and the requests after it still get their own answers.
     */
    @Test
    public void requestTheServerNoLongerKnowsIsDeleted() throws Exception {
        StubServer stub = TestSupport.server();
        Context context = TestSupport.loginAndAccept();
        InternalStorageHandler storage = new InternalStorageHandler(context);
        Date day = new Date(millis(HOLIDAY_FROM));
        save(context, new HolidayCommunicationRequestDo(storage, day, "vergessen", CommunicationRequestStatus.OPEN, new Date(), null, null, null, null, false, day, HolidayType.PAID));
        new CommunicationRequestSyncJob().execute(context);
        assertEquals(4, StubView.requests(stub).size()); // and this one

        stub.reset();
        save(context, new DiseaseCommunicationRequestDo(storage, day, "neu", CommunicationRequestStatus.OPEN, new Date(), null, null, null, null, false, day, null));
        new CommunicationRequestSyncJob().execute(context);

        List<String> holidays = new ArrayList<>();
        local(context, HolidayCommunicationRequestDo.class).forEach(request -> holidays.add(request.getComment() + " " + request.getExternalId()));
        assertEquals(List.of("Familienfeier R-1"), holidays);
        DiseaseCommunicationRequestDo disease = only(context, DiseaseCommunicationRequestDo.class);
        assertEquals(StubView.requests(stub).stream().filter(r -> r.getComment().equals("neu")).findFirst().get().getId(), disease.getExternalId());
        List<String> corrections = new ArrayList<>();
        local(context, CorrectionCommunicationRequestDo.class).forEach(request -> corrections.add(request.getExternalId() + " " + request.getStatus()));
        assertEquals(List.of("R-2 DENIED", "R-3 OPEN"), corrections);
    }

    private static void save(Context context, AbstractCommunicationRequestDo request) {
        CommunicationDao dao = CommunicationDaoImpl.newInstance(context, false);
        try {
            dao.saveOrUpdate(request);
        } finally {
            dao.release();
        }
    }
}
