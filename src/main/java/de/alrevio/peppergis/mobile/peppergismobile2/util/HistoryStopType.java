/*
 * Four history stop kinds: PARCEL, SUBSCRIPTION, LETTER and POI; no other members.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum HistoryStopType {

    PARCEL,
    SUBSCRIPTION,
    LETTER,
    POI

}
