/*
 * Base result handler for time syncs. It records the sync direction, UP or DOWN, and declares
 * callbacks for changes to tour, area and default schedules.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

public abstract class AbstractTimeSyncJobServerResultHandler implements SyncJobServerRequestResultHandler{

	private SyncType syncType;
	
	public enum SyncType {
		UP, DOWN;
	}
	
	public void setType(SyncType type) {
		this.syncType = type;
	}
	
	public SyncType getType() {
		return syncType;
	}
	
	public abstract void onTourChanged();
	public abstract void onAreaChanged();
	public abstract void onDefaultChanged();

}
