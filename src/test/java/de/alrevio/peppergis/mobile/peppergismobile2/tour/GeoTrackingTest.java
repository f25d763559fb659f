package de.alrevio.peppergis.mobile.peppergismobile2.tour;

import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.registration;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.serverAreaPositions;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.serverPositions;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.serverStop;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.fetch;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.status;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.stop;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.synced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourGeoTrackingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourGeoTrackingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.HistoryAreaTourSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TourSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.tracking.GeoTrackingService;
import de.alrevio.peppergis.mobile.peppergismobile2.job.tracking.HistoryAreaTourGeoTracker;
import de.alrevio.peppergis.mobile.peppergismobile2.job.tracking.TourGeoTracker;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GpsStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourObjectStatus;
import de.alrevio.peppergis.mobile.proto.Mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/** GPS tracking of a running tour or area, the perimeter stops, and the positions sent with the sync. */
@RunWith(RobolectricTestRunner.class)
public class GeoTrackingTest {

    /** The Bäckerei stop of Tour Nord, with a 50 m perimeter and a minimum stay of 120 s. */
    private static final double STOP_LAT = 52.3890;
    private static final double STOP_LON = 9.7302;

    /**
     * With a tour running, the service stores the fixes of the GPS provider; the perimeter
     * stop turns OK on entering and DONE on leaving after its minimum stay; the next sync sends the
     * positions and the stop's GPS state, and the sent positions are marked transmitted.
     */
    @Test
    public void runningTourStoresPositionsAndCompletesThePerimeterStop() throws Exception {
        Context context = synced();
        start(registration(context, 1001));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // started twice, as by its own start in onCreate and by the dashboard
        GeoTrackingService service = Robolectric.buildService(GeoTrackingService.class).create().startCommand(0, 1).startCommand(0, 2).get();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location(STOP_LAT, STOP_LON));
        TestSupport.idle();

        List<TourGeoTrackingDo> positions = fetch(context, TourGeoTrackingDo.class);
        assertEquals(1, positions.size());
        TourGeoTrackingDo position = positions.get(0);
        assertEquals(STOP_LON, position.getX(), 1e-9);
        assertEquals(STOP_LAT, position.getY(), 1e-9);
        assertEquals(GeoTrackingType.GPS, position.getType());
        // stored under its 30-second slot
        assertEquals(0, position.getDate().getTime() % 30000);
        Date entered = position.getDate();
        StopDo stop = stop(context, 100101);
        assertEquals(GpsStatus.OK, stop.getGpsStatus());
        assertEquals(entered, stop.getGpsEnterTime());
        assertEquals(TourObjectStatus.NOT_DONE, status(context, 100101));

        // the next fix, three minutes later, is 700 m away
        TourGeoTracker.INSTANCE.track(service, location(STOP_LAT + 0.0063, STOP_LON), GeoTrackingType.GPS,
                new Date(entered.getTime() + 180000));
        stop = stop(context, 100101);
        assertEquals(GpsStatus.DONE, stop.getGpsStatus());
        assertEquals(Integer.valueOf(180), stop.getGpsDuration());
        assertEquals(TourObjectStatus.DONE, status(context, 100101));

        new TourSyncJob().execute(context);
        TestSupport.idle();
        assertEquals(2, serverPositions(1001).size());
        Mobile.Stop sent = serverStop(1001, 100101);
        assertEquals(Mobile.Stop.GpsStatus.DONE, sent.getGpsStatus());
        assertEquals(entered.getTime(), sent.getGpsEnterTime());
        assertEquals(entered.getTime() + 180000, sent.getGpsExitTime());
        for (TourGeoTrackingDo stored : fetch(context, TourGeoTrackingDo.class)) {
            assertTrue(stored.getTransmitted());
        }
        assertFalse(stop(context, 100101).getChanged());

        // a stopped service listens no more
        service.onDestroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Positions are stored for the registration that runs (tour or area), not during a break, and
     * not with GPS switched off; the area sync sends them and marks them transmitted.
     */
    @Test
    public void positionsAreStoredOnlyWhileARegistrationRunsWithGpsOn() throws Exception {
        Context context = synced();
        new HistoryAreaTourSyncJob().execute(context);
        TestSupport.idle();
        fix(context, new Date());
        assertEquals(0, fetch(context, HistoryAreaTourGeoTrackingDo.class).size());

        Activity area = registration(context, RegistrationType.AREA, areaTour(context, 2001).getId());
        start(area);
        fix(context, new Date());
        assertEquals(1, fetch(context, HistoryAreaTourGeoTrackingDo.class).size());
        assertEquals(0, fetch(context, TourGeoTrackingDo.class).size());

        tap(area, R.id.startbreakBreak);
        fix(context, new Date());
        assertEquals(1, fetch(context, HistoryAreaTourGeoTrackingDo.class).size());
        tap(area, R.id.startbreakStart);
        fix(context, new Date());
        assertEquals(2, fetch(context, HistoryAreaTourGeoTrackingDo.class).size());

        setGpsActive(context, false);
        fix(context, new Date());
        assertEquals(2, fetch(context, HistoryAreaTourGeoTrackingDo.class).size());

        new HistoryAreaTourSyncJob().execute(context);
        TestSupport.idle();
        assertEquals(2, serverAreaPositions(2001).size());
        for (HistoryAreaTourGeoTrackingDo stored : fetch(context, HistoryAreaTourGeoTrackingDo.class)) {
            assertTrue(stored.getTransmitted());
        }
    }

