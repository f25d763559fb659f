/*
 * Declares time-data calls: two fetches taking only a result handler, and a push sending a
 * Mobile.TimeDataBlockList, all reporting through a ServerRequestResultHandler.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import de.alrevio.peppergis.mobile.proto.Mobile;

public interface TimeServerRequestObject extends ServerRequestObject {

	void fetchStatisticTimes(ServerRequestResultHandler serverRequestResultHandler);
	void fetchAllTimesInit(ServerRequestResultHandler serverRequestResultHandler);
	void pushTimes(Mobile.TimeDataBlockList timeDataBlockList, ServerRequestResultHandler serverRequestResultHandler);
	
}
