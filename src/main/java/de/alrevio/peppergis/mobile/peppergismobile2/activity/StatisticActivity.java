/*
 * Shows work-time statistics on a calendar limited to the previous and current month. With no day
 * selected it shows the month's merit; with a selected day it shows a pie chart of work versus
 * break time and the day's totals. Both calendar listeners end in refreshContentView, which first
 * re-marks worked days through decorators and then swaps the content area through changeContent.
 * currentDay records the shown day: showDayStatistic skips rebuilding while the same day stays
 * selected, and the listeners use it to turn a second tap on that day, or a change to another
 * month, into a cleared selection. Each database read opens a TimeDao and releases it in finally.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticMonthDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.PrimitiveUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.WorkTimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.CalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.datatypes.Tupel;

public class StatisticActivity extends AbstractBackActivity {
    
    /**
     * The day whose statistic is displayed, or null while the month view is shown.
     */
    private Date currentDay;
    private Tupel<Integer, Integer> currentMonth;
    /**
     * Decorators added by the last markDaysWithWorkingTime call, kept so they can be removed
     * before new ones are added.
     */
    private DayViewDecorator[] dayViewDecorators;

    @Override
    protected int[] getElementIds() {
        return new int[]
                {
                        R.layout.statistic_main
                };
    }

    @Override
    protected void fillData(Intent intent) {
        final CalendarView calendarView = (CalendarView) findViewById(R.id.mainCalendar);
        calendarView.setSelectionMode(CalendarView.SELECTION_MODE_SINGLE);
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // Tapping the day already shown clears the selection, so refreshContentView falls
                // back to the month statistic; repeated taps therefore toggle between day and
                // month views.
                if(StatisticActivity.this.currentDay != null) {
                    if(TimeUtil.isSameDay(StatisticActivity.this.currentDay, date.getDate())) {
                        calendarView.clearSelection();
                    }
                }
                refreshContentView();
            }
        });
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // If a day is shown and the calendar pages to a month other than that day's
                // (compared with the Calendar.YEAR and Calendar.MONTH of currentDay), the
                // selection is cleared so the new page's month statistic appears.
                if(StatisticActivity.this.currentDay != null) {
                    int year = date.getYear();
                    int month = date.getMonth();

                    GregorianCalendar calendar = new GregorianCalendar();
                    calendar.setTime(StatisticActivity.this.currentDay);
                    int selectedYear = calendar.get(Calendar.YEAR);
                    int selectedMonth = calendar.get(Calendar.MONTH);
                    if(year != selectedYear || month != selectedMonth) {
                        calendarView.clearSelection();
                    }
                }
                refreshContentView();
            }
        });

        MaterialCalendarView.StateBuilder builder = calendarView.state().edit();

        Date now = new Date();

        // Selectable dates run from day 1 of the previous month to the last day of the current
        // month; a date in the middle of month M gives day 1 of M-1 through the end of M.
        Date minimum = TimeUtil.set(TimeUtil.add(now, Calendar.MONTH, -1), Calendar.DAY_OF_MONTH, 1);
        builder.setMinimumDate(TimeUtil.normalize(minimum));

        Date maximum = TimeUtil.setMaximum(now, Calendar.DAY_OF_MONTH);
        builder.setMaximumDate(TimeUtil.normalize(maximum));

        builder.commit();
        // Initial render before any selection, which shows the month statistic for the page the
        // calendar opens on.
        refreshContentView();
    }

    private void refreshContentView() {
        CalendarView calendarView = (CalendarView) findViewById(R.id.mainCalendar);

        // A null selection picks the month view for the month currently paged to; otherwise the
        // selected day's view is shown.
        CalendarDay selectedDay = calendarView.getSelectedDate();

        // Decorators are recomputed on every refresh because the displayed month may have changed.
        markDaysWithWorkingTime();

        if(selectedDay == null) {
            Calendar calendar = calendarView.getCurrentDate().getCalendar();
            showMonthStatistic(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        } else {
            Calendar calendar = selectedDay.getCalendar();
            showDayStatistic(calendar);
        }

    }

    private void markDaysWithWorkingTime() {
        final CalendarView calendarView = (CalendarView) findViewById(R.id.mainCalendar);

        // Uses the month currently displayed, not the selected day.
        Calendar calendarForMonth = calendarView.getCurrentDate().getCalendar();

        final int month = calendarForMonth.get(Calendar.MONTH);
        GregorianCalendar calendar = new GregorianCalendar(calendarForMonth.get(Calendar.YEAR), month, 1);
        TimeDao timeDao = null;
        final boolean[] decorateArray;
        try {
            timeDao = TimeDaoImpl.newInstance(this, true);
            // Holds one slot per day of the month at index day-1. The loop walks from day 1 until
            // the calendar rolls into the next month, so a 28-day February fills indices 0 to 27
            // and leaves the rest false. A day counts as worked when its work time, from the day's
            // start to the next day's start, is non-zero.
            decorateArray = new boolean[31];
            while (calendar.get(Calendar.MONTH) == month) {
                Date startDay = calendar.getTime();
                WorkTimeUtil.WorkTime workTime = timeDao.getSecondsWorkedAndPauseInRange(new TimeDao.Day(startDay), new TimeDao.Day(TimeUtil.add(startDay, Calendar.DAY_OF_YEAR, 1)), true);
                decorateArray[calendar.get(Calendar.DAY_OF_MONTH) - 1] = workTime.getWorkTime() != 0;
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            // Old decorators are removed first; otherwise each refresh would stack another pair
            // onto the view.
            if(dayViewDecorators != null) {
                for(DayViewDecorator dayViewDecorator : dayViewDecorators) {
                    calendarView.removeDecorator(dayViewDecorator);
                }
            }

            dayViewDecorators = new DayViewDecorator[2];

            // Tage im angezeigten Monat, an denen gearbeitet wurde
            DayViewDecorator workedDayDecorator = new DayViewDecorator() {
                @Override
                public boolean shouldDecorate(CalendarDay day) {
                    // The month check keeps days of neighbouring months, which the calendar may
                    // also display, from being marked by this month's array.
                    return day.getMonth() == month && decorateArray[day.getDay() - 1];
                }

                @Override
                public void decorate(DayViewFacade view) {
                    view.setBackgroundDrawable(getResources().getDrawable(R.drawable.statistic_rounded_corner_border, null));
                }
            };
            dayViewDecorators[0] = workedDayDecorator;
            calendarView.addDecorator(workedDayDecorator);

            // Selektierter Tag, an dem gearbeitet wurde
            DayViewDecorator selectedWorkedDayDecorator = new DayViewDecorator() {
                @Override
                public boolean shouldDecorate(CalendarDay day) {
                    CalendarDay selectedDate = calendarView.getSelectedDate();

                    // Matches only the selected day when it is also a worked day of this month;
                    // EqualsBuilder reports a null selection as not equal.
                    return day.getMonth() == month
                            && decorateArray[day.getDay() - 1]
                            && new EqualsBuilder().append(day, selectedDate).isEquals();
                }

                @Override
                public void decorate(DayViewFacade view) {
                    view.setSelectionDrawable(getResources().getDrawable(R.drawable.dark_green_rounded_corner_border, null));
                }
            };
            dayViewDecorators[1] = selectedWorkedDayDecorator;
            calendarView.addDecorator(selectedWorkedDayDecorator);

        } finally {
            if(timeDao != null) {
                timeDao.release();
            }
        }
    }

    private void showDayStatistic(Calendar calendar) {
        Date day = calendar.getTime();
        // Rebuilds only when the selected day differs from the one shown, so repeated refreshes on
        // the same day keep the existing view and chart.
        if(currentDay == null || !TimeUtil.isSameDay(currentDay, day)) {
            int workSeconds;
            int breakSeconds;
            int merit;

            View parent = changeContent(R.layout.statistic_day);

            TimeDao timeDao = null;
            try {
                timeDao = TimeDaoImpl.newInstance(this, true);
                WorkTimeUtil.WorkTime workTime = timeDao.getSecondsWorkedAndPauseInRange(new TimeDao.Day(day), new TimeDao.Day(TimeUtil.add(day, Calendar.DAY_OF_YEAR, 1)), true);

                workSeconds = workTime.getWorkTime();
                breakSeconds = workTime.getBreakTime();
                merit = workTime.getMerit();
            } finally {
                if(timeDao != null) {
                    timeDao.release();
                }
            }

            // Percentages are shares of work plus break: 27000 s of work and 3000 s of break give
            // 300 s per percent, so 90 % and 10 %. With no recorded time, the chart shows a full
            // work slice of 100 % and 0 % break, which avoids a division by zero.
            int wholeSeconds = workSeconds + breakSeconds;
            float workSecondsPercentage = 0;
            float breakSecondsPercentage = 0;
            if(wholeSeconds != 0) {
                float secondsPerPercent = wholeSeconds / 100f;
                workSecondsPercentage = workSeconds / secondsPerPercent;
                breakSecondsPercentage = breakSeconds / secondsPerPercent;
            } else {
                workSecondsPercentage = 100;
            }

            drawPieChart(parent, workSecondsPercentage, breakSecondsPercentage, merit);

            TextView tvWorkingTime = (TextView)parent.findViewById(R.id.dayWorkingTime);
            tvWorkingTime.setText(FormUtil.formatToHoursMinutes(workSeconds * 60, false));

            TextView tvBreakTime = (TextView)parent.findViewById(R.id.dayBreakTime);
            tvBreakTime.setText(FormUtil.formatToHoursMinutes(breakSeconds * 60, false));

            TextView tvWholeTime = (TextView)parent.findViewById(R.id.dayWholeTime);
            tvWholeTime.setText(FormUtil.formatToHoursMinutes(wholeSeconds * 60, false));

            // Marks the day view as current, so a later month refresh or a different day rebuilds
            // the content.
            currentMonth = null;
            currentDay = day;
        }
    }

    private void drawPieChart(View parent, float workSecondsPercentage, float breakSecondsPercentage, int merit) {
        PieChart pChart = (PieChart) parent.findViewById(R.id.dayChart);

        // Legend, markers, description and value labels are switched off; only the entry labels
        // from getLabels and the merit text in the centre are drawn.
        pChart.getLegend().setEnabled(false);
        pChart.setDrawMarkers(false);

        pChart.setUsePercentValues(false);

        Description description = pChart.getDescription();

        pChart.setCenterText(createCenterChartText(merit));
        pChart.setDrawEntryLabels(true);

        description.setEnabled(false);

        pChart.setExtraOffsets(0, 0, 0, 0);

        pChart.setDragDecelerationFrictionCoef(0.9f);

        pChart.setTransparentCircleRadius(10f);
        pChart.setCenterTextRadiusPercent(90);
        pChart.setHoleColor(Color.WHITE);
        // Animates the slices along Y over 1000 ms each time a day view is built.
        pChart.animateY(1000, Easing.EasingOption.EaseInOutCubic);

        List<PieEntry> entries = new ArrayList<>();
        Tupel<String, String> lablesTupel = getLabels(workSecondsPercentage, breakSecondsPercentage);
        // There are always two entries, work first and break second, which setColors paints blue
        // and orange in that order.
        entries.add(new PieEntry(workSecondsPercentage, lablesTupel.getElement1()));
        entries.add(new PieEntry(breakSecondsPercentage, lablesTupel.getElement2()));

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setSliceSpace(2f);
        dataSet.setSelectionShift(5f);

        dataSet.setColors(new int[] {getColor(R.color.blue), getColor(R.color.orange)});

        PieData data = new PieData(dataSet);
        data.setDrawValues(false);
        pChart.setData(data);
    }

    private Tupel<String, String> getLabels(float workSecondsPercentage, float breakSecondsPercentage) {
        // Percentages are rounded to whole numbers for the labels; 89.6 becomes 90, shown as "90
        // %".
        int work = Math.round(workSecondsPercentage);
        int pause = Math.round(breakSecondsPercentage);
        String workLable = work + " %";
        String pauseLabel = pause + (100 - work - pause) + " %";

        return new Tupel<>(workLable, pauseLabel);
    }

    private CharSequence createCenterChartText(int merit) {
        // The merit amount comes from FormUtil.formatMoney followed by the euro sign resource. The
        // spans style the amount bold, grey and at the standard text size, and the sign regular,
        // light grey and at the preview size, with both sizes read from dimension resources.
        String sMerit = FormUtil.formatMoney(merit, false);
        String euroSign = getResources().getString(R.string.euroSign);

        SpannableStringBuilder builder = new SpannableStringBuilder(sMerit).append(euroSign);

        int licenceLength = sMerit.length();
        int euroLength = euroSign.length();
        builder.setSpan(new TypefaceSpan("font/segeo_ui_bold.ttf"), 0, licenceLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getColor(R.color.grey)), 0, licenceLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(Math.round(getResources().getDimension(R.dimen.text_size_standard)), true), 0, licenceLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        builder.setSpan(new TypefaceSpan("font/segeo_ui.ttf"), licenceLength, licenceLength + euroLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getColor(R.color.lightGrey)), licenceLength, licenceLength + euroLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(Math.round(getResources().getDimension(R.dimen.text_size_preview)), true), licenceLength, licenceLength + euroLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    private void showMonthStatistic(int year, int month) {
        // Merit stays 0 when no StatisticMonthDo exists for the month or when its merit is null.
        int merit = 0;

        TimeDao timeDao = null;
        try {
            timeDao = TimeDaoImpl.newInstance(this, true);
            GregorianCalendar calendar = new GregorianCalendar(year, month, 1);
            Date date = calendar.getTime();
            TimeUtil.getMonthStartAndEnd(date, false);
            // month is the zero-based Calendar.MONTH value passed in from refreshContentView.
            StatisticMonthDo statisticMonthDo = timeDao.getStatisticMonth(year, month);
            if(statisticMonthDo != null) {
                merit = PrimitiveUtil.nullToZero(statisticMonthDo.getMerit());
            }
        } finally {
            if(timeDao != null) {
                timeDao.release();
            }
        }

        View parent = changeContent(R.layout.statistic_month);
        TextView tvMerit = (TextView)parent.findViewById(R.id.monthMerit);
        tvMerit.setText(FormUtil.formatMoney(merit, false));
        TextView tvMonth = (TextView)parent.findViewById(R.id.monthMonth);
        tvMonth.setText(TimeUtil.getResIdForMonth(month));

        // Switching to the month view clears currentDay, so selecting any day afterwards rebuilds
        // the day view.
        currentMonth = new Tupel<>(year, month);
        currentDay = null;
    }

    private View changeContent(int contentLayout) {
        // Empties the shared content container and inflates the layout into it. The container
        // itself is returned, so callers find the new children with findViewById on it.
        ViewGroup contentLive = (ViewGroup) findViewById(R.id.mainContent);
        contentLive.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(contentLayout, contentLive);
        return contentLive;
    }

}
