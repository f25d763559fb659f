/*
 * Open or viewed state of a communication message.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum CommunicationMessageStatus {

    OPEN,
    VIEWED,

}
