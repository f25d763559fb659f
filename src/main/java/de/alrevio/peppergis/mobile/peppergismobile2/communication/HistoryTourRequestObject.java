/*
 * Declares two history-tour calls that report through a ServerRequestResultHandler: fetching
 * pickup areas, and an update-and-pull call carrying a HistoryAreaTourList.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import de.alrevio.peppergis.mobile.proto.Mobile;

public interface HistoryTourRequestObject extends ServerRequestObject {

	void pullPickupAres(ServerRequestResultHandler serverRequestResultHandler);
	void updateAndPullHistoryAreaTours(Mobile.HistoryAreaTourList historyAreaTourList, ServerRequestResultHandler serverRequestResultHandler);
}
