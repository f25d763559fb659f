/*
 * Refresh job for the tour status activity that runs every 60 seconds. It hands the activity a new
 * TourStatusRefreshObject built with no arguments, without reading any data.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.activity;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.TourStatusJobRefreshActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.TourStatusJobRefreshActivity.TourStatusRefreshObject;

public class TourStatusActivityRefreshJob extends AbstractActivityRefreshJob<TourStatusJobRefreshActivity, TourStatusJobRefreshActivity.TourStatusRefreshObject>{

	@Override
	protected TourStatusRefreshObject getRefreshObject(TourStatusJobRefreshActivity activeActivity,
			Context context) {
		return new TourStatusRefreshObject();
	}

	@Override
	public int getExecutionIntervalInSeconds() {
		return 60;
	}

}
