/*
 * Maps a row of the tour_correction_object table to an object by taking the base correction
 * columns and types and appending a tour id and a tour name. One constructor builds a new record
 * from a date and tour values. The other rebuilds a stored row from a DecoratedCursor, letting the
 * superclass read its own columns before the two tour columns are read.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

import java.util.Date;

public class TourCorrectionObjectDo extends AbstractCorrectionObjectDo {

    public static final String TABLENAME = "tour_correction_object";

    public static final String COL_TOUR_ID    = "tour_id";
    public static final String COL_TOUR_NAME    = "tour_name";

    public static final String[] COLUMNS;
    public static final String[] TYPES;

    static {
        // COLUMNS and TYPES are parallel by index. After copying the stub, tour_id takes the first
        // appended slot, paired with INTEGER, and tour_name takes the second, paired with TEXT. A
        // new column must be added at the same position in both arrays.
        COLUMNS = new String[COLUMNS_STUB.length + 2];
        System.arraycopy(COLUMNS_STUB, 0, COLUMNS, 0, COLUMNS_STUB.length);
        COLUMNS[COLUMNS_STUB.length    ] = COL_TOUR_ID;
        COLUMNS[COLUMNS_STUB.length + 1] = COL_TOUR_NAME;

        TYPES = new String[TYPES_STUB.length + 2];
        System.arraycopy(TYPES_STUB, 0, TYPES, 0, TYPES_STUB.length);
        TYPES[TYPES_STUB.length] = "INTEGER";
        TYPES[TYPES_STUB.length+1] = "TEXT";
    }

    private Long tourId;
    private String tourName;

    public TourCorrectionObjectDo(Date date, Long tourId, String tourName) {
        super(date);
        this.tourId = tourId;
        this.tourName = tourName;
    }

    public TourCorrectionObjectDo(DecoratedCursor cursor) {
        super(cursor);
        // Values are read by column name, so these constants must match the names placed into
        // COLUMNS above.
        tourId = cursor.getLong(COL_TOUR_ID);
        tourName = cursor.getString(COL_TOUR_NAME);
    }

    public Long getTourId() {
        return tourId;
    }

    public void setTourId(Long tourId) {
        this.tourId = tourId;
    }

    public String getTourName() {
        return tourName;
    }

    public void setTourName(String tourName) {
        this.tourName = tourName;
    }
}
