/*
 * Base for cleanup jobs whose run interval comes from a CleanInterval. DAILY maps to 86400
 * seconds; the Integer.MAX_VALUE fallback is reached only by an enum constant that has no case.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.clean;

import de.alrevio.peppergis.mobile.peppergismobile2.job.Job;

public abstract class AbstractCleanJob implements Job {

	private CleanInterval cleanInterval;
	
	protected enum CleanInterval {
		DAILY;
	}
	
	public AbstractCleanJob(CleanInterval cleanInterval) {
		this.cleanInterval = cleanInterval;
	}
	
	@Override
	public int getExecutionIntervalInSeconds() {
		switch (cleanInterval) {
		case DAILY:
			return 86400;
		}
		return Integer.MAX_VALUE;
	}

}
