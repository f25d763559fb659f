/*
 * Starts navigation to a point in the Google Maps app. createNavigationIntent builds a VIEW intent
 * with the destination and travel mode in the URL, and navigate(context, x, y, vehicle) starts it.
 * The list-based navigate first posts a navigation notification for the chosen target and then
 * navigates to it. Coordinates are cut by formatDouble before they go into the URL.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.stop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.NotificationUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class GoogleMapsNavigationHandler {
    /**
     * Returns false only when x or y is null. Once an intent exists it returns true, even if
     * starting it fails and the error is only logged; a missing Maps app raises
     * ActivityNotFoundException, which is a RuntimeException.
     */
    public static boolean navigate(final Context activity, final Double x, final Double y, final Vehicle vehicle) {
        final Intent intent = createNavigationIntent(x, y, vehicle);
        if (intent != null) {
            Logger.info(GoogleMapsNavigationHandler.class, "Navigation to " + x + ", " + y);

            try {
                activity.startActivity(intent);
            } catch (final RuntimeException e) {
                Logger.error(GoogleMapsNavigationHandler.class, e.getMessage(), e);
            }
            return true;
        }
        return false;
    }

    /**
     * The destination is written y first, then x. NEW_TASK lets a non-Activity context start the
     * intent. A null vehicle throws a NullPointerException in getVehicleString's switch.
     */
    public static Intent createNavigationIntent(final Double x, final Double y, final Vehicle vehicle) {
        if (x != null && y != null) {
            final String sX = formatDouble(x);
            final String sY = formatDouble(y);
            final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://maps.google.com/maps?daddr=" + sY + "," + sX + "&mode=" + getVehicleString(vehicle)));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } else {
            return null;
        }
    }

    private static String getVehicleString(final Vehicle vehicle) {
        switch (vehicle) {
            case CAR:
                return "d";
            case BIKE:
                return "b";
            case MOTORCYCLE:
                return "l";
            case FOOT:
                return "w";
            default:
                return null;
        }
    }

    /**
     * idx must be a valid index into targets. The notification is posted before the coordinate
     * check, so it appears even when the target has no coordinates and this method returns false.
     */
    public static boolean navigate(final Context context, final Class<?> targetFinished, final List<Target> targets, final int idx, final Class<?> targetNavigate,
            final RegistrationType registrationType) {
        final Target target = targets.get(idx);
        NotificationUtil.showNavigationNotification(context, targetFinished, targetNavigate, targets, idx, registrationType);
        return navigate(context, target.getX(), target.getY(), target.getVehicle());
    }

    public static enum Vehicle {
        CAR, BIKE, MOTORCYCLE, FOOT;
    }

    /**
     * The fixed serialVersionUID keeps serialized Targets readable across recompiles as long as
     * the fields stay compatible.
     */
    public static class Target implements Serializable {
        private static final long serialVersionUID = -7586631744825783029L;
        private Long id;
        private String name;
        private Double x;
        private Double y;
        private Vehicle vehicle;

        public Target(final Long id, final String name, final Double x, final Double y, final Vehicle vehicle) {
            this.id = id;
            this.name = name;
            this.x = x;
            this.y = y;
            this.vehicle = vehicle;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Double getX() {
            return x;
        }

        public Double getY() {
            return y;
        }

        public Vehicle getVehicle() {
            return vehicle;
        }
    }

    // Truncates the decimal part to at most six digits.
    private static String formatDouble(final double d) {
        // toPlainString avoids exponent notation, so 1.0E-7 becomes "0.00000010" and then
        // "0.000000". Cutting truncates rather than rounds: 13.4049999123 gives "13.404999". NaN
        // and the infinities contain no dot and pass through unchanged.
        final String ds = Double.isNaN(d) || Double.isInfinite(d) ? Double.toString(d) : BigDecimal.valueOf(d).toPlainString();
        final int dIndex = ds.indexOf('.');
        if (dIndex >= 0) {
            final String s1 = ds.substring(0, dIndex + 1);
            final String s2 = ds.substring(dIndex + 1);
            return s1 + s2.substring(0, Math.min(s2.length(), 6));
        }
        return ds;
    }
}
