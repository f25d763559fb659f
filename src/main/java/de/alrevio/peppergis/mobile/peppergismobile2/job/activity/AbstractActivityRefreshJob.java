/*
 * Each time the job runs, it asks a subclass to build a refresh object for the currently
 * registered activity and passes that object to the activity's refresh method.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.activity;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.JobRefreshActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.job.Job;

public abstract class AbstractActivityRefreshJob<T extends JobRefreshActivity<S>, S> implements Job {
	private T activeActivity;
	
	@Override
	public void execute(Context context) {
		// If no activity is registered, or after setActiveActivity(null), a run does nothing and
		// getRefreshObject is never called.
		if (activeActivity != null) {
			S refreshObject = getRefreshObject(activeActivity, context);
			activeActivity.refresh(refreshObject);
		}
	}
	
	protected abstract S getRefreshObject(T activeActivity, Context context);
	
	public void setActiveActivity(T activity) {
		this.activeActivity = activity;
	}
}
