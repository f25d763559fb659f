/*
 * A job that can also run immediately, reporting to a result handler whose type is fixed by the
 * type parameter; the flag chooses whether the handler is used.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;

public interface ServerRequestJob<T extends ServerRequestResultHandler> extends Job {

    public void executeImmediate(Context context, T handler);
    public void executeImmediate(Context context, T handler, boolean useHandler);
}
