package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import de.alrevio.peppergis.mobile.proto.Mobile;

/**
 * Results come back through the given handler, not as return values.
 */
public interface CommunicationServerRequestObject extends ServerRequestObject {

    /**
     * Ruft die Loan Objects ab.
     */
    void fetchLoanObjects(final ServerRequestResultHandler handler);

    /**
     * Ruft die Correction Objects ab.
     */
    void fetchCorrectionObjects(final ServerRequestResultHandler handler);

    /**
     * Sendet die Requests an den Server zur Übertragung und Aktualisierung.
     */
    void pushAndUpdateRequests(Mobile.CommunicationRequestList requestList, final ServerRequestResultHandler handler);

    /**
     * Ruft die Nachrichten zur übergebenen Liste ab.
     */
    void fetchMessages(Mobile.CommunicationMessageList objectList, final ServerRequestResultHandler handler);

    /**
     * The implementation sends this with op "handleAreaSubstitutionRequests", which differs from
     * the method name.
     */
    void handleAreaSubstitutions(Mobile.AreaSubstitutionRequestList request, final ServerRequestResultHandler handler);
}
