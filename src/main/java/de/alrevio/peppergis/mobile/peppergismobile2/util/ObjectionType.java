/*
 * Enumerates the eight objection types, whose declaration order fixes their ordinals.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum ObjectionType {
    DISTRIBUTION_ORDER,
    STOP,
    SUBSCRIPTION,
    PARCEL,
    LETTER,
    PACKAGE_FINDING,
    INSERT,
    LEAFLET
}
