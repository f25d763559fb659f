/*
 * Enumerates the three salutation values MR, MRS and COMPANY.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum Salutation {
    MR, MRS, COMPANY
}
