/*
 * Two constants, DELIVERER and AREA_DELIVERER, with no fields or methods.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum DelivererType {

    DELIVERER,
    AREA_DELIVERER,

}
