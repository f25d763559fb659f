/*
 * Shows the time worked in the current week and the current month. fillData takes the week and
 * month ranges around the current moment, asks the time DAO for the work time in each, releases
 * the DAO, then refreshWorkTimeViews writes both values as hours and minutes into their text
 * views. getElementIds names the two layouts that hold those text views.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.WorkTimeUtil;

import java.util.Date;

import org.ralsarix.util.datatypes.Tupel;

public class WorkingTimeActivity extends AbstractBackActivity {

    @Override
    protected void fillData(Intent initialIntent) {

        // One timestamp feeds both ranges, so week and month are taken at the same moment.
        Date now = new Date();
        Tupel<Date, Date> monthStartAndEnd = TimeUtil.getMonthStartAndEnd(now, false);
        Tupel<Date, Date> weekStartAndEnd = TimeUtil.getWeekStartAndEnd(now, false);
        WorkTimeUtil.WorkTime workTimeInMonth;
        WorkTimeUtil.WorkTime workTimeInWeek;
        TimeDao timeDao = null;
        try {
            timeDao = TimeDaoImpl.newInstance(this, true);

            // Each query runs from the Day of the range start to the Day of the range end, and
            // both queries share one DAO session.
            workTimeInMonth = timeDao.getSecondsWorkedAndPauseInRange(
                    new TimeDao.Day(monthStartAndEnd.getElement1()),
                    new TimeDao.Day(monthStartAndEnd.getElement2()),
                    true);
            workTimeInWeek = timeDao.getSecondsWorkedAndPauseInRange(
                    new TimeDao.Day(weekStartAndEnd.getElement1()),
                    new TimeDao.Day(weekStartAndEnd.getElement2()),
                    true);
        } finally {
            if (timeDao != null) {
                timeDao.release();
            }
        }
        // These values are handled as minutes from here on and multiplied by 60 when shown.
        int minutesWorkedThisMonth = workTimeInMonth.getWorkTime();
        int minutesWorkedThisWeek = workTimeInWeek.getWorkTime();
        refreshWorkTimeViews(minutesWorkedThisWeek, minutesWorkedThisMonth);
    }

    private void refreshWorkTimeViews(int minutesWorkedThisWeek, int minutesWorkedThisMonth) {
        // transform to seconds to make use of format
        ((TextView) findViewById(R.id.hoursInThisMonthHours)).setText(
                FormUtil.formatToHoursMinutes(minutesWorkedThisMonth * 60));
        ((TextView) findViewById(R.id.hoursInThisWeekHours)).setText(
                FormUtil.formatToHoursMinutes(minutesWorkedThisWeek * 60));
    }

    @Override
    protected int[] getElementIds() {
        return new int[]{R.layout.dashboard_hours_in_this_week, R.layout.dashboard_hours_in_this_month};
    }


}
