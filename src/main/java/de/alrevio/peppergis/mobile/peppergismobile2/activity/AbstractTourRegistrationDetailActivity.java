/*
 * Specialises the registration detail screen for a tour. New schedule entries are
 * TourScheduleEntryDo objects linked to getTour(), an entry is attached when its tour id equals
 * the tour's id, and the break button acts only on the tour's date. In onCreate and again in every
 * onResume, the screen registers itself as the active activity of the
 * TourStatusActivityRefreshJob, so the job's refresh calls reach it and repaint through
 * refreshColors.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.os.Bundle;

import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.TourStatusJobRefreshActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.MainService;
import de.alrevio.peppergis.mobile.peppergismobile2.job.activity.TourStatusActivityRefreshJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;

public abstract class AbstractTourRegistrationDetailActivity<T extends AbstractDo> extends AbstractRegistrationDetailActivity<T> implements TourStatusJobRefreshActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainService.executeOnMainService(new MainService.MainServiceAction() {

            @Override
            public void execute(final MainService mainService) {
                final TourStatusActivityRefreshJob job = mainService.getJob(TourStatusActivityRefreshJob.class);
                job.setActiveActivity(AbstractTourRegistrationDetailActivity.this);
            }
        });

    }

    @Override
    protected AbstractScheduleEntryDo createScheduleEntry() {
        // Only the tour link is set here; createEntry adds the time, the type and the transmitted
        // flag.
        return new TourScheduleEntryDo(null, null, null, getTour());
    }

    @Override
    protected boolean isAttached(AbstractScheduleEntryDo scheduleEntryDo, TimeDao timeDao) {
        // Area and default entries are never attached to a tour screen.
        if (scheduleEntryDo instanceof TourScheduleEntryDo) {
            final TourScheduleEntryDo tourScheduleEntryDo = (TourScheduleEntryDo) scheduleEntryDo;
            final TourDo tour = getTour();
            return new EqualsBuilder().
                    append(tourScheduleEntryDo.getTourId(), tour.getId()).
                    isEquals();
        }
        return false;
    }

    @Override
    protected AbstractScheduleEntryDo getLastAttachedScheduleEntry(TimeDao timeDao) {
        // Looks up the last entry stored for this tour's id, whatever its type.
        return timeDao.getLastTourScheduleEntry(getTour().getId());
    }

    protected abstract TourDo getTour();

    @Override
    protected void onResume() {
        super.onResume();
        // Colours are refreshed before re-registering, so they are current even before the job's
        // next refresh.
        refreshColors();
        MainService.executeOnMainService(new MainService.MainServiceAction() {

            @Override
            public void execute(final MainService mainService) {
                final TourStatusActivityRefreshJob job = mainService.getJob(TourStatusActivityRefreshJob.class);
                job.setActiveActivity(AbstractTourRegistrationDetailActivity.this);
            }
        });

    }

    @Override
    public void refresh(final TourStatusRefreshObject refreshObject) {
        // The refresh object is ignored; runOnUiThread posts the repaint to the UI thread, running
        // it at once when already there.
        runOnUiThread(this::refreshColors);
    }

    protected abstract void refreshColors();

    @Override
    protected boolean isRunnable() {
        // Compares the calendar day with now, so a tour dated on another day leaves the break
        // button without a click handler.
        return TimeUtil.isSameDay(getTour().getDate(), new Date());
    }
}
