/*
 * Open, rejected or confirmed states of an area substitution response.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum AreaSubstitutionResponseStatus {

    OPEN,
    REJECTED,
    CONFIRMED,

}
