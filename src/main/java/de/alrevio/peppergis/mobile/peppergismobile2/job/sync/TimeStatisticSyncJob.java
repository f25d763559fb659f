/*
 * Fetches monthly time statistics from the server, parses them as a protobuf StatisticMonthList
 * and reconciles them with the local StatisticMonthDo rows and their StatisticDayDo rows. Months
 * are matched by year and month, and days within a month by day number. Matched rows are
 * overwritten with server values, local rows without a match are deleted, and server-only entries
 * are created. Every callback sets the caller handler's type to DOWN before forwarding to it.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.TimeServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticDayDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticMonthDo;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.ralsarix.util.datatypes.Tupel;

public class TimeStatisticSyncJob extends AbstractSyncJob<AbstractTimeSyncJobServerResultHandler>{

	@Override
	public void executeImmediate(Context context, final AbstractTimeSyncJobServerResultHandler serverRequestResultHandler, boolean useHandler) {
		syncDown(context, serverRequestResultHandler, useHandler);
	}

	private void syncDown(final Context context, final AbstractTimeSyncJobServerResultHandler serverRequestResultHandler, boolean useHandler) {
		final TimeServerRequestObjectImpl server = new TimeServerRequestObjectImpl(context, useHandler);
		server.fetchStatisticTimes(new ServerRequestResultHandler() {

			@Override
			public void handleResult(String result) {
				if (null != serverRequestResultHandler){
					serverRequestResultHandler.setType(AbstractTimeSyncJobServerResultHandler.SyncType.DOWN);
					serverRequestResultHandler.handleResult(result);
				}

			}

			@Override
			public void handleResult(byte[] result) {
				Mobile.StatisticMonthList sml;
				try {
					sml = Mobile.StatisticMonthList.parseFrom(result);
				
					// The update sits inside the try, but only a parse failure is caught and
					// rethrown unchecked. In that case the database is not touched and the caller
					// handler is not called.
					updateStatisticTimeData(sml, context);
				} catch (InvalidProtocolBufferException e) {
					throw new RuntimeException(e);
				}
				if (null != serverRequestResultHandler){
					serverRequestResultHandler.setType(AbstractTimeSyncJobServerResultHandler.SyncType.DOWN);
					serverRequestResultHandler.handleResult(result);
				}
			}

			@Override
			public void handleCommunicationException(CommunicationException ex) {
				if (null != serverRequestResultHandler){
					serverRequestResultHandler.setType(AbstractTimeSyncJobServerResultHandler.SyncType.DOWN);
					serverRequestResultHandler.handleCommunicationException(ex);
				}

			}
			
		});
	}
	
	private void updateStatisticTimeData(Mobile.StatisticMonthList dayTimeList, Context context){
		// Server months keyed by (year, month). If the server sends the same pair twice, the later
		// month replaces the earlier one.
		Map<Tupel<Integer, Integer>, Mobile.StatisticMonth> idStruct = new HashMap<>();
		
		for (Mobile.StatisticMonth month : dayTimeList.getMonthsList() ){
			idStruct.put(new Tupel<>(month.getYear(), month.getMonth()), month);
		}
		
		TimeDao dao = null;
		try {
			dao = TimeDaoImpl.newInstance(context, false);
			
			Collection<StatisticMonthDo> monthDos = dao.fetchAll(StatisticMonthDo.class);
			for (StatisticMonthDo month : monthDos){
				// remove rather than get, so after this loop idStruct holds only the months the
				// server has and the database lacks.
				Mobile.StatisticMonth serverMonth = idStruct.remove(new Tupel(month.getYear(), month.getMonth()));
				if (null == serverMonth){
					delete(month, dao);
				} else {
					update(month, serverMonth, dao);
				}
			}
			
			// months only known by the server
			for (Mobile.StatisticMonth serverMonth : idStruct.values()){
				create(serverMonth, dao);
			}
		} finally {
			if (null != dao){
				dao.release();
			}
		}
		
	}
	
	private void create(Mobile.StatisticMonth statisticMonth, TimeDao timeDao){
		// The merit of 0 is a placeholder that update overwrites at once, before the month is
		// first saved.
		StatisticMonthDo monthDo = new StatisticMonthDo(statisticMonth.getYear(), statisticMonth.getMonth(), 0);
		update(monthDo, statisticMonth, timeDao);
	}

	private void update(StatisticMonthDo statisticMonthDo, Mobile.StatisticMonth statisticMonth, TimeDao timeDao) {
		statisticMonthDo.setMerit(statisticMonth.getMerit());
		// The month is saved before its days are loaded and before new days are built that refer
		// to it.
		timeDao.saveOrUpdate(statisticMonthDo);
		
		Collection<StatisticDayDo> daysDo = statisticMonthDo.getDays(timeDao);
		Map<Integer, StatisticDayDo> daysDoMap = new HashMap<>();
		daysDo.forEach(dayDo -> daysDoMap.put(dayDo.getDay(), dayDo));
		
		statisticMonth.getDaysList().forEach(day -> {
			Integer dayInt = day.getDay();
			// Claimed days leave the map, so whatever remains afterwards is a stored day the
			// server no longer sends.
			StatisticDayDo dayDo = daysDoMap.remove(dayInt);
			if (null == dayDo){
				// The zero times are placeholders that the three setters below replace right away.
				dayDo = new StatisticDayDo(dayInt, 0, 0, 0, statisticMonthDo);
			}
			dayDo.setBreakTime(day.getBreakTime());
			dayDo.setMerit(day.getMerit());
			dayDo.setWorkTime(day.getWorkTime());
			timeDao.saveOrUpdate(dayDo);
		});
		
		// days no longer delivered by the server
		for (StatisticDayDo day : daysDoMap.values()){
			timeDao.delete(day);
		}
	}

	private void delete(StatisticMonthDo statisticMonthDo, TimeDao timeDao) {
		// The month's days are deleted first, then the month, so no day rows are left pointing at
		// a removed month.
		timeDao.delete(statisticMonthDo.getDays(timeDao));
		timeDao.delete(statisticMonthDo);
	}

}
