package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;

/**
 * Result handler for sync jobs that adds a data-changed notification.
 */
public interface SyncJobServerRequestResultHandler extends ServerRequestResultHandler{

	/**
	 * Is called if the sync job has changed some of the db data.
	 */
	void onDataChanged();
}
