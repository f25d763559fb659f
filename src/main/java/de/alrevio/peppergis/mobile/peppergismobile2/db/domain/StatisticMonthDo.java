/*
 * Holds one month's merit total as a row of statistic_month, keyed by year and month, and gives
 * access to its StatisticDayDo rows. The days are not read along with the month. On first use,
 * getDays queries them through the Dao, matching the day rows' statistic_month column to this
 * month's id. It then sorts the list and keeps it for later calls.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StatisticMonthDo extends AbstractDo {

    public static final String TABLENAME = "statistic_month";

    public static final String COL_YEAR = "year";
    public static final String COL_MONTH = "month";
    public static final String COL_MERIT = "merit";

    public static final String[] COLUMNS = {
            "id",
            COL_YEAR,
            COL_MONTH,
            COL_MERIT
    };
    public static final String[] TYPES = {
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER"
    };

    private Integer year;
    private Integer month;
    private Integer merit;
    /**
     * Null until getDays first runs. After that the same sorted list is returned, so days added to
     * the table later are not picked up by this object.
     */
    private List<StatisticDayDo> days;

    public StatisticMonthDo(Integer year, Integer month, Integer merit) {
        super();
        this.year = year;
        this.month = month;
        this.merit = merit;
    }

    public StatisticMonthDo(DecoratedCursor data) {
        super(data);
        year = data.getInteger(COL_YEAR);
        month = data.getInteger(COL_MONTH);
        merit = data.getInteger(COL_MERIT);
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public Integer getMerit() {
        return merit;
    }

    public void setMerit(Integer merit) {
        this.merit = merit;
    }

    public List<StatisticDayDo> getDays(Dao dao) {
        if (days == null) {
            // Copied into a new ArrayList so the sort works on a list this object owns rather than
            // on the collection the Dao returned.
            days = new ArrayList<>(dao.fetchChildrenByParentIds(StatisticDayDo.class, StatisticDayDo.COL_STATISTIC_MONTH, getId()));
            Collections.sort(days, new Comparator<StatisticDayDo>() {
                @Override
                public int compare(StatisticDayDo lhs, StatisticDayDo rhs) {
                    // Sorts ascending by day number. Every fetched day needs a non-null day, since
                    // compareTo is called on it.
                    return lhs.getDay().compareTo(rhs.getDay());
                }
            });
        }
        return days;
    }
}
