/*
 * Holds how many holiday days were used in a given year, as one row of used_holidays_per_year with
 * three INTEGER columns: id, year and days. One constructor builds a new record from values, and
 * the other reads a stored row through a DecoratedCursor after the base class has read its part.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

public class UsedHolidaysPerYearDo extends AbstractDo {

    public static final String TABLENAME = "used_holidays_per_year";

    public static final String COL_YEAR = "year";
    public static final String COL_DAYS = "days";

    /**
     * The names pair by index with TYPES, so year at index 1 and days at index 2 are both stored
     * as INTEGER.
     */
    public static final String[] COLUMNS = new String[]{"id",
                                                        COL_YEAR,
                                                        COL_DAYS};

    public static final String[] TYPES = new String[]{"INTEGER",
                                                      "INTEGER",
                                                      "INTEGER"};

    private Integer year;
    private Integer days;

    /**
     * No id is given here. Only the year and day count are set.
     */
    public UsedHolidaysPerYearDo(Integer year, Integer days) {
        this.year = year;
        this.days = days;
    }

    public UsedHolidaysPerYearDo(DecoratedCursor cursor) {
        super(cursor);
        year = cursor.getInteger(COL_YEAR);
        days = cursor.getInteger(COL_DAYS);
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getDays() {
        return days;
    }

    public void setDays(Integer days) {
        this.days = days;
    }
}
