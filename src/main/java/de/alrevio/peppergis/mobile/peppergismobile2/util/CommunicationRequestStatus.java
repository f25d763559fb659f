/*
 * Open, accepted or denied state of a communication request.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum CommunicationRequestStatus {

    OPEN,
    ACCEPTED,
    DENIED,

}
