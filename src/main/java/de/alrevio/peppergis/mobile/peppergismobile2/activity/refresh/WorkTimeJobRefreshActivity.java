/*
 * Refresh callback whose payload, WorkTime, holds work and break totals for a day, a week and a
 * month. These are set once in the constructor and read through getters. needsDay, needsWeek and
 * needsMonth are boolean queries, one per period.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh;

public interface WorkTimeJobRefreshActivity extends JobRefreshActivity<WorkTimeJobRefreshActivity.WorkTime> {

    boolean needsDay();

    boolean needsWeek();

    boolean needsMonth();

    class WorkTime {

        /**
         * Plain ints whose unit is not stated here; the constructor takes them in the order day,
         * week, month, with work before break, matching this declaration.
         */
        private int dayWorkTime, dayBreakTime, weekWorkTime, weekBreakTime, monthWorkTime, monthBreakTime;

        public WorkTime(int dayWorkTime, int dayBreakTime, int weekWorkTime, int weekBreakTime, int monthWorkTime,
                        int monthBreakTime) {
            super();
            this.dayWorkTime = dayWorkTime;
            this.dayBreakTime = dayBreakTime;
            this.weekWorkTime = weekWorkTime;
            this.weekBreakTime = weekBreakTime;
            this.monthWorkTime = monthWorkTime;
            this.monthBreakTime = monthBreakTime;
        }

        public int getDayWorkTime() {
            return dayWorkTime;
        }

        public int getDayBreakTime() {
            return dayBreakTime;
        }

        public int getWeekWorkTime() {
            return weekWorkTime;
        }

        public int getWeekBreakTime() {
            return weekBreakTime;
        }

        public int getMonthWorkTime() {
            return monthWorkTime;
        }

        public int getMonthBreakTime() {
            return monthBreakTime;
        }

    }
}
