/*
 * Two tracking sources, GPS and NETWORK, declared as plain enum constants.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum GeoTrackingType {

    GPS,
    NETWORK,

}
