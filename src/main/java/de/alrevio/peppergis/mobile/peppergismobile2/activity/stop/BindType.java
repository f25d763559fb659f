/*
 * Field kinds that StopUtil and the toggle listeners switch on.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.stop;

public enum BindType {
    TEXT, TEXT_SPINNER, TIME, BOOLEAN, INTEGER, IMAGE, PDF_DOWN, FLOAT, DISTRIBUTION_ORDER, MULTI_INTEGER

}
