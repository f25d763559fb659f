/*
 * Periodic work run with an Android context, stating its own interval in seconds.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job;

import android.content.Context;

public interface Job {

    public void execute(Context context);
    public int getExecutionIntervalInSeconds();
}
