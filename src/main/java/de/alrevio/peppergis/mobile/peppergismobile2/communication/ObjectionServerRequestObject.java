/*
 * Declares objection calls: fetching objection causes, and sending or fetching objections carried
 * in a Mobile.ObjectionList, with outcomes reported to a ServerRequestResultHandler.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import de.alrevio.peppergis.mobile.proto.Mobile;

public interface ObjectionServerRequestObject extends ServerRequestObject {

	void pullObjectionCauses(ServerRequestResultHandler serverRequestResultHandler);
	
	void pushObjections(Mobile.ObjectionList list, ServerRequestResultHandler serverRequestResultHandler);
	
	void pullObjections(Mobile.ObjectionList list, ServerRequestResultHandler serverRequestResultHandler);
}
