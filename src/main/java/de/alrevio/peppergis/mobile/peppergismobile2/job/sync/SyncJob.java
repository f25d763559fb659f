/*
 * Marker interface for sync jobs, with no members of its own.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

public interface SyncJob {

}