    /**
     * The perimeter state machine: NONE turns OK inside the perimeter; OK turns DONE on leaving
     * after more than the minimum stay, or back to NONE on leaving sooner; network fixes and stops
     * without a perimeter change nothing.
     */
    @Test
    public void perimeterStopGoesFromNoneToOkToDoneOrBackToNone() throws Exception {
        Context context = synced();
        start(registration(context, 1001));
        long t0 = 1_800_000_000_000L;
        Location inside = location(STOP_LAT + 0.0004, STOP_LON);
        Location outside = location(STOP_LAT + 0.0005, STOP_LON);

        track(context, outside, GeoTrackingType.GPS, t0);
        assertGps(context, GpsStatus.NONE, null, null);
        track(context, inside, GeoTrackingType.NETWORK, t0);
        assertGps(context, GpsStatus.NONE, null, null);

        track(context, inside, GeoTrackingType.GPS, t0);
        assertGps(context, GpsStatus.OK, t0, null);
        track(context, inside, GeoTrackingType.GPS, t0 + 60000);
        assertGps(context, GpsStatus.OK, t0, null);
        // leaving after exactly the minimum stay does not count
        track(context, outside, GeoTrackingType.GPS, t0 + 120000);
        assertGps(context, GpsStatus.NONE, null, null);

        long t1 = t0 + 300000;
        track(context, inside, GeoTrackingType.GPS, t1);
        track(context, outside, GeoTrackingType.GPS, t1 + 121000);
        assertGps(context, GpsStatus.DONE, t1, t1 + 121000);
        assertEquals(Integer.valueOf(121), stop(context, 100101).getGpsDuration());
        track(context, inside, GeoTrackingType.GPS, t1 + 300000);
        assertGps(context, GpsStatus.DONE, t1, t1 + 121000);

        // the Apotheke stop has no perimeter
        track(context, location(52.3822, 9.7331), GeoTrackingType.GPS, t1 + 400000);
        assertEquals(GpsStatus.NONE, stop(context, 100102).getGpsStatus());
    }

    private static void assertGps(Context context, GpsStatus status, Long enter, Long exit) {
        StopDo stop = stop(context, 100101);
        assertEquals(status, stop.getGpsStatus());
        assertEquals(enter, stop.getGpsEnterTime() == null ? null : stop.getGpsEnterTime().getTime());
        assertEquals(exit, stop.getGpsExitTime() == null ? null : stop.getGpsExitTime().getTime());
    }

    private static void track(Context context, Location location, GeoTrackingType type, long time) {
        TourGeoTracker.INSTANCE.track(context, location, type, new Date(time));
    }

    /** A fix at the stop handed to both trackers, as the service hands each one on. */
    private static void fix(Context context, Date date) {
        TourGeoTracker.INSTANCE.track(context, location(STOP_LAT, STOP_LON), GeoTrackingType.GPS, date);
        HistoryAreaTourGeoTracker.INSTANCE.track(context, location(STOP_LAT, STOP_LON), GeoTrackingType.GPS, date);
    }

    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void start(Activity registration) throws InterruptedException {
        tap(registration, R.id.startstopStart);
    }

    /** Taps a registration button; its entries are ordered by time, so two taps must not share a millisecond. */
    private static void tap(Activity registration, int id) throws InterruptedException {
        registration.findViewById(id).performClick();
        TestSupport.idle();
        Thread.sleep(2);
    }

    private static void setGpsActive(Context context, boolean active) {
        MainDao dao = MainDaoImpl.newInstance(context, false);
        try {
            UserDo user = dao.getUserDo();
            user.setGpsActive(active);
            dao.saveOrUpdate(user);
        } finally {
            dao.release();
        }
    }

    private static HistoryAreaTourDo areaTour(Context context, long externalId) {
        for (HistoryAreaTourDo areaTour : fetch(context, HistoryAreaTourDo.class)) {
            if (areaTour.getExternalId() == externalId) {
                return areaTour;
            }
        }
        throw new AssertionError("no area tour " + externalId);
    }
}
