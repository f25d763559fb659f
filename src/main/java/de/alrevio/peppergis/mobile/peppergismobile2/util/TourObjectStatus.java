/*
 * Status values that TourUtil computes for stops, tour parts and tours, each mapped to a coloured
 * circle.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum TourObjectStatus {
    NOT_DONE,
    NOT_TRANSMITTED,
    BINARY_NOT_TRANSMITTED,
    DONE
}
