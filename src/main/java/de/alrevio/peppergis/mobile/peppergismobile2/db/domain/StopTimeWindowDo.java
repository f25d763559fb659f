/*
 * Maps a row of stop_time_windows: a start and an end stored as integers, and a link to the owning
 * StopDo through the stop column. The direct constructor and setStop keep the loaded stop and its
 * id in step. A cursor-built object holds only the id until getStop fetches the stop through the
 * Dao and caches it.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

public class StopTimeWindowDo extends AbstractDo {

    public static final String TABLENAME = "stop_time_windows";

    public static final String COL_START = "start";
    public static final String COL_END = "end";
    public static final String COL_STOP = "stop";

    public static final String[] COLUMNS = {
            "id",
            COL_START,
            COL_END,
            COL_STOP
    };
    /**
     * Parallel to COLUMNS; start, end and the stop link are all INTEGER.
     */
    public static final String[] TYPES = {
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER"
    };

    private Integer start;
    private Integer end;
    /**
     * Foreign key written to the stop column; it is present even when stop is not loaded.
     */
    private Long stopId;
    private StopDo stop;

    public StopTimeWindowDo(Integer start, Integer end, StopDo stop) {
        super();
        this.start = start;
        this.end = end;
        this.stop = stop;
        this.stopId = (stop == null) ? null : stop.getId();
    }

    public StopTimeWindowDo(DecoratedCursor data, InternalStorageHandler internalStorageHandler) {
        super(data);
        start = data.getInteger(COL_START);
        end = data.getInteger(COL_END);
        // Only the stop id is read; the StopDo comes later from getStop.
        stopId = data.getLong(COL_STOP);
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    public StopDo getStop(Dao dao) {
        // Loads at most once. With no stop id, the result is null and the Dao is not called.
        if (stop == null && stopId != null) {
            stop = dao.get(StopDo.class, stopId);
        }
        return stop;
    }

    public void setStop(StopDo stop) {
        // Sets both the object and its id so they agree; passing null clears both.
        this.stop = stop;
        this.stopId = (stop == null) ? null : stop.getId();
    }

    public Long getStopId() {
        return stopId;
    }
}
