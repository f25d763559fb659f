/*
 * Callback for request outcomes: text replies, byte replies, or a CommunicationException on
 * failure.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

public interface ServerRequestResultHandler {
	
	void handleResult(String resultString);
	
	void handleResult(byte[] resultBytes);
	
	void handleCommunicationException(CommunicationException communicationException);
}
