/*
 * A geo-tracking point tied to a tour, stored in tour_geo_trackings with the base geo-tracking
 * columns plus one tour foreign-key column. It holds both the TourDo reference and its id. A row
 * read from a cursor gets only the id, and getTour loads the referenced tour through a Dao the
 * first time it is needed.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;

import java.util.Date;

public class TourGeoTrackingDo extends AbstractGeoTrackingDo {
    public static final String COL_TOUR = "tour";
    public static final String TABLENAME = "tour_geo_trackings";
    public static final String[] COLUMNS;
    public static final String[] TYPES;

    static {
        // Appends the tour column after the stub columns, with INTEGER at the matching index in
        // TYPES.
        COLUMNS = new String[COLUMNS_STUB.length + 1];
        System.arraycopy(COLUMNS_STUB, 0, COLUMNS, 0, COLUMNS_STUB.length);
        COLUMNS[COLUMNS_STUB.length] = COL_TOUR;
        TYPES = new String[TYPES_STUB.length + 1];
        System.arraycopy(TYPES_STUB, 0, TYPES, 0, TYPES_STUB.length);
        TYPES[TYPES_STUB.length] = "INTEGER";
    }

    /**
     * The constructor and setTour keep tour and tourId in step. After cursor construction, only
     * tourId is set.
     */
    private TourDo tour;
    private Long tourId;

    public TourGeoTrackingDo(Double latitude, Double longitude, GeoTrackingType type, Date time, Boolean transmitted, TourDo tour) {
        super(latitude, longitude, type, time, transmitted);
        this.tour = tour;
        // The id is copied at this moment, so a later change to the tour's id is not reflected in
        // tourId.
        tourId = tour == null ? null : tour.getId();
    }

    public TourGeoTrackingDo(DecoratedCursor cursor) {
        super(cursor);
        tourId = cursor.getLong(COL_TOUR);
    }

    /**
     * Queries only when no tour is held and an id exists. With a null tourId it returns null
     * without touching the Dao.
     */
    public TourDo getTour(Dao dao) {
        if (tour == null && tourId != null) {
            tour = dao.get(TourDo.class, tourId);
        }
        return tour;
    }

    public void setTour(TourDo tour) {
        this.tour = tour;
        tourId = tour == null ? null : tour.getId();
    }

    public Long getTourId() {
        return tourId;
    }

}
