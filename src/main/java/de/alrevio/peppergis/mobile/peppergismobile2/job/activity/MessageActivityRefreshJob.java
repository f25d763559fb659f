/*
 * Every 60 seconds, computes three counters for the message activity: open messages, open
 * objections and open diary entries. The diary count adds up the tours and the area schedule
 * entries whose date TourUtil.isRunnable accepts relative to now. Tours and area entries each use
 * their own pair of gap settings from BuildConfig. Each DAO is opened, used and released in its
 * own try/finally, one after another, so at most one is held at a time.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.activity;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.BuildConfig;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.MessageJobRefreshActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.MessageJobRefreshActivity.MessageRefreshObject;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessageActivityRefreshJob  extends AbstractActivityRefreshJob<MessageJobRefreshActivity, MessageJobRefreshActivity.MessageRefreshObject>{

	@Override
	protected MessageRefreshObject getRefreshObject(MessageJobRefreshActivity activeActivity, Context context) {
		int countOpenMessages = 0;
		int countOpenObjections = 0;
		int countOpenDiaryEntries = 0;
		
		// If the activity says it does not need counts, no database is read and all three counters
		// stay zero.
		if (activeActivity.needsOpenCounts()) {
			CommunicationDao communicationDao = null;
			try  {
				// The finally block releases the DAO even if the count throws, and the exception
				// still propagates to the caller; the three DAOs below follow the same pattern.
				communicationDao = CommunicationDaoImpl.newInstance(context, true);
				countOpenMessages = communicationDao.countOpenMessages();
			} finally {
				if (communicationDao != null) {
					communicationDao.release();
				}
			}
			
			ObjectionDao objectionDao = null;
			try {
				objectionDao = ObjectionDaoImpl.newInstance(context, true);
				countOpenObjections = objectionDao.countOpenObjections();
			} finally {
				if (objectionDao != null) {
					objectionDao.release();
				}
			}
			
			Date now = new Date();
			TourDao tourDao = null;
			try {
				tourDao = TourDaoImpl.newInstance(context, true);
				// Tours are fetched from the normalized date three days before now to the
				// normalized date four days after now. For example, at noon on day 10 the range
				// runs from day 7 to day 14.
				List<TourDo> tours = tourDao.fetchToursFromTill(TimeUtil.normalize(TimeUtil.add(now, Calendar.DAY_OF_YEAR, -3)),TimeUtil.normalize(TimeUtil.add(now, Calendar.DAY_OF_YEAR, 4)));
				for (TourDo tour:tours) {
					if (TourUtil.isRunnable(tour.getDate(), now, BuildConfig.TOUR_START_PAST_GAP, BuildConfig.TOUR_START_FUTURE_GAP)) {
						countOpenDiaryEntries++;
					}
				}
			} finally {
				if (tourDao != null) {
					tourDao.release();
				}
			}
			
			TimeDao timeDao = null;
			try {
				timeDao = TimeDaoImpl.newInstance(context, true); 
				// Unlike the tour query, this range is not normalized. It runs from exactly three
				// days before now to exactly three days after, so both ends keep the current time
				// of day.
				List<HistoryAreaTourDo> allAreas = timeDao.fetchAreaScheduleFromTill(TimeUtil.add(now, Calendar.DAY_OF_YEAR, -3), TimeUtil.add(now, Calendar.DAY_OF_YEAR, 3));
				for (HistoryAreaTourDo a:allAreas) {
					if (TourUtil.isRunnable(a.getDate(), now, BuildConfig.HISTORY_AREA_TOUR_START_PAST_GAP, BuildConfig.HISTORY_AREA_TOUR_START_FUTURE_GAP)) {
						countOpenDiaryEntries++;
					}
				}
			} finally {
				if (timeDao != null) {
					timeDao.release();
				}
			}
		}
		
		return new MessageRefreshObject(countOpenMessages, countOpenObjections, countOpenDiaryEntries);
	}

	/**
	 * The interval is fixed at one minute, whatever the activity needs.
	 */
	@Override
	public int getExecutionIntervalInSeconds() {
		return 60;
	}

}
