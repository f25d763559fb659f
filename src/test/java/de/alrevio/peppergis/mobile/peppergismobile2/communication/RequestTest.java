package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.click;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.pickDate;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.pickTime;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.drawable;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.select;
import static de.alrevio.peppergis.mobile.peppergismobile2.communication.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.EditText;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.CommunicationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DiseaseCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.EquipmentCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HolidayCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.RemainFetchingCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationRequestSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CorrectionObjectSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.LoanObjectSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.PickupAreaSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.proto.Mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    /** Sends the form; on success the confirmation shows the type and leads back to the overview. */
    private static void send(CommunicationActivity activity, String comment, int title) {
        ((EditText) activity.findViewById(R.id.newRequest2BaseComment)).setText(comment);
        click(activity, R.id.newRequest2BaseSendRequest);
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

    /** Job 14: one request of each kind, stored OPEN, confirmed, pushed, and back with the server's id. */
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
        assertTrue(server.get("Grippe").getDiseaseCommunicationRequest().getDisabilityCertification().size() > 0);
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
        assertNotNull(only(context, DiseaseCommunicationRequestDo.class).getDisabilityCertification());
    }

    /**
     * Job 15 and the correction the server created (area and layer in their own fields): the
     * overview colours each request by status; opening one shows the server's answer.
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
        assertEquals(FormUtil.formatDate(new Date(millis(LocalDate.now().minusDays(9)))), text(activity.getWindow().getDecorView(), R.id.newRequest2BaseResponseDate));
        assertEquals("Disposition Hannover", text(activity.getWindow().getDecorView(), R.id.newRequest2BaseResponseUserName));
        assertEquals("<p>Genehmigt, gute Erholung!</p>",
                shadowOf((WebView) activity.findViewById(R.id.newRequest2BaseResponseComment)).getLastLoadDataWithBaseURL().data);
        assertEquals(activity.getString(R.string.holidayPaid), text(activity.getWindow().getDecorView(), R.id.newRequest2HolidayExtensionType));

        click(activity, R.id.newRequest2BaseOverviewBack);
        ((TableLayout) activity.findViewById(R.id.requestOverviewTable)).getChildAt(2).performClick();
        TestSupport.idle();
        Spinner object = activity.findViewById(R.id.newRequest2CorrectionExtensionObject);
        assertEquals(activity.getString(R.string.area) + " Prospekt H-205 1", String.valueOf(object.getSelectedItem()));
        assertEquals("05:00", text(activity.getWindow().getDecorView(), R.id.newRequest2CorrectionExtensionFromTime));
    }
}
