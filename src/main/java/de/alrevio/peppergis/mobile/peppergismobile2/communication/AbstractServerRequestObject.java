/*
 * Base class for server request objects. The constructor builds one Communicator, and each
 * subclass names its command through getCommand. The protected send helpers pass that command and
 * a one-entry map {"op" → op} to the Communicator, and the outcome goes to the given handler. When
 * a protobuf Message is passed, it is serialized with toByteArray and becomes the request body.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import android.content.Context;

import com.google.protobuf.Message;

import java.util.Collections;

public abstract class AbstractServerRequestObject implements ServerRequestObject {

    private Communicator myCommunicator;

    public AbstractServerRequestObject(final Context context,
                                       final boolean runInHandler,
                                       final CredentialProvider credentialProvider) {
        this.myCommunicator = new CommunicatorImpl(context, credentialProvider, runInHandler);
    }


    public AbstractServerRequestObject(final Context context, final boolean runInHandler) {
        // The two-argument constructor uses a DefaultCredentialProvider built from the same
        // context.
        this(context, runInHandler, new DefaultCredentialProvider(context));
    }

    protected void sendForByteArray(final Message message, final String op, final ServerRequestResultHandler handler) {
        byte[] body = message.toByteArray();
        // Here the op map fills the Communicator's additionalHeaders parameter, while
        // sendForString passes it as params.
        myCommunicator.sendForByteArray(getCommand(), Collections.singletonMap("op", op), body, handler);
    }

    protected void sendForByteArray(final String op, final ServerRequestResultHandler handler) {
        myCommunicator.sendForByteArray(getCommand(), Collections.singletonMap("op", op), handler);
    }

    protected void sendForString(final Message message, final String op, final ServerRequestResultHandler handler) {
        byte[] body = message.toByteArray();
        myCommunicator.send(getCommand(), Collections.singletonMap("op", op), body, handler);
    }

    private static final String OP = "op";

    protected abstract String getCommand();
}
