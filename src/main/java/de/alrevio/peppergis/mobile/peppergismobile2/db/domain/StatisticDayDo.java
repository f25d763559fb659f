/*
 * Holds one day's work time, break time and merit figures as a row of statistic_day, linked to its
 * StatisticMonthDo by the month's id in the statistic_month column. The object keeps both the
 * foreign key and an optional loaded month. The direct constructor and setStatisticMonth set the
 * two together. A cursor-built object holds only the id until getStatisticMonth fetches the month
 * through the Dao and caches it.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

public class StatisticDayDo extends AbstractDo {

    public static final String TABLENAME = "statistic_day";

    public static final String COL_DAY = "day";
    public static final String COL_WORK_TIME = "work_time";
    public static final String COL_BREAK_TIME = "break_time";
    public static final String COL_MERIT = "merit";
    public static final String COL_STATISTIC_MONTH = "statistic_month";

    /**
     * Parallel to TYPES, and every column here, the month link included, is stored as INTEGER.
     */
    public static final String[] COLUMNS = {
            "id",
            COL_DAY,
            COL_WORK_TIME,
            COL_BREAK_TIME,
            COL_MERIT,
            COL_STATISTIC_MONTH
    };
    public static final String[] TYPES = {
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER"
    };

    private Integer day;
    private Integer workTime;
    private Integer breakTime;
    private Integer merit;
    /**
     * Foreign key written to the statistic_month column; it is kept even when statisticMonth is
     * not loaded.
     */
    private Long statisticMonthId;
    private StatisticMonthDo statisticMonth;

    public StatisticDayDo(Integer day, Integer workTime, Integer breakTime, Integer merit, StatisticMonthDo statisticMonth) {
        super();
        this.day = day;
        this.workTime = workTime;
        this.breakTime = breakTime;
        this.merit = merit;
        this.statisticMonth = statisticMonth;
        // The id is read once here, so a later id change on the month object is not seen unless
        // setStatisticMonth is called again.
        this.statisticMonthId = (statisticMonth == null) ? null : statisticMonth.getId();
    }

    public StatisticDayDo(DecoratedCursor data) {
        super(data);
        day = data.getInteger(COL_DAY);
        workTime = data.getInteger(COL_WORK_TIME);
        breakTime = data.getInteger(COL_BREAK_TIME);
        merit = data.getInteger(COL_MERIT);
        // Only the id is read; the month itself stays null until getStatisticMonth is called.
        statisticMonthId = data.getLong(COL_STATISTIC_MONTH);
    }

    public Integer getDay() {
        return day;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    public Integer getWorkTime() {
        return workTime;
    }

    public void setWorkTime(Integer workTime) {
        this.workTime = workTime;
    }

    public Integer getBreakTime() {
        return breakTime;
    }

    public void setBreakTime(Integer breakTime) {
        this.breakTime = breakTime;
    }

    public Integer getMerit() {
        return merit;
    }

    public void setMerit(Integer merit) {
        this.merit = merit;
    }

    public StatisticMonthDo getStatisticMonth(Dao dao) {
        // Loads at most once: after a successful get, later calls return the cached month. With no
        // id, the method returns null without touching the Dao.
        if (statisticMonth == null && statisticMonthId != null) {
            statisticMonth = dao.get(StatisticMonthDo.class, statisticMonthId);
        }
        return statisticMonth;
    }

    public void setStatisticMonth(StatisticMonthDo statisticMonth) {
        this.statisticMonth = statisticMonth;
        this.statisticMonthId = (statisticMonth == null) ? null : statisticMonth.getId();
    }

    public Long getStatisticMonthId() {
        return statisticMonthId;
    }
}
