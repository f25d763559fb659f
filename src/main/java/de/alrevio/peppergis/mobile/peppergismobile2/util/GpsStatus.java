/*
 * Three GPS status constants, NONE, OK and DONE, with no other members.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum GpsStatus {

    NONE,
    OK,
    DONE,

}
