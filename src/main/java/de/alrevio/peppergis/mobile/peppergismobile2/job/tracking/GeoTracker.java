/*
 * Receives one location together with its source type and the time slot it is stamped with.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.tracking;

import android.content.Context;
import android.location.Location;

import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;

import java.util.Date;

public interface GeoTracker {

    void track(Context context, Location lastLocation, GeoTrackingType geoTrackingType, Date date);

}
