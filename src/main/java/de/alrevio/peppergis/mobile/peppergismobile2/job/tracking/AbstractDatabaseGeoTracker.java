/*
 * Saves a location against whichever schedule is currently running, and leaves it to subclasses to
 * look up that schedule and build the record to store. track runs trackSafe under a class-wide
 * lock, so all subclass instances handle one location at a time. trackSafe first reads the user
 * and stops unless GPS is switched on. It then reads the newest schedule entry and derives a
 * parent only from a START or PAUSE_STOP entry. When there is a parent, it saves the tracking
 * record and calls doAdditionalActions with the same DAO before releasing it.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.tracking;

import android.content.Context;
import android.location.Location;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.PrimitiveUtil;

import java.util.Date;

public abstract class AbstractDatabaseGeoTracker<T extends AbstractScheduleEntryDo, S extends AbstractDo> implements GeoTracker {

    protected AbstractDatabaseGeoTracker() {
    }

    @Override
    public void track(final Context context, final Location lastLocation, final GeoTrackingType geoTrackingType, final Date date) {
        // The runnable runs synchronously on the calling thread while holding the static lock
        // taken in execute.
        execute(new Runnable() {
            @Override
            public void run() {
                trackSafe(context,lastLocation,geoTrackingType,date);
            }
        });
    }

    /**
     * Static synchronized locks the AbstractDatabaseGeoTracker class object, which every subclass
     * instance shares, so the tour and area trackers never run trackSafe at the same time.
     */
    private static synchronized void execute(Runnable runnable) {
        runnable.run();
    }

    private synchronized void trackSafe(Context context, Location lastLocation, GeoTrackingType geoTrackingType, Date date) {

        // Each DAO is released in a finally block, so it is freed even when a lookup throws.
        MainDao mainDao = null;
        boolean gpsActive = false;
        try {
            mainDao = MainDaoImpl.newInstance(context, true);
            final UserDo userDo = mainDao.getUserDo();
            // A missing user or a null GPS flag counts as switched off.
            gpsActive = userDo != null && PrimitiveUtil.nullToFalse(userDo.getGpsActive());
        } finally {
            if(mainDao != null) {
                mainDao.release();
            }
        }

        if(!gpsActive) {
            return;
        }

        S parentId = null;
        TimeDao timeDao = null;
        try {
            timeDao = TimeDaoImpl.newInstance(context, true);
            T lastEntry = getLastEntry(timeDao);

            if (lastEntry != null) {
                // Any other entry type, or no entry at all, leaves parentId null, and the location
                // is then dropped.
                switch (lastEntry.getType()) {
                    case START:
                    case PAUSE_STOP:
                        parentId = getParentIdFromScheduleEntry(lastEntry, timeDao);
                        break;

                }

            }
        } finally {
            if(timeDao != null) {
                timeDao.release();
            }
        }

        if (parentId == null) {
            return;
        }

        try {
            // A new MainDao is obtained for the write because the first one was already released.
            mainDao = MainDaoImpl.newInstance(context, false);
            mainDao.saveOrUpdate(createTrackingDomainObject(lastLocation.getLongitude(), lastLocation.getLatitude(), geoTrackingType, date, parentId));
            // This runs after the save and before the release, so subclass actions work through
            // the same DAO.
            doAdditionalActions(lastLocation, parentId, date, geoTrackingType, mainDao);
        } finally {
            if(mainDao != null) {
                mainDao.release();
            }
        }
    }

    protected abstract T getLastEntry(TimeDao timeDao);

    protected abstract S getParentIdFromScheduleEntry(T lastEntry, Dao timeDao);

    protected abstract AbstractDo createTrackingDomainObject(double longitude, double latitude, GeoTrackingType geoTrackingType, Date date, S parentId);

    protected abstract void doAdditionalActions(Location lastLocation, S parentId, Date currentTime, GeoTrackingType geoTrackingType, Dao dao);
}
