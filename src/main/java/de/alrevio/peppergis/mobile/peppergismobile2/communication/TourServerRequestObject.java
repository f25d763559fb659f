/*
 * Declares the tour operations of a server request object: each takes a protobuf list as the
 * request body and reports the outcome through a result handler.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import de.alrevio.peppergis.mobile.proto.Mobile;

public interface TourServerRequestObject extends ServerRequestObject {

    void pullForms(Mobile.FormList pFormList, ServerRequestResultHandler pServerRequestResultHandler);

    void updateTours(Mobile.TourList pTourList, ServerRequestResultHandler pServerRequestResultHandler);

    void pullTours(Mobile.TourList pTourList, ServerRequestResultHandler pServerRequestResultHandler);

}
