/*
 * Daily job that deletes area, tour and default schedule entries older than a cutoff. It uses a
 * TimeDao opened with false, which is released in finally even if a delete throws.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.clean;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;

import java.util.Calendar;
import java.util.Date;

public class TimeCleanJob extends AbstractCleanJob{

	private static final int MONTH_TO_KEEP = 1;
	
	public TimeCleanJob() {
		super(CleanInterval.DAILY);
	}

	@Override
	public void execute(Context context) {
		Date limit = calculateLimit();
		TimeDao timeDao = null;
		try {
			timeDao = TimeDaoImpl.newInstance(context, false);
			timeDao.deleteAreaScheduleEntriesOlderThan(limit);
			timeDao.deleteTourScheduleEntriesOlderThan(limit);
			timeDao.deleteDefaultScheduleEntriesOlderThan(limit);
		}  finally {
			if (timeDao != null) {
				timeDao.release();
			}
		}
	}

	/**
	 * The cutoff is the normalized first day of the previous month. For example, for any date in
	 * March, going one month back lands in February and setting day 1 gives February 1, so
	 * everything from February onward is kept.
	 */
	private Date calculateLimit() {
		return TimeUtil.normalize(
				TimeUtil.set(
						TimeUtil.add(new Date(), Calendar.MONTH, -MONTH_TO_KEEP), Calendar.DAY_OF_MONTH, 1
				)
		);
	}
}
