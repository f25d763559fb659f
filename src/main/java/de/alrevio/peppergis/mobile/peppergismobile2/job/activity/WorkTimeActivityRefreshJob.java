/*
 * Computes worked and break seconds for the current day, week and month for the work time
 * activity. Only the periods the activity asks for are queried, all through a single TimeDao that
 * is released afterwards; periods that are skipped report zero. The job schedules itself for one
 * second past the next full minute. That target is kept in nextExecutionTime between interval
 * queries and cleared by execute, so the first query after a run picks a new target.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.activity;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.WorkTimeJobRefreshActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.WorkTimeJobRefreshActivity.WorkTime;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.WorkTimeUtil;

import java.util.Date;

import org.ralsarix.util.datatypes.Tupel;

public class WorkTimeActivityRefreshJob extends AbstractActivityRefreshJob<WorkTimeJobRefreshActivity, WorkTimeJobRefreshActivity.WorkTime>{

	/**
	 * Target run time in whole seconds since the epoch, or null when no target has been chosen
	 * since the last run.
	 */
	private Long nextExecutionTime;
	
	@Override
	protected WorkTime getRefreshObject(WorkTimeJobRefreshActivity activeActivity, Context context) {
		Date now = new Date();
		int workTimeDay = 0;
		int breakTimeDay = 0;
		int workTimeWeek = 0;
		int breakTimeWeek = 0;
		int workTimeMonth = 0;
		int breakTimeMonth = 0;
		
		boolean dataWeek = activeActivity.needsWeek();
		boolean dataDay = activeActivity.needsDay();
		boolean dataMonth = activeActivity.needsMonth();
		// The DAO is opened only if at least one period is needed; if none is needed, all six
		// values stay zero.
		if (dataWeek || dataDay || dataMonth) {
			TimeDao timeDao = null; 
			try {
				timeDao = TimeDaoImpl.newInstance(context, true);
				WorkTimeUtil.WorkTime workTimeMonthTime = null;
				if (dataMonth) {
					Tupel<Date,Date> monthStartAndEnd = TimeUtil.getMonthStartAndEnd(now,false);
					// Month, week and day each run the same range query, from the start Day to the
					// end Day of the period that TimeUtil returns for now.
					workTimeMonthTime = timeDao.getSecondsWorkedAndPauseInRange(new TimeDao.Day(monthStartAndEnd.getElement1()), new TimeDao.Day(monthStartAndEnd.getElement2()), true);
					workTimeMonth = workTimeMonthTime.getWorkTime();
					breakTimeMonth = workTimeMonthTime.getBreakTime();
				}
				if (dataWeek) {
					Tupel<Date,Date> weekStartAndEnd = TimeUtil.getWeekStartAndEnd(now,false);
					WorkTimeUtil.WorkTime workTimeWeekTime = timeDao.getSecondsWorkedAndPauseInRange(new TimeDao.Day(weekStartAndEnd.getElement1()), new TimeDao.Day(weekStartAndEnd.getElement2()), true);
					workTimeWeek = workTimeWeekTime.getWorkTime();
					breakTimeWeek = workTimeWeekTime.getBreakTime();
				}
				if (dataDay) {
					Tupel<Date,Date> dayStartAndEnd = TimeUtil.getDayStartAndEnd(now,false);
					WorkTimeUtil.WorkTime workTimeDayTime = timeDao.getSecondsWorkedAndPauseInRange(new TimeDao.Day(dayStartAndEnd.getElement1()), new TimeDao.Day(dayStartAndEnd.getElement2()), true);
					workTimeDay = workTimeDayTime.getWorkTime();
					breakTimeDay = workTimeDayTime.getBreakTime();
				}
			}  finally {
				if (timeDao != null) {
					timeDao.release();
				}
			}
		}	
		return new WorkTime(workTimeDay, breakTimeDay, workTimeWeek, breakTimeWeek, workTimeMonth, breakTimeMonth);
	}

	@Override
	public int getExecutionIntervalInSeconds() {
		long now = System.currentTimeMillis();
		
		if (nextExecutionTime != null) {
			// Returns the whole seconds left until the stored target. A target that has already
			// passed gives 0 instead of a negative delay.
			return  Math.max((int) ((nextExecutionTime * 1000 - now) / 1000.0), 0);
		}
		// Seconds past the last 30-second boundary. When now falls exactly on a boundary, for
		// example epoch second 150, the target becomes now and the job runs at once.
		long nowRest = (now/1000) % 30;
		
		if (nowRest == 0) {
			nextExecutionTime = now/1000;
			return 0;
		} else {
			// Otherwise the target is second 1 of the next minute. At 125.4 s, minutes is 3 and
			// the target is 181, so the result is (181000 - 125400) / 1000.0 = 55.6, truncated to
			// 55.
			long current = now/1000;
			long minutes = (current/60) + 1;
			long seconds = minutes * 60 + 1;
			nextExecutionTime = seconds;
			return  (int) ((nextExecutionTime * 1000 - now) / 1000.0);
		}
	}
	
	@Override
	public void execute(Context context) {
		// Clearing the target before the work means the next interval query computes a fresh
		// target from the current time.
		nextExecutionTime = null;
		super.execute(context);
	}

}
