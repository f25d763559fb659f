/*
 * Binds a schedule entry to its owning HistoryAreaTourDo through the area_schedule column. The
 * static block copies the parent's column and type lists and appends that column. The class keeps
 * the owner's id and, when known, the owner object, loading the object from a Dao on first
 * request.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;

import java.util.Date;

/**
 * Einträge eines Datums des Bereichsverlaufs.
 */
public final class AreaScheduleEntryDo extends AbstractScheduleEntryDo {

    public static final String TABLENAME = "area_schedule_entry";
    public static final String COL_AREA_SCHEDULE = "area_schedule";
    
    public static final String[] COLUMNS;
    public static final String[] TYPES;
    
    static {
        // With the parent's four columns, indexes 0 to 3 are copied and area_schedule takes index
        // 4, with INTEGER at the same index in TYPES.
        COLUMNS = new String[COLUMNS_STUB.length + 1];
        System.arraycopy(COLUMNS_STUB, 0, COLUMNS, 0, COLUMNS_STUB.length);
        COLUMNS[COLUMNS_STUB.length] = COL_AREA_SCHEDULE;
        
        TYPES = new String[TYPES_STUB.length + 1];
        System.arraycopy(TYPES_STUB, 0, TYPES, 0, TYPES_STUB.length);
        TYPES[TYPES_STUB.length] = "INTEGER";
    }

    private HistoryAreaTourDo areaSchedule;
    private Long areaScheduleId;

    public AreaScheduleEntryDo(ScheduleEntryType pType, Date pTime, Boolean pTransmitted, HistoryAreaTourDo pAreaSchedule) {
        super(pType, pTime, pTransmitted);
        
        areaSchedule = pAreaSchedule;
        areaScheduleId = pAreaSchedule == null ? null : pAreaSchedule.getId();
    }
    
    public AreaScheduleEntryDo(final DecoratedCursor pCursor) {
        super(pCursor);

        // Only the id is read here; areaSchedule stays null until getAreaSchedule loads it.
        areaScheduleId = pCursor.getLong(COL_AREA_SCHEDULE);
    }

    /**
     * Returns null without touching the Dao when no id is set. Otherwise it loads the owner once
     * and caches it, so later calls ignore the Dao argument.
     */
    public HistoryAreaTourDo getAreaSchedule(Dao dao) {
        if (areaSchedule == null && areaScheduleId != null) {
            areaSchedule = dao.get(HistoryAreaTourDo.class, areaScheduleId);
        }
        return areaSchedule;
    }
    
    public Long getAreaScheduleId() {
        return areaScheduleId;
    }

    /**
     * Keeps the id in step with the object; passing null clears both.
     */
    public void setAreaSchedule(HistoryAreaTourDo pAreaSchedule) {
        areaSchedule = pAreaSchedule;
        areaScheduleId = pAreaSchedule == null ? null : pAreaSchedule.getId();
    }

}
