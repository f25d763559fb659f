/*
 * Computes the great-circle distance between two points with the haversine formula on a sphere of
 * radius 6371000 m. x is longitude and y is latitude, both in degrees.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public final class GeoUtil {

    private GeoUtil() {
    }

    public static final double EARTH_RADIUS = 6371000;

    public static Double getDistanceInMeters(double x1, double y1, double x2, double y2) {
        y1 = deg2rad(y1);
        y2 = deg2rad(y2);
        x1 = deg2rad(x1);
        x2 = deg2rad(x2);

        // The halved differences are the haversine half-angles, used squared through sin² below.
        double latDiff = (y1 - y2) / 2.0;
        double lonDiff = (x1 - x2) / 2.0;

        double dist = 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.pow(Math.sin(latDiff), 2) + Math.cos(y1) * Math.cos(y2)
                * Math.pow(Math.sin(lonDiff), 2)));
        // A NaN result, for example from NaN input, is returned as null instead of as a number.
        return Double.isNaN(dist) ? null : dist;
    }

    private static double deg2rad(double deg) {
        return deg * Math.PI / 180.0;
    }

}
