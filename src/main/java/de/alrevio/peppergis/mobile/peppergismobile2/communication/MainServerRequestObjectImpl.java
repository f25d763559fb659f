/*
 * Forwards each of the three calls to the base class's sendForByteArray with a fixed operation
 * name and no payload. The command string from getCommand is supplied to the base class for every
 * call.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import android.content.Context;

public class MainServerRequestObjectImpl extends AbstractServerRequestObject implements MainServerRequestObject {
	
	public MainServerRequestObjectImpl(Context context, boolean useHandler) {
		super(context, useHandler);
	}
	
	public MainServerRequestObjectImpl(Context context, boolean useHandler, CredentialProvider credentialProvider) {
		super(context, useHandler, credentialProvider);
	}
	
	@Override
	public void fetchUserData(ServerRequestResultHandler serverRequestResultHandler) {
		super.sendForByteArray("userData", serverRequestResultHandler);
	}
	
	@Override
	public void fetchTermsAndConditions(ServerRequestResultHandler serverRequestResultHandler) {
		super.sendForByteArray("termsAndConditions", serverRequestResultHandler);
	}
	
	@Override
	public void getVersion(
			ServerRequestResultHandler serverRequestResultHandler) {
		// Operation names map one to one: userData, termsAndConditions, and version here.
		super.sendForByteArray("version", serverRequestResultHandler);
	}
	
	@Override
	protected String getCommand() {
		return "main";
	}
}
