/*
 * Runs as a foreground service that listens for GPS locations and passes them to each registered
 * GeoTracker on a 30-second grid. onCreate posts the foreground notification, loads the tracker
 * list and starts the service itself, which makes the system call onStartCommand. When
 * fine-location permission is granted, onStartCommand registers one listener. Each location
 * reaches a Tracker, whose checkTime decides whether it falls on or past the next grid slot. If it
 * does, the location goes to every GeoTracker stamped with that slot time. onDestroy unregisters
 * the listener.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.tracking;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.job.JobUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.NotificationUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

public class GeoTrackingService extends Service {

    /**
     * This is the grid spacing for forwarded locations: slots fall on epoch seconds that are
     * multiples of 30.
     */
    private static final long TRACKING_INTERVAL_SECONDS = 30L;

    private static final long MIN_TIME_BW_UPDATES = 3000; // milliseconds 3 seconds
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // meters

    /**
     * Filled once in onCreate; Tracker.track loops over it for every accepted location.
     */
    private List<GeoTracker> geoTrackers;

    private boolean destroyed = false;

    /**
     * Non-null while a GPS listener is registered; the null check in onStartCommand stops repeated
     * start commands from registering a second listener.
     */
    private Tracker gpsTracker;

    private List<Tupel<String, Tracker>> trackTupels = Arrays.asList(
            new Tupel<>(LocationManager.NETWORK_PROVIDER, new Tracker(GeoTrackingType.NETWORK)),
            new Tupel<>(LocationManager.GPS_PROVIDER, new Tracker(GeoTrackingType.GPS))
    );


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean permissionMissing = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

        // Without permission no listener is registered, and because gpsTracker stays null, a later
        // start command tries again.
        if (!permissionMissing && gpsTracker == null) {
            gpsTracker = new Tracker(GeoTrackingType.GPS);
            new LocationHelper().startListeningUserLocation(this, gpsTracker, LocationManager.GPS_PROVIDER);
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(GeoTrackingService.class, "Starting Geotracking-Service");

        JobUtil.createNotificationChannel(this);
        final Notification notification = JobUtil.createForeGroundServiceNotification(
                this,
            getResources().getString(R.string.geoTrackingServiceTitle),
            getResources().getString(R.string.geoTrackingServiceText));
        if (geoTrackers == null) {
            geoTrackers = initGeoTrackers();
        }

        startForeground(NotificationUtil.GEO_TRACKING_ID, notification);

        // Starting itself triggers onStartCommand, where the GPS listener is set up.
        ContextCompat.startForegroundService(this, new Intent(this, GeoTrackingService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the listener stops locations from reaching the tracker once the service ends;
        // clearing gpsTracker lets a later onStartCommand register again.
        if (gpsTracker != null && gpsTracker.locationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsTracker.locationListener);
        }
        gpsTracker = null;

        destroyed = true;
    }

    private List<GeoTracker> initGeoTrackers() {
        // Each accepted location goes to the tour tracker first and then to the history area
        // tracker.
        return Arrays.asList(TourGeoTracker.INSTANCE, HistoryAreaTourGeoTracker.INSTANCE);
    }

    /**
     * Declared as an inner class so it can read geoTrackers and pass the service as the Context;
     * it holds the last slot time for one provider type.
     */
    private class Tracker {

        private GeoTrackingType geoTrackingType;

        /**
         * Epoch milliseconds of the last slot a location was forwarded for; checkTime both reads
         * and advances it.
         */
        private long lastTrack;

        private LocationListener locationListener;

        public Tracker(GeoTrackingType geoTrackingType) {
            this.geoTrackingType = geoTrackingType;
            this.lastTrack = (System.currentTimeMillis() / 1000L / TRACKING_INTERVAL_SECONDS) * 1000L;
        }

        /**
         * Forwards only when checkTime returns a slot, and the Date passed on is that slot time,
         * not the location's own time.
         */
        public void track(Location lastLocation) {
            Long timeToTrackManual = checkTime(System.currentTimeMillis());

            if (timeToTrackManual != null) {
                Logger.info(GeoTrackingService.class, "Tracking event (" + geoTrackingType + "): " + lastLocation);

                for (GeoTracker geoTracker : geoTrackers) {
                    geoTracker.track(GeoTrackingService.this, lastLocation, geoTrackingType, new Date(timeToTrackManual));
                }
            }
        }

        /**
         * Rounds half up to whole seconds: 12,345,499 ms gives 12,345,000 and 12,345,500 gives
         * 12,346,000.
         */
        private long roundToSecond(long currentTimeInMillis) {
            long millisToRound = currentTimeInMillis % 1000;
            long secondsToRound = currentTimeInMillis / 1000;
            return (millisToRound >= 500 ?secondsToRound + 1 : secondsToRound) * 1000;
        }

        /**
         * Returns the slot to stamp a location with, or null to skip it. At 90,400 ms the time
         * rounds to 90 s, a multiple of 30, so lastTrack and the result both become 90,000. At
         * 95,000 ms the next slot, 120,000, is not yet overdue, so the result is null. If no
         * location rounds onto 120 s and one arrives at 125,000 ms, the slot is overdue and the
         * result is 125/30 = 4 times 30,000, which is 120,000.
         */
        private Long checkTime(long currentTimeInMillis) {

            Long timeToTrackManual = null;
            long timeToTrack = roundToSecond(currentTimeInMillis)/1000;

            if ((timeToTrack) % TRACKING_INTERVAL_SECONDS == 0) {
                this.lastTrack = timeToTrack * 1000;
                timeToTrackManual = this.lastTrack;
            }

            long nextDue = this.lastTrack + (TRACKING_INTERVAL_SECONDS*1000);

            // This catch-up path floors to the latest grid slot, so after a long gap skipped slots
            // are not replayed: with lastTrack at 90,000 and the time at 200,000, the result is
            // 180,000.
            if (timeToTrackManual == null && nextDue < currentTimeInMillis) {
                timeToTrackManual = ((currentTimeInMillis / 1000) / TRACKING_INTERVAL_SECONDS * 1000) * TRACKING_INTERVAL_SECONDS;
                this.lastTrack = timeToTrackManual;
            }

            return timeToTrackManual;
        }
    }


    private static class LocationHelper {

        /**
         * The listener is stored on the tracker before registering so onDestroy can remove it;
         * updates are requested with a 3-second minimum interval and no minimum distance.
         */
        public void startListeningUserLocation(Context context, final Tracker tracker, String provider) {
            boolean permissionMissing = ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            MyLocationListener locationListener = new MyLocationListener(tracker);
            tracker.locationListener = locationListener;
            locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
        }

    }

    /**
     * Static, so it reaches the service only through the Tracker it wraps; only onLocationChanged
     * does any work.
     */
    private static class MyLocationListener implements LocationListener {

        private final Tracker tracker;

        public MyLocationListener(Tracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public void onLocationChanged(Location location) {
            tracker.track(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * Shows the coordinates, rounded to six decimals or '?' when there is no location, in a
     * notification that opens DashBoardActivity when tapped and then disappears.
     */
    private void showGpsNotification(Location lastLocation) {
        String lat = "?";
        String lon = "?";

        if (lastLocation != null) {
            double latd = lastLocation.getLatitude();
            double lond = lastLocation.getLongitude();

            lat = StringUtil.roundDouble(latd, 6, false);
            lon = StringUtil.roundDouble(lond, 6, false);
        }

        Intent resultIntent = new Intent(this, DashBoardActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "PepperGisForegroundServiceChannel")
                .setSmallIcon(R.drawable.pepper_small)
                .setContentTitle("GeoTrackingService")
                .setContentText("Lat: " + lat + " \n" + "Lon: " + lon)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(0, builder.build());
    }
}
