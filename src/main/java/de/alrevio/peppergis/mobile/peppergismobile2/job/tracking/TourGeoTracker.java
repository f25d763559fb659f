/*
 * Stores each location as a TourGeoTrackingDo linked to the tour of the newest tour schedule
 * entry, and for GPS locations it also updates each stop's perimeter status. A stop moves from
 * NONE to OK when a location comes within its perimeter. It moves from OK to DONE, with an exit
 * time, when a later location is outside. If the stop was occupied for no longer than its minimum
 * duration, it is reset to NONE instead. Stops that reach DONE in a pass then get their GPS
 * duration recomputed from their enter and exit times.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.tracking;

import android.location.Location;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourGeoTrackingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourPartDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GpsStatus;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.ralsarix.util.datatypes.Tupel;

public class TourGeoTracker extends AbstractDatabaseGeoTracker<TourScheduleEntryDo, TourDo> implements GeoTracker {

    public static final TourGeoTracker INSTANCE = new TourGeoTracker();

    private TourGeoTracker() {
    }

    @Override
    protected TourScheduleEntryDo getLastEntry(TimeDao timeDao) {
        return timeDao.getLastTourScheduleEntry();
    }

    @Override
    protected TourDo getParentIdFromScheduleEntry(TourScheduleEntryDo lastEntry, Dao timeDao) {
        return lastEntry.getTour(timeDao);
    }

    @Override
    protected AbstractDo createTrackingDomainObject(double longitude, double latitude, GeoTrackingType geoTrackingType, Date date, TourDo tourDo) {
        return new TourGeoTrackingDo(longitude, latitude, geoTrackingType, date, false, tourDo);
    }

    @Override
    protected void doAdditionalActions(Location lastLocation, TourDo tourDo, Date currentTime, GeoTrackingType geoTrackingType, Dao dao) {
        // Network locations are stored but never change stop statuses.
        switch (geoTrackingType) {
            case GPS:
                setAutoPerimeterStatus(lastLocation, tourDo, currentTime, dao);
                break;
            default:
                break;
        }
    }

    /**
     * Walks the stops of all tour parts in order and collects the ones handleStop marks for a
     * duration update. The second flag from handleStop is true only when the location is inside
     * that stop's perimeter. The walk ends at the first stop that is not inside right after one
     * that is, so later stops are not examined.
     */
    private static void setAutoPerimeterStatus(Location lastLocation, TourDo tourDo, Date currentTime, Dao dao) {

        Set<StopDo> activeStops = new HashSet<>();

        // Holds the previous stop's second flag from handleStop, which is true when the location
        // was inside that stop's perimeter.
        boolean previousStopWasOutside = false;

        tourParts:
        for (TourPartDo tourPart : tourDo.getTourParts(dao)) {
            for (StopDo stopDo : tourPart.getStops(dao)) {

                Logger.info(TourGeoTracker.class, "Checking stop " + stopDo.getId());
                Tupel<Boolean, Boolean> checkNextStop = handleStop(stopDo, lastLocation, dao, currentTime);

                if (checkNextStop.getElement1()) {
                    activeStops.add(stopDo);
                }

                boolean currentStopIsOutside = checkNextStop.getElement2();
                if (previousStopWasOutside && !currentStopIsOutside) {
                    break tourParts;
                } else {
                    previousStopWasOutside = currentStopIsOutside;
                }
            }

        }

        // Runs once after the walk, so the durations use the exit times just saved.
        recalculateGpsDuration(activeStops, dao);

    }

    /**
     * Returns (setDuration, checkNextStop). A stop without coordinates or a perimeter returns
     * (false, false) and is left unchanged. With status NONE, a location within the perimeter sets
     * OK, stamps the enter time, saves and returns (false, true). With status OK, a location still
     * inside changes nothing and returns (false, true). A location outside ends in DONE or NONE
     * and returns (true, false) only for DONE.
     */
    private static Tupel<Boolean, Boolean> handleStop(StopDo stopDo, Location lastLocation, Dao dao, Date currentTime) {

        boolean setDuration = false;
        boolean checkNextStop = true;
        final boolean hasChanged = true;

        Double x = stopDo.getX();
        Double y = stopDo.getY();

        if (x == null || y == null) {
            checkNextStop = false;
        } else {
            Integer maxDistanceFromPerimeter = stopDo.getAutoGpsPerimeter();

                Logger.info(TourGeoTracker.class, "Perimeter: " + maxDistanceFromPerimeter);
            if (maxDistanceFromPerimeter == null) {
                checkNextStop = false;
            } else {
                checkNextStop = true;

                GpsStatus gpsStatus = stopDo.getGpsStatus();
                // A missing status is handled like NONE.
                if (gpsStatus == null) {
                    gpsStatus = GpsStatus.NONE;
                }

                switch (gpsStatus) {
                    // distance between current location and stop was larger than max distance before
                    case NONE:
                        Integer distance = handleDistance(lastLocation, x, y);
                        Logger.info(TourGeoTracker.class, "Distance1: " + distance);

                        // A distance equal to the perimeter counts as inside: with a perimeter of
                        // 50, 50 m sets OK and 51 m does not.
                        if (distance == null || distance > maxDistanceFromPerimeter) {
                            // ignore this for now
                            checkNextStop = false;
                        } else {
                            Logger.info(TourGeoTracker.class, "Set status to ok");
                            stopDo.setGpsStatus(GpsStatus.OK);
                            stopDo.setGpsEnterTime(currentTime);
                            stopDo.setChanged(hasChanged);
                            dao.saveOrUpdate(stopDo);
                        }
                        break;

                    case OK:
                        Integer distance2 = handleDistance(lastLocation, x, y);
                        Logger.info(TourGeoTracker.class, "Distance2: " + distance2);

                        if (distance2 == null) {
                            // ignore this for now
                            checkNextStop = false;
                        } else if (distance2 > maxDistanceFromPerimeter) {
                            Integer minAutoGpsDuration = stopDo.getMinAutoGpsDuration();

                            boolean changeStatus = true;

                            if (minAutoGpsDuration != null) {
                                Date gpsEnterTime = stopDo.getGpsEnterTime();
                                if (gpsEnterTime != null) {
                                    long millisDiff = (currentTime.getTime() - gpsEnterTime.getTime());
                                    long secondsDiff = millisDiff/1000;

                                    // With a minimum of 60 s, a stop entered 45 s before the
                                    // outside location goes back to NONE with no enter time, while
                                    // one entered 90 s before becomes DONE; 60 s exactly still
                                    // resets it. A null minimum or null enter time makes it DONE
                                    // at once.
                                    if (secondsDiff <= minAutoGpsDuration) {
                                        changeStatus = false;
                                    }
                                }
                            }

                            if (changeStatus) {
                                Logger.info(TourGeoTracker.class, "Set status to done");
                                stopDo.setGpsStatus(GpsStatus.DONE);
                                stopDo.setGpsExitTime(currentTime);
                            } else {
                                Logger.info(TourGeoTracker.class, "Set status to none");
                                stopDo.setGpsStatus(GpsStatus.NONE);
                                stopDo.setGpsEnterTime(null);
                                checkNextStop = false;
                            }
                            stopDo.setChanged(hasChanged);
                            dao.saveOrUpdate(stopDo);
                            // only a completed stop gets its duration recalculated
                            setDuration = checkNextStop;
                            // Exiting always reports not inside, whatever the resulting status.
                            checkNextStop = false;
                        }
                        break;

                    default:
                        checkNextStop = false;
                        break;
                }
            }
        }

        return new Tupel<>(setDuration, checkNextStop);
    }

    /**
     * Returns the distance in whole metres, rounded to the nearest (12.5 gives 13). It returns
     * null when either point is exactly at 0,0 or GeoUtil gives no result, and null makes the
     * caller skip the stop.
     */
    private static Integer handleDistance(Location lastLocation, double x, double y) {
        Logger.info(TourGeoTracker.class, "Calculating distance between " + x + " - " + y + " to " + lastLocation.getLongitude() + " - " + lastLocation.getLatitude());

        Double lon = lastLocation.getLongitude();
        Double lat = lastLocation.getLatitude();

        if (lon == null || lat == null) {
            return null;
        } else {
            if ((x == 0 && y == 0) || (lon == 0 && lat == 0)) {
                return null;
            } else {
                // The stop's x and y are passed first, then the location's longitude and latitude.
                Double distanceInDouble = GeoUtil.getDistanceInMeters(x, y, lon, lat);
                if (distanceInDouble != null) {
                    long distanceInLong = Math.round(distanceInDouble);
                    return (int) distanceInLong;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Stores the time spent as whole seconds, truncated: enter at 1,000 ms and exit at 62,900 ms
     * give 61. Stops missing either time are skipped and not saved.
     */
    private static void recalculateGpsDuration(Collection<StopDo> stopsToRecalculate, Dao dao) {

        for (StopDo stop : stopsToRecalculate) {
            Date gpsEnterTimeDate = stop.getGpsEnterTime();
            Long gpsEnterTime = null;
            if (gpsEnterTimeDate != null) {
                gpsEnterTime = gpsEnterTimeDate.getTime();
            }
            Date gpsExitTimeDate = stop.getGpsExitTime();
            Long gpsExitTime = null;
            if (gpsExitTimeDate != null) {
                gpsExitTime = gpsExitTimeDate.getTime();
            }

            if (gpsEnterTime != null && gpsExitTime != null) {
                stop.setGpsDuration((int) ((gpsExitTime-gpsEnterTime)/1000));
                stop.setChanged(true);
                dao.saveOrUpdate(stop);
            }
        }
    }
}
