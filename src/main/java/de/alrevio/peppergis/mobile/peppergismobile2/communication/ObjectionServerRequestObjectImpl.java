/*
 * Maps objection calls to fixed operation names under the command objection, passing the
 * ObjectionList as payload wherever one is given.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import android.content.Context;

import de.alrevio.peppergis.mobile.proto.Mobile;

public class ObjectionServerRequestObjectImpl extends AbstractServerRequestObject implements ObjectionServerRequestObject {

	public ObjectionServerRequestObjectImpl(Context context,
			boolean useHandler, CredentialProvider credentialProvider) {
		super(context, useHandler, credentialProvider);
	}
	
	public ObjectionServerRequestObjectImpl(Context context,
			boolean useHandler) {
		super(context, useHandler);
	}

	@Override
	public void pullObjectionCauses(ServerRequestResultHandler serverRequestResultHandler) {
		super.sendForByteArray("pullObjectionCauses", serverRequestResultHandler);
	}
	
	@Override
	public void pushObjections(Mobile.ObjectionList list, ServerRequestResultHandler serverRequestResultHandler) {
		// The only call here routed through sendForString, under the operation name
		// updateObjections; both pulls use the byte variant.
		super.sendForString(list, "updateObjections", serverRequestResultHandler);
	}
	
	@Override
	public void pullObjections(Mobile.ObjectionList list, ServerRequestResultHandler serverRequestResultHandler) {
		// The list is sent as the payload of this pull as well, not only with the push.
		super.sendForByteArray(list, "pullObjections", serverRequestResultHandler);
	}

	@Override
	protected String getCommand() {
		return "objection";
	}
}
