/*
 * Holds one row of the day_time table: the date split into year, month and day, plus work time,
 * break time and the begin and end of night-surcharge time, each stored as a boxed Integer. An
 * object is built either from explicit values or from a DecoratedCursor positioned on a row. The
 * cursor constructor first hands the cursor to the base class, then reads each column by its name
 * constant. The static name and type arrays describe the table layout.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

/**
 * Konkrete Zeiten in den Unterschiedlichen Tagen
 */
public class DayTimeDo extends AbstractDo {

	/**
	 * Name of the table. The column constants below are the keys the cursor constructor uses to
	 * look up each value, so they must match the stored column names exactly.
	 */
	public static final String TABLENAME = "day_time";

	public static final String COL_YEAR = "year";
	public static final String COL_MONTH = "month";
	public static final String COL_DAY = "day";

	public static final String COL_WORK_TIME = "work_time";
	public static final String COL_BREAK_TIME = "break_time";

	public static final String COL_NIGHT_SURCHARGE_TIME_BEGIN = "night_surcharge_time_begin";
	public static final String COL_NIGHT_SURCHARGE_TIME_END = "night_surcharge_time_end";
	

	/**
	 * COLUMNS and TYPES are parallel arrays of eight entries each, with "id" first. TYPES[i] is
	 * the SQL type of COLUMNS[i], so a new column must be added to both arrays at the same
	 * position.
	 */
	public static final String[] COLUMNS = { "id", COL_YEAR, COL_MONTH,
			COL_DAY, COL_WORK_TIME, COL_BREAK_TIME,
			COL_NIGHT_SURCHARGE_TIME_BEGIN, COL_NIGHT_SURCHARGE_TIME_END };
	public static final String[] TYPES = { "INTEGER", "INTEGER",
			"INTEGER", "INTEGER", "INTEGER", "INTEGER",
			"INTEGER", "INTEGER" };

	/**
	 * All value fields are boxed Integers and may hold null, so callers must check them before
	 * unboxing.
	 */
	private Integer year;

	private Integer month;

	private Integer day;

	private Integer workTime;

	private Integer breakTime;

	private Integer nightSurchargeTimeBegin;

	private Integer nightSurchargeTimeEnd;

	/**
	 * Stores the values exactly as given, with no range check, so a month or day outside the
	 * calendar range is kept unchanged.
	 */
	public DayTimeDo(Integer year, Integer month, Integer day,
			Integer workTime, Integer breakTime,
			Integer nightSurchargeTimeBegin, Integer nightSurchargeTimeEnd) {
		super();
		this.year = year;
		this.month = month;
		this.day = day;
		this.workTime = workTime;
		this.breakTime = breakTime;
		this.nightSurchargeTimeBegin = nightSurchargeTimeBegin;
		this.nightSurchargeTimeEnd = nightSurchargeTimeEnd;
	}

	/**
	 * Each field is read by column name, not by position, so the column order in the query does
	 * not matter, but every named column must be present in the cursor.
	 */
	public DayTimeDo(DecoratedCursor decoratedCursor) {
		super(decoratedCursor);

		this.year = decoratedCursor.getInteger(COL_YEAR);
		this.month = decoratedCursor.getInteger(COL_MONTH);
		this.day = decoratedCursor.getInteger(COL_DAY);
		this.workTime = decoratedCursor.getInteger(COL_WORK_TIME);
		this.breakTime = decoratedCursor.getInteger(COL_BREAK_TIME);
		this.nightSurchargeTimeBegin = decoratedCursor
				.getInteger(COL_NIGHT_SURCHARGE_TIME_BEGIN);
		this.nightSurchargeTimeEnd = decoratedCursor
				.getInteger(COL_NIGHT_SURCHARGE_TIME_END);

	}

	/**
	 * @return the year
	 */
	public Integer getYear() {
		return year;
	}

	/**
	 * @param year
	 *            the year to set
	 */
	public void setYear(Integer year) {
		this.year = year;
	}

	/**
	 * @return the month
	 */
	public Integer getMonth() {
		return month;
	}

	/**
	 * @param month
	 *            the month to set
	 */
	public void setMonth(Integer month) {
		this.month = month;
	}

	/**
	 * @return the day
	 */
	public Integer getDay() {
		return day;
	}

	/**
	 * @param day
	 *            the day to set
	 */
	public void setDay(Integer day) {
		this.day = day;
	}

	/**
	 * @return the workTime
	 */
	public Integer getWorkTime() {
		return workTime;
	}

	/**
	 * @param workTime
	 *            the workTime to set
	 */
	public void setWorkTime(Integer workTime) {
		this.workTime = workTime;
	}

	/**
	 * @return the breakTime
	 */
	public Integer getBreakTime() {
		return breakTime;
	}

	/**
	 * @param breakTime
	 *            the breakTime to set
	 */
	public void setBreakTime(Integer breakTime) {
		this.breakTime = breakTime;
	}

	/**
	 * @return the nightSurchargeTimeBegin
	 */
	public Integer getNightSurchargeTimeBegin() {
		return nightSurchargeTimeBegin;
	}

	/**
	 * @param nightSurchargeTimeBegin
	 *            the nightSurchargeTimeBegin to set
	 */
	public void setNightSurchargeTimeBegin(Integer nightSurchargeTimeBegin) {
		this.nightSurchargeTimeBegin = nightSurchargeTimeBegin;
	}

	/**
	 * @return the nightSurchargeTimeEnd
	 */
	public Integer getNightSurchargeTimeEnd() {
		return nightSurchargeTimeEnd;
	}

	/**
	 * @param nightSurchargeTimeEnd
	 *            the nightSurchargeTimeEnd to set
	 */
	public void setNightSurchargeTimeEnd(Integer nightSurchargeTimeEnd) {
		this.nightSurchargeTimeEnd = nightSurchargeTimeEnd;
	}

}
