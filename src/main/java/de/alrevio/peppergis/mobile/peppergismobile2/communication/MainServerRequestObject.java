/*
 * Declares three server calls with no payload, for user data, terms and conditions, and version,
 * each reporting through a ServerRequestResultHandler.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

public interface MainServerRequestObject extends ServerRequestObject {
	
	public void fetchUserData(ServerRequestResultHandler serverRequestResultHandler);
	
	public void fetchTermsAndConditions(ServerRequestResultHandler serverRequestResultHandler);
	
	public void getVersion(ServerRequestResultHandler serverRequestResultHandler);
	
}
