/*
 * New, rejected, allowed or canceled states of an area substitution.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum AreaSubstitutionStatus {

    NEW,
    REJECTED,
    ALLOWED,
    CANCELED,

}
