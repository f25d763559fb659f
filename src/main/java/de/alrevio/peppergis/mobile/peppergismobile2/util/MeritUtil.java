/*
 * Computes earnings in whole units for a single day or a whole month from recorded work time and
 * the user's wage settings. Each public entry point loads the user through MainDao, opens a
 * TimeDao and releases it in a finally block. The month version walks the calendar one day at a
 * time, sums the rounded day results and then adds the monthly flat charge once. A day's pay is
 * the hourly wage times the worked hours, plus a percentage of the wage for night-surcharge time,
 * plus a daily flat charge.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;

import java.util.Calendar;
import java.util.Date;

import org.ralsarix.util.datatypes.Tupel;

public final class MeritUtil {

	private MeritUtil() {

	}

	/**
	 * month is a zero-based Calendar month, because it is passed to Calendar.set and compared with
	 * Calendar.MONTH. For example, year 2024 with month 1 (February) runs the loop 29 times. Each
	 * day is rounded on its own before being added.
	 */
	public static int calculateMonthMerit(Context context, int year, int month) {

		Calendar cal = Calendar.getInstance();
		cal.set(year, month, 1);
		UserDo userDo = getUser(context);

		TimeDao timeDao = null;

		int result = 0;
		try {

			timeDao = TimeDaoImpl.newInstance(context, true);

			// Berechnung für jeden einzelnen Tag und aufaddieren
			while (cal.get(Calendar.MONTH) == month) {

				int dayMerit = calculateDayMerit(userDo, timeDao,
						cal.getTime());


				result += dayMerit;

				cal.add(Calendar.DAY_OF_YEAR, 1);
			}

			// Pauschallohn
			if (userDo != null) {
				// The flat charge is added once per month and only when a user exists.
				result += PrimitiveUtil.nullToZero(userDo.getMonthFlatCharge());
			}

		} finally {
			if (timeDao != null) {
				timeDao.release();
			}
		}
		return result;

	}

	public static int calculateDayMerit(Context context, Date date) {

		UserDo userDo = getUser(context);

		TimeDao timeDao = null;

		try {

			timeDao = TimeDaoImpl.newInstance(context, true);

			return calculateDayMerit(userDo, timeDao, date);
		} finally {
			if (timeDao != null) {
				timeDao.release();
			}
		}
	}

	/**
	 * Worked example: 10800 s of work is 180 min, which at a wage of 12 pays 36. Night time of
	 * 3630 s rounds to 61 min and pays 61/60·12/100·25 = 3.05 at 25 %. Adding a flat charge of 10
	 * gives 49.05, which rounds to 49. With no user, every rate stays 0, so the result is 0.
	 */
	private static int calculateDayMerit(UserDo userDo, TimeDao timeDao,
			Date date) {

		// nightSurcharge prozent Aufschlag, dayFlatCharge Tagespauschale
		Integer nightSurchargeStart = null;
		Integer nightSurchargeEnd = null;
		Integer nightSurchargeMinDuration = null;
		float minWage = 0;
		int nightSurcharge = 0;
		float dayFlatCharge = 0;
		
		Tupel<Date, Date> start_end = TimeUtil.getDayStartAndEnd(date, false);
		
		if (userDo != null) {

			nightSurchargeStart = userDo.getNightSurchargeStart();
			nightSurchargeEnd = userDo.getNightSurchargeEnd();
			nightSurchargeMinDuration = userDo.getNightSurchargeMinDuration();

			minWage = PrimitiveUtil.nullToZero(userDo.getHourlyWageRate());

			nightSurcharge = PrimitiveUtil.nullToZero(userDo
					.getNightSurchargePercentage());

			dayFlatCharge = PrimitiveUtil.nullToZero(userDo
					.getDayFlatCharge());
		}
		
		TimeDao.WorkTime dayTime = timeDao.getWorkedTimeInNightSurcharge(new TimeDao.Day(
				start_end.getElement1()), new TimeDao.Day(start_end.getElement2()),
				nightSurchargeStart, nightSurchargeEnd,
				nightSurchargeMinDuration, true);

		//Restarbeitszeit

		float result = secondsToMinutes(dayTime.getWorkTime()) / 60f
				* minWage;

		// Zuschlag für Nachtzeit

		result += nightSurcharge
				* (secondsToMinutes(dayTime.getNightSurchargeTime()) / 60f * minWage / 100f);

		// Tagespauschale
		result += dayFlatCharge;

		return Math.round(result);
	}

	/**
	 * Rounds a partial minute up: 61 s gives 2, 60 s gives 1 and 0 s gives 0.
	 */
	private static int secondsToMinutes(int seconds) {
		int result = seconds / 60;
		if (seconds % 60 > 0) {
			result++;
		}
		return result;
	}

	/**
	 * Can return null when no user is stored; both callers check for this. The DAO is released
	 * even if the lookup throws.
	 */
	private static UserDo getUser(Context context) {
		MainDao mainDao = null;
		try {
			mainDao = MainDaoImpl.newInstance(context, true);
			return mainDao.getUserDo();
		} finally {
			if (mainDao != null) {
				mainDao.release();
			}
		}
	}
}
