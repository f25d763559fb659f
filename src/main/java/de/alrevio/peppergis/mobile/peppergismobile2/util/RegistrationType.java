/*
 * Enumerates registration types; one is attached as an extra to each navigation intent.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum RegistrationType {
    NONE,
    AREA,
    TOUR
}
