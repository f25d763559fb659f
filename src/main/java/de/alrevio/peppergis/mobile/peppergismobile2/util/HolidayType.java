/*
 * Two holiday kinds, PAID and UNPAID, declared as plain enum constants.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum HolidayType {

    PAID,
    UNPAID,

}
