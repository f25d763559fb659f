/*
 * Ties registration detail screens to a history area tour. New schedule entries are
 * AreaScheduleEntryDo objects linked to getHistoryAreaTour(), and an entry counts as attached when
 * its area schedule id equals the tour's id. The break button acts only on the tour's date.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;

public abstract class AbstractHistoryAreaTourRegistrationDetailActivity<T extends AbstractDo> extends AbstractRegistrationDetailActivity<T> {
    @Override
    protected AbstractScheduleEntryDo createScheduleEntry() {
        // Only the tour link is set here; createEntry fills in the time, the type and the
        // transmitted flag.
        return new AreaScheduleEntryDo(null, null, null, getHistoryAreaTour());
    }

    @Override
    protected boolean isAttached(AbstractScheduleEntryDo scheduleEntryDo, TimeDao timeDao) {
        // Entries of any other kind, such as tour entries, never count as attached to this screen.
        if (scheduleEntryDo instanceof AreaScheduleEntryDo) {
            final AreaScheduleEntryDo areaScheduleEntryDo = (AreaScheduleEntryDo) scheduleEntryDo;
            final HistoryAreaTourDo historyAreaTour = getHistoryAreaTour();
            return new EqualsBuilder().
                    append(areaScheduleEntryDo.getAreaScheduleId(), historyAreaTour.getId()).
                    isEquals();
        }
        return false;
    }

    @Override
    protected AbstractScheduleEntryDo getLastAttachedScheduleEntry(TimeDao timeDao) {
        return timeDao.getLastAreaScheduleEntry(getHistoryAreaTour().getId());
    }

    protected abstract HistoryAreaTourDo getHistoryAreaTour();

    @Override
    protected boolean isRunnable() {
        // Compares the calendar day with now, so on any other day the break button gets no click
        // handler.
        return TimeUtil.isSameDay(getHistoryAreaTour().getDate(), new Date());
    }
}
