/*
 * Enumerates seven objection history status values, whose declaration order fixes their ordinals.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum ObjectionHistoryStatus {
    NEW,
    CLARIFICATION_CONTROLLER,
    CLARIFICATION_DELIVERER,
    SUBSEQUENT_DELIVERY,
    CLOSED_VOID,
    CLOSED_RECTIFIED,
    CLARIFICATION_SALES_INSPECTOR
}
