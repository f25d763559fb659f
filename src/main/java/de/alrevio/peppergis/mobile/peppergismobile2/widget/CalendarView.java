/*
 * Customizes the month calendar in three ways: its header shows a month name from a string
 * resource followed by the year, its weekday labels come from short-name resources, and it reports
 * Monday as the first day of the week. Both constructors install the two formatters right after
 * the superclass is built.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.format.TitleFormatter;
import com.prolificinteractive.materialcalendarview.format.WeekDayFormatter;

import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;

import java.util.Calendar;

public class CalendarView extends MaterialCalendarView {

    public CalendarView(Context context) {
        super(context);
        initialize();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        setTitleFormatter(new TitleFormatter() {
            @Override
            public CharSequence format(CalendarDay day) {
                Calendar calendar = day.getCalendar();
                // Calendar.MONTH is zero-based (January is 0), and the index goes to TimeUtil
                // unchanged.
                int resId = TimeUtil.getResIdForMonth(calendar.get(Calendar.MONTH));
                // The title is the resolved month name, a single space, then the four-digit year.
                return new StringBuilder(getResources().getString(resId)).append(" ").append(calendar.get(Calendar.YEAR)).toString();
            }
        });
        setWeekDayFormatter(new WeekDayFormatter() {
            @Override
            public CharSequence format(int dayOfWeek) {
                int resId = TimeUtil.getResIdForWeekDayShort(dayOfWeek);
                return getResources().getString(resId);
            }
        });
    }

    /**
     * Reports Monday whatever the device locale.
     */
    @Override
    public int getFirstDayOfWeek() {
        return Calendar.MONDAY;
    }
}
