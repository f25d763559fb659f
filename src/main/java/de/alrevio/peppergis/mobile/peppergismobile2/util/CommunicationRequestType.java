/*
 * Kinds of communication request: holiday, disease, correction, equipment, remain fetching.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum CommunicationRequestType {

    HOLIDAY,
    DISEASE,
    CORRECTION,
    EQUIPMENT,
    REMAIN_FETCHING,

}
