/*
 * Maps a user record received as a protobuf Mobile.UserData onto the local UserDo entity, reports
 * whether anything differed, and keeps the per-year used-holiday rows in step with the same
 * message. transferUserDataToUserDo reads every field first, compares them all against the entity
 * with an EqualsBuilder, then overwrites the entity and, when a Dao is given, rewrites the
 * UsedHolidaysPerYearDo rows through refreshUsedHolidays. Negative numbers in the message mark
 * unset values and become null. Other helpers build a blank or login-only UserDo, compute the
 * holiday days left in a date's year, and check whether today falls inside the stored working
 * period.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import android.content.Context;

import com.google.protobuf.ByteString;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UsedHolidaysPerYearDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.Parcel;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;

public final class UserUtil {

	private UserUtil() {

	}

	/**
	 * Builds a fresh UserDo bound to the storage handler and fills it from the message; the change
	 * flag returned by the transfer is dropped here, and a null dao leaves the holiday rows
	 * untouched.
	 */
	public static UserDo createUserDoFromUserData(final Mobile.UserData userData,
			Dao dao, InternalStorageHandler isHandler, boolean initSync) {
		UserDo result = createEmptyUser(isHandler);
		transferUserDataToUserDo(userData, result, initSync, dao);
		return result;
	}

	/**
	 * Treats a negative value as unset: -1 becomes null, while 0 and above are boxed unchanged.
	 */
	private static Integer negativToNull(int val) {
		return val < 0 ? null : val;
	}

	private static Double negativToNull(double val) {
		return val < 0 ? null : val;
	}

  /**
   * Copies every user field from the message into userDo and returns true if any field held a
   * different value before, or if the used-holiday rows changed. All new values are computed and
   * compared before any setter runs, so the comparison sees the entity's old state. The setters
   * then run unconditionally, so the entity ends up matching the message either way. Passing null
   * for updateHolidaysDao skips the holiday-row sync.
   */
  public static boolean transferUserDataToUserDo(
      final Mobile.UserData userData, UserDo userDo, boolean initSync, Dao updateHolidaysDao) {
		ByteString userIconData = userData.getUserIcon();
		// Icons are compared as byte arrays; EqualsBuilder compares arrays element by element, so
		// identical content counts as unchanged.
		byte[] userIcon = userIconData == null ? null : userIconData.toByteArray();
		String firstName = userData.getFirstName();
		String lastName = userData.getLastName();
		ByteString defaultIconData = userData.getDefaultIcon();
		byte[] defaultIcon = defaultIconData == null ? null
				: defaultIconData.toByteArray();

		Integer nightSurchargePercentage = negativToNull(userData
				.getNightSurchargePercentage());
		Integer nightSurchargeStart = negativToNull(userData
				.getNightSurchargeStart());
		Integer nightSurchargeEnd = negativToNull(userData
				.getNightSurchargeEnd());
		Integer nightSurchargeMinDuration = negativToNull(userData
				.getNightSurchargeMinDuration());
		Integer dayFlatCharge = negativToNull(userData.getDayFlatCharge());
		Integer monthFlatCharge = negativToNull(userData.getMonthFlatCharge());
		Integer hourlyWageRate = negativToNull(userData.getHourlyWageRate());

		Integer mondayWorkingTime = negativToNull(userData.getMondayWorkingTime());
		Integer tuesdayWorkingTime = negativToNull(userData.getTuesdayWorkingTime());
		Integer wednesdayWorkingTime = negativToNull(userData.getWednesdayWorkingTime());
		Integer thursdayWorkingTime = negativToNull(userData.getThursdayWorkingTime());
		Integer fridayWorkingTime = negativToNull(userData.getFridayWorkingTime());
		Integer saturdayWorkingTime = negativToNull(userData.getSaturdayWorkingTime());
		Integer sundayWorkingTime = negativToNull(userData.getSundayWorkingTime());

		Double holidaysPerYearData = negativToNull(userData.getHolidaysPerYear());

		// Dates are taken only when their has-flags are set; otherwise the entity's date is
		// cleared to null.
		Date startWorkingDate = userData.getHasStartWorkingDate() ? new Date(userData.getStartWorkingDate()) : null;
		Date endWorkingDate = userData.getHasEndWorkingDate() ? new Date(userData.getEndWorkingDate()) : null;
		String apkDownloadUrl = userData.getApkDownloadUrl();
		
		// The deliverer type is mapped by enum constant name, so the local DelivererType must
		// declare a constant for every name the message can carry, or valueOf throws.
		DelivererType delivererType = convert(userData.getType());
		Parcel parcel = createParcel(userData.getDelivererLocation());

		EqualsBuilder equalsBuilder = new EqualsBuilder()
		.append(userIcon, userDo.getUserIcon())
        .append(firstName, userDo.getFirstName())
				.append(lastName, userDo.getLastName())
				.append(defaultIcon, userDo.getDefaultIcon())
				.append(nightSurchargePercentage,
						userDo.getNightSurchargePercentage())
				.append(nightSurchargeStart, userDo.getNightSurchargeStart())
				.append(nightSurchargeEnd, userDo.getNightSurchargeEnd())
				.append(nightSurchargeMinDuration,
						userDo.getNightSurchargeMinDuration())
				.append(dayFlatCharge, userDo.getDayFlatCharge())
				.append(monthFlatCharge, userDo.getMonthFlatCharge())
				.append(hourlyWageRate, userDo.getHourlyWageRate())
				.append(mondayWorkingTime, userDo.getMondayWorkingTime())
				.append(tuesdayWorkingTime, userDo.getTuesdayWorkingTime())
				.append(wednesdayWorkingTime, userDo.getWednesdayWorkingTime())
				.append(thursdayWorkingTime, userDo.getThursdayWorkingTime())
				.append(fridayWorkingTime, userDo.getFridayWorkingTime())
				.append(saturdayWorkingTime, userDo.getSaturdayWorkingTime())
				.append(sundayWorkingTime, userDo.getSundayWorkingTime())
				.append(startWorkingDate, userDo.getStartWorkingDate())
				.append(endWorkingDate, userDo.getEndWorkingDate())
				.append(apkDownloadUrl, userDo.getApkUrl())
                .append(parcel, userDo.getDelivererLocation())
                .append(delivererType, userDo.getDelivererType());

		boolean changed = !equalsBuilder.isEquals();

		// The yearly holiday allowance is compared separately and only if everything else matched.
		// Two nulls count as equal and a single null as changed. Two numbers count as equal when
		// they agree after scaling by 100000 and rounding; for example, 25.000001 and 25.000004
		// both round to 2500000.
		if (!changed) {
			Double holiaysPerYear = userDo.getHolidaysPerYear();
			if (holidaysPerYearData != holiaysPerYear) {
				changed = holidaysPerYearData == null
						|| holiaysPerYear == null
						|| (Math.round(holidaysPerYearData * 100000) != Math
								.round(holiaysPerYear * 100000.0d));
			}
		}

		userDo.setUserIcon(userIcon);
		userDo.setFirstName(firstName);
		userDo.setLastName(lastName);
		userDo.setDefaultIcon(defaultIcon);
		userDo.setNightSurchargePercentage(nightSurchargePercentage);
		userDo.setNightSurchargeStart(nightSurchargeStart);
		userDo.setNightSurchargeEnd(nightSurchargeEnd);
		userDo.setNightSurchargeMinDuration(nightSurchargeMinDuration);
		userDo.setDayFlatCharge(dayFlatCharge);
		userDo.setMonthFlatCharge(monthFlatCharge);
		userDo.setHourlyWageRate(hourlyWageRate);
		
		userDo.setMondayWorkingTime(mondayWorkingTime);
		userDo.setTuesdayWorkingTime(tuesdayWorkingTime);
		userDo.setWednesdayWorkingTime(wednesdayWorkingTime);
		userDo.setThursdayWorkingTime(thursdayWorkingTime);
		userDo.setFridayWorkingTime(fridayWorkingTime);
		userDo.setSaturdayWorkingTime(saturdayWorkingTime);
		userDo.setSundayWorkingTime(sundayWorkingTime);
		userDo.setHolidaysPerWeek(holidaysPerYearData);
		userDo.setStartWorkingDate(startWorkingDate);
		userDo.setEndWorkingDate(endWorkingDate);
		
		// initSync is stored as given but takes no part in the change check.
		userDo.setInitSync(initSync);
		userDo.setApkUrl(apkDownloadUrl);
		userDo.setDelivererLocation(parcel);
		userDo.setDelivererType(delivererType);

		// Holiday rows are synced even when the user fields were unchanged, and their result is
		// ORed into the flag.
		if (updateHolidaysDao != null) {
			changed |= refreshUsedHolidays(userData, updateHolidaysDao);
		}

		return changed;
	}

  private static DelivererType convert(Mobile.UserData.DelivererType in) {
    return in == null ? null : DelivererType.valueOf(in.name());
  }

  /**
   * A missing location yields an empty Parcel rather than null, so this helper never hands null to
   * setDelivererLocation.
   */
  private static Parcel createParcel(Mobile.Parcel parcel) {
    return parcel == null ? new Parcel() :
        new Parcel(parcel.getCountry(), parcel.getPostcode(), parcel.getCity(),
            parcel.getDistrict(), parcel.getStreet(), parcel.getHousenumber(),
            parcel.getHousenumberExtension(), parcel.getLat(), parcel.getLon(), parcel.getId()
        );
  }

  /**
   * Makes the stored UsedHolidaysPerYearDo rows match the message's used-holiday blocks, one row
   * per year, and returns true if any row was created, updated or deleted.
   */
  private static boolean refreshUsedHolidays(final Mobile.UserData userData,
			Dao updateHolidaysDao) {
		final Collection<UsedHolidaysPerYearDo> storedYears = updateHolidaysDao
				.fetchAll(UsedHolidaysPerYearDo.class);

		final List<UsedHolidaysPerYearDo> toDelete = new LinkedList<UsedHolidaysPerYearDo>();
		final Map<Integer, UsedHolidaysPerYearDo> uhPerYear = new HashMap<Integer, UsedHolidaysPerYearDo>();
		final Set<UsedHolidaysPerYearDo> toCheck = new HashSet<UsedHolidaysPerYearDo>();
		// When several stored rows share a year, the first one seen is kept and the rest are
		// queued for deletion; toCheck collects the kept rows not yet matched by the message.
		storedYears.forEach(storedYear -> {
			final Integer year = storedYear.getYear();
			if (uhPerYear.containsKey(year)) {
				toDelete.add(storedYear);
			} else {
				uhPerYear.put(year, storedYear);
				toCheck.add(storedYear);
			}
		});

		boolean changed = !toDelete.isEmpty();

		for (Mobile.UsedHolidayYearBlock uhybd : userData.getUsedHolidayBlocksList()) {
			final Integer targetYear = uhybd.getYear();
			final Integer targetNumber = uhybd.getDays();
			// A year with no local row gets a new row; a matched row is removed from toCheck and
			// saved only if its day count differs.
			final UsedHolidaysPerYearDo cur = uhPerYear.get(uhybd.getYear());
			if (cur == null) {
				final UsedHolidaysPerYearDo newYear = new UsedHolidaysPerYearDo(
						targetYear, targetNumber);
				updateHolidaysDao.saveOrUpdate(newYear);
			} else {
				toCheck.remove(cur);
				final Integer curNumber = cur.getDays();
				final EqualsBuilder daysEqual = new EqualsBuilder()
						.append(targetNumber, curNumber);
				// Equal counts skip the save and leave changed as it was.
				if (daysEqual.isEquals()) {
					continue;
				}
				cur.setDays(targetNumber);
				updateHolidaysDao.saveOrUpdate(cur);
			}
			changed = true;
		}

		// Kept rows whose year is absent from the message are deleted along with the duplicates;
		// for example, stored 2022 and 2023 rows with a message holding only 2023 deletes the 2022
		// row.
		changed |= !toCheck.isEmpty();
		toDelete.addAll(toCheck);

		for (UsedHolidaysPerYearDo yearToDelete : toDelete) {
			updateHolidaysDao.delete(yearToDelete);
		}
		return changed;
	}

	private static UserDo createEmptyUser(InternalStorageHandler isHandler) {
		return new UserDo(isHandler);
	}

	/**
	 * Creates a user with only login, password and the GPS flag set, and with initSync false.
	 */
	public static UserDo createEmptyUser(String login, String password,
			boolean isGpsActive, InternalStorageHandler isHandler) {
		UserDo userDo = createEmptyUser(isHandler);
		userDo.setLogin(login);
		userDo.setPassword(password);
		userDo.setGpsActive(isGpsActive);
		userDo.setInitSync(false);
		return userDo;
	}

	/**
	 * Returns the holiday days left in the year of currentDate: the user's yearly allowance (0
	 * when unset) minus the days recorded for that year, rounded and floored at 0. Multiplying and
	 * then dividing by the number of days in the year leaves the allowance as it was. For example,
	 * an allowance of 25.5 with 10 days used gives round(15.5) = 16; with no row for the year,
	 * nothing is subtracted.
	 */
	public static Integer calculateRemainingHoliday(
			final UserDo currentUser,
			final Collection<UsedHolidaysPerYearDo> usedHolidaysPerYears,
			Date currentDate) {
		final Double holidaysPerWeek = currentUser.getHolidaysPerYear();
		final Double currentHolidayPerWeek = holidaysPerWeek == null ? 0
				: holidaysPerWeek;

		final GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(currentDate);

		final int currentYear = cal.get(Calendar.YEAR);

		// 365 or 366, depending on whether currentDate falls in a leap year.
		final double daysInTheYear = cal
				.getActualMaximum(Calendar.DAY_OF_YEAR);

		final double remainingDaysInThisYear = daysInTheYear
				* (currentHolidayPerWeek / daysInTheYear);

		Iterator<UsedHolidaysPerYearDo> iterator = usedHolidaysPerYears
				.iterator();
		int usedHolidays = 0;
		while (iterator.hasNext()) {
			UsedHolidaysPerYearDo next = iterator.next();
			// Only the first row matching the year is used.
			if (next.getYear() != currentYear) {
				continue;
			}
			usedHolidays = next.getDays();
			break;
		}

		return Math.max(
				0,
				(int) (Math.round(remainingDaysInThisYear - usedHolidays)));
	}
	
	/**
	 * Returns true when a stored user exists and today lies within its working period at day
	 * granularity: a start date later today or an end date earlier today still counts, and a
	 * missing bound is open. It opens its own MainDao and releases it in the finally block on
	 * every return path.
	 */
	public static boolean isInWorkingTime(Context context) {
		MainDao dao = null;
		try {
			dao = MainDaoImpl.newInstance(context, true);
			UserDo userDo = dao.getUserDo();
			if (userDo != null) {
				Date startWorkingDate = userDo.getStartWorkingDate();
				Date endWorkingDate = userDo.getEndWorkingDate();
				
				Date nowDate = new Date();
				if (startWorkingDate != null && !TimeUtil.isSameDay(startWorkingDate, nowDate)
						&& nowDate.before(startWorkingDate)) {
					return false;
				}
				if (endWorkingDate != null && !TimeUtil.isSameDay(endWorkingDate, nowDate)
						&& nowDate.after(endWorkingDate)) {
					return false;
				}
			} else {
				return false;
			}
		} finally {
        if (dao != null) {
      			dao.release();
      		}
		}
		return true;
	}
}
