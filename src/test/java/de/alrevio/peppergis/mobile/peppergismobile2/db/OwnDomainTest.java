/*
 * Tests that the app's own domain and utility code works against the real SQLite database that
 * Robolectric provides. One test writes a tour, a tour part, two stops, a service value and a time
 * window through one TourDao, releases it, then reads them back through a fresh DAO and checks
 * order, back-references and equality. One test logs in and checks the deliverer location kept on
 * the stored user. One test pins the default time zone to Europe/Berlin and checks TimeUtil's day,
 * week and month bounds across the spring clock change. Every DAO is released in a finally block,
 * and the time zone is restored the same way.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopServiceValueDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopTimeWindowDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourPartDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.Parcel;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GpsStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The app's own domain classes against the real SQLite: stops under their tour part, the user's Parcel, TimeUtil's periods. */
@RunWith(RobolectricTestRunner.class)
public class OwnDomainTest {

    /**
     * Only the name, tour part, sort order and external id change between stops, so two fixtures
     * differ only in those fields.
     */
    private static StopDo stop(String name, TourPartDo part, int sortOrder, long externalId) {
        return new StopDo(name, new Date(1_700_000_000_000L), part, false, null, null, 10, "Hof", null, "Info", false,
                null, null, null, 9.74, 52.37, GpsStatus.values()[0], 50, null, null, 3, externalId, 12L, sortOrder, 1,
                "DE", "30159", "Hannover", "Mitte", "Lavesstraße", "12", "a", "Kunde", "Kontakt", "0511 1");
    }

    @Test
    public void stopIsStoredUnderItsTourPartWithServiceValuesAndTimeWindows() {
        Context context = RuntimeEnvironment.getApplication();
        TourDao dao = TourDaoImpl.newInstance(context, false);
        Long partId;
        try {
            TourDo tour = new TourDo("Tour", new Date(), null, null, null, null, null, false, 1L, 1);
            dao.saveOrUpdate(tour);
            TourPartDo part = new TourPartDo("Teil", tour, 0, 10L, 1);
            dao.saveOrUpdate(part);
            StopDo second = stop("Zweiter", part, 2, 101L);
            StopDo first = stop("Erster", part, 1, 100L);
            // The stops are saved in the reverse of their sort order, so the first-position check
            // below can only pass if getStops orders by sortOrder rather than by insertion.
            dao.saveOrUpdate(second);
            dao.saveOrUpdate(first);
            dao.saveOrUpdate(new StopServiceValueDo(new InternalStorageHandler(context), "menge", "3", null, false, false, first, 1));
            dao.saveOrUpdate(new StopTimeWindowDo(450, 540, first));
            // The part's id is taken while the writing DAO is still open and is the only link the
            // reading DAO needs.
            partId = part.getId();
        } finally {
            // Release runs even if a save throws, so the database is not left held by this DAO.
            dao.release();
        }

        // A new DAO instance, opened with true, reads the rows back from the database instead of
        // from the objects written above.
        TourDao reader = TourDaoImpl.newInstance(context, true);
        try {
            List<StopDo> stops = reader.get(TourPartDo.class, partId).getStops(reader);
            assertEquals(2, stops.size());
            StopDo first = stops.get(0);
            assertEquals("Erster", first.getName());
            assertEquals(Integer.valueOf(1), first.getSortOrder());
            assertEquals(GpsStatus.values()[0], first.getGpsStatus());
            // The stop's tour part is resolved through the reader and must match the part the
            // stops were saved under.
            assertEquals(partId, first.getTourPart(reader).getId());
            StopServiceValueDo value = first.getStopServiceValues(reader).iterator().next();
            assertEquals("menge", value.getKey());
            assertEquals("3", value.getValue());
            StopTimeWindowDo window = first.getStopTimeWindows(reader).iterator().next();
            assertEquals(Integer.valueOf(450), window.getStart());
            // a stop loaded on its own is the same stop as the one in its part's list
            assertEquals(first, reader.get(StopDo.class, first.getId()));
            // Two different rows of the same part must not compare equal.
            assertNotEquals(first, stops.get(1));
        } finally {
            reader.release();
        }
    }

    @Test
    public void userKeepsTheDelivererLocationOfTheServersUserData() throws Exception {
        // Logging in stores the server's user data, and the expected city, street, external id and
        // latitude all come from that login fixture.
        TestSupport.loginAndAccept();
        MainDao dao = MainDaoImpl.newInstance(RuntimeEnvironment.getApplication(), true);
        try {
            Parcel location = dao.getUserDo().getDelivererLocation();
            assertEquals("Hannover", location.getCity());
            assertEquals("Lavesstraße", location.getStreet());
            assertEquals(Long.valueOf(501), location.getExternalId());
            // A delta of 1e-9 compares the double latitude without relying on exact floating-point
            // equality.
            assertEquals(52.3745, location.getLat(), 1e-9);
        } finally {
            dao.release();
        }
    }

    @Test
    public void periodsEndAtTheStartOfTheNextOne() {
        // The default time zone is process-wide, so the old value is kept and put back in finally,
        // and later tests are not affected.
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // Sunday 31 March 2024, 12:00: the day the clocks go forward
            Date sunday = new Date(1711879200000L);
            // With the hour lost that night, the day spans 23 × 3,600,000 = 82,800,000 ms.
            assertEquals(23 * 3600_000L, span(TimeUtil.getDayStartAndEnd(sunday, false)));
            // the week runs from Monday 25 March to Monday 1 April
            assertEquals(1711321200000L, TimeUtil.getWeekStartAndEnd(sunday, false).getElement1().getTime());
            // The week end minus the week start is 1711922400000 − 1711321200000 = 601,200,000 ms,
            // which is 167 hours: seven days minus the lost hour.
            assertEquals(1711922400000L, TimeUtil.getWeekStartAndEnd(sunday, false).getElement2().getTime());
            // March ends where April starts; inclusive ends are a millisecond earlier
            assertEquals(1711922400000L, TimeUtil.getMonthStartAndEnd(sunday, false).getElement2().getTime());
            // With true, the month ends at 1711922399999, one millisecond before April starts.
            // With false, it ends at April's start itself.
            assertEquals(1711922400000L - 1, TimeUtil.getMonthStartAndEnd(sunday, true).getElement2().getTime());
        } finally {
            TimeZone.setDefault(before);
        }
    }

    /**
     * Returns end minus start in milliseconds. When the end is exclusive, this is the full length
     * of the period.
     */
    private static long span(org.ralsarix.util.datatypes.Tupel<Date, Date> period) {
        return period.getElement2().getTime() - period.getElement1().getTime();
    }
}
