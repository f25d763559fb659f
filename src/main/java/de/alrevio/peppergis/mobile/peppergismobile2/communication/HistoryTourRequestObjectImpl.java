/*
 * Maps each history-tour call to a fixed operation name passed to the base class's
 * sendForByteArray helpers. getCommand supplies the command string the base class uses for every
 * call.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import android.content.Context;

import de.alrevio.peppergis.mobile.proto.Mobile;

public class HistoryTourRequestObjectImpl extends AbstractServerRequestObject implements HistoryTourRequestObject {

	public HistoryTourRequestObjectImpl(Context context, boolean useHandler, CredentialProvider credentialProvider) {
		super(context, useHandler, credentialProvider);
	}
	
	public HistoryTourRequestObjectImpl(Context context, boolean useHandler) {
		super(context, useHandler);
	}

	@Override
	public void updateAndPullHistoryAreaTours(
			Mobile.HistoryAreaTourList historyAreaTourList,
			ServerRequestResultHandler serverRequestResultHandler) {
		// The tour list is handed on as the request payload together with the operation name.
		super.sendForByteArray(historyAreaTourList, "updateAndPullHistoryAreaTours",
				serverRequestResultHandler);
	}

	@Override
	public void pullPickupAres(ServerRequestResultHandler serverRequestResultHandler) {
		// The operation name differs from the method name, and no payload argument is passed.
		super.sendForByteArray("fetchPickupAreas", serverRequestResultHandler);
	}

	@Override
	protected String getCommand() {
		return "historyAreaTour";
	}
}
