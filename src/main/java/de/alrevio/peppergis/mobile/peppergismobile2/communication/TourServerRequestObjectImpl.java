/*
 * Sends tour and form requests to the server through the inherited send helpers, with "tour" as
 * the command from getCommand. Every method passes its protobuf list as the body. The two pull
 * calls expect a byte array back, while updateTours expects a string.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import android.content.Context;

import de.alrevio.peppergis.mobile.proto.Mobile;

public class TourServerRequestObjectImpl extends AbstractServerRequestObject implements TourServerRequestObject {

    public TourServerRequestObjectImpl(Context pContext, boolean pUseHandler, CredentialProvider pCredentialProvider) {
        super(pContext, pUseHandler, pCredentialProvider);
    }

    public TourServerRequestObjectImpl(Context pContext, boolean pUseHandler) {
        super(pContext, pUseHandler);
    }

    @Override
    public void pullForms(Mobile.FormList pFormList, ServerRequestResultHandler pServerRequestResultHandler) {
        super.sendForByteArray(pFormList, "pullForms", pServerRequestResultHandler);
    }

    @Override
    public void updateTours(Mobile.TourList pTourList, ServerRequestResultHandler pServerRequestResultHandler) {
        // Takes the same message type as pullTours, but the response is read as a string rather
        // than bytes.
        super.sendForString(pTourList, "updateTours", pServerRequestResultHandler);
    }

    @Override
    public void pullTours(Mobile.TourList pTourList, ServerRequestResultHandler pServerRequestResultHandler) {
        super.sendForByteArray(pTourList, "pullTours", pServerRequestResultHandler);
    }

    @Override
    protected String getCommand() {
        return "tour";
    }

}
