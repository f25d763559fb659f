/*
 * Maps each communication call to the server command "communication" and its own op string. Calls
 * that take a protobuf list send it as a byte body through the base class. The two fetch calls
 * with no arguments send no body. Each result goes to the handler passed in.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import android.content.Context;

import de.alrevio.peppergis.mobile.proto.Mobile;

public class CommunicationServerRequestObjectImpl extends AbstractServerRequestObject implements CommunicationServerRequestObject {

    public CommunicationServerRequestObjectImpl(final Context context, final boolean runInHandler) {
        super(context, runInHandler);
    }

    @Override
    protected String getCommand() {
        return "communication";
    }

    @Override
    public void pushAndUpdateRequests(Mobile.CommunicationRequestList requestList, ServerRequestResultHandler handler) {
        // The base class serializes the request list to bytes before sending.
        super.sendForByteArray(requestList, "pushAndUpdateRequests", handler);
    }

    @Override
    public void fetchMessages(Mobile.CommunicationMessageList objectList, ServerRequestResultHandler handler) {
        super.sendForByteArray(objectList, "fetchMessages", handler);
    }

    @Override
    public void fetchCorrectionObjects(ServerRequestResultHandler handler) {
        // This uses the overload without a body, so only the command and op are sent.
        super.sendForByteArray("fetchCorrectionObjects", handler);
    }

    @Override
    public void handleAreaSubstitutions(Mobile.AreaSubstitutionRequestList request, final ServerRequestResultHandler handler) {
        // The op sent is "handleAreaSubstitutionRequests", which differs from the method name.
        super.sendForByteArray(request, "handleAreaSubstitutionRequests", handler);
    }

    @Override
    public void fetchLoanObjects(ServerRequestResultHandler handler) {
        super.sendForByteArray("fetchLoanObjects", handler);
    }
}
