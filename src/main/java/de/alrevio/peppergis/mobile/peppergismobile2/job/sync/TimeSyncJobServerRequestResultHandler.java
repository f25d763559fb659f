/*
 * Extends the server result callback with notifications for changed area, tour and default
 * schedules.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;

public interface TimeSyncJobServerRequestResultHandler extends ServerRequestResultHandler {
    void onAreaChanged();

    void onTourChanged();

    void onDefaultChanged();
}
