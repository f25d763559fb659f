/*
 * Stores each location as a HistoryAreaTourGeoTrackingDo linked to the area schedule of the newest
 * area schedule entry, and takes no further action after the save.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.tracking;

import android.location.Location;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourGeoTrackingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;

import java.util.Date;

public class HistoryAreaTourGeoTracker extends AbstractDatabaseGeoTracker<AreaScheduleEntryDo, HistoryAreaTourDo> {

    /**
     * This is the single shared instance: the private constructor prevents others, and
     * GeoTrackingService registers it.
     */
    public static final HistoryAreaTourGeoTracker INSTANCE = new HistoryAreaTourGeoTracker();

    private HistoryAreaTourGeoTracker() {
    }

    @Override
    protected AreaScheduleEntryDo getLastEntry(TimeDao timeDao) {
        return timeDao.getLastAreaScheduleEntry();
    }

    @Override
    protected HistoryAreaTourDo getParentIdFromScheduleEntry(AreaScheduleEntryDo lastEntry, Dao timeDao) {
        // The area schedule found here becomes the parent of the stored record; a null result
        // makes the base class drop the location.
        return lastEntry.getAreaSchedule(timeDao);
    }

    @Override
    protected AbstractDo createTrackingDomainObject(double longitude, double latitude, GeoTrackingType geoTrackingType, Date date, HistoryAreaTourDo historyAreaTourDo) {
        return new HistoryAreaTourGeoTrackingDo(longitude, latitude, geoTrackingType, date, false, historyAreaTourDo);
    }

    @Override
    protected void doAdditionalActions(Location lastLocation, HistoryAreaTourDo historyAreaTourDo, Date currentTime, GeoTrackingType geoTrackingType, Dao dao) {
        // nothing to do
    }
}
