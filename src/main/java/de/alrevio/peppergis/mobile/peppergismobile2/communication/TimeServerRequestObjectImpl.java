/*
 * Sends time-tracking requests to the server by delegating to the inherited send helpers, naming
 * each call with an action string and supplying "time" as the command through getCommand.
 * pushTimes uploads a TimeDataBlockList and asks for a string response. The two fetch methods send
 * no message body and ask for a byte array.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import android.content.Context;

import de.alrevio.peppergis.mobile.proto.Mobile;

public class TimeServerRequestObjectImpl extends AbstractServerRequestObject implements TimeServerRequestObject {

    public TimeServerRequestObjectImpl(Context pContext, boolean pUseHandler, CredentialProvider pCredentialProvider) {
        super(pContext, pUseHandler, pCredentialProvider);
    }

    public TimeServerRequestObjectImpl(Context pContext, boolean pUseHandler) {
        super(pContext, pUseHandler);
    }

    @Override
    public void pushTimes(Mobile.TimeDataBlockList pTimeDataBlockList, ServerRequestResultHandler pServerRequestResultHandler) {
        super.sendForString(pTimeDataBlockList, "pushTimes", pServerRequestResultHandler);
    }

    @Override
    public void fetchAllTimesInit(ServerRequestResultHandler pServerRequestResultHandler) {
        super.sendForByteArray("pullAllTimesInit", pServerRequestResultHandler);
    }

    @Override
    public void fetchStatisticTimes(ServerRequestResultHandler pServerRequestResultHandler) {
        super.sendForByteArray("pullAllStatisticTimes", pServerRequestResultHandler);
    }

    @Override
    protected String getCommand() {
        // Overrides the base class hook, so the base class sees "time" for requests made by this
        // object.
        return "time";
    }
}
