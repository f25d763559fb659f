/*
 * Represents one row of the tours table together with three kinds of child rows that are loaded
 * only on request. COLUMNS and TYPES describe the table as parallel arrays, and the cursor
 * constructor reads each named column back into a field. Each child getter takes a Dao, queries
 * the child table for rows whose tour column equals this tour's id, and keeps the result in a
 * field so that later calls reuse it. Setters do not touch these cached collections.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class TourDo extends AbstractDo {

    public static final String TABLENAME = "tours";

    public static final String COL_NAME   = "name";
    public static final String COL_DATE   = "date";
    public static final String COL_START_TIME     = "start_time";
    public static final String COL_START_MILEAGE  = "start_mileage";
    public static final String COL_END_TIME     = "end_time";
    public static final String COL_END_MILEAGE  = "end_mileage";
    public static final String COL_INFORMATION = "information";
    public static final String COL_CHANGED = "changed";
    public static final String COL_EXTERNAL_ID  = "external_id";
    public static final String COL_VERSION      = "version";

    /**
     * Each name here pairs with the SQL type at the same index in TYPES. For example, COL_DATE at
     * index 2 is declared INTEGER yet is read back with getDate, and COL_CHANGED at index 8 is
     * INTEGER yet is read with getBoolean. Adding or reordering a column means changing both
     * arrays in step.
     */
    public static final String[] COLUMNS = new String[]{"id",
                                                        COL_NAME,
                                                        COL_DATE,
                                                        COL_START_TIME,
                                                        COL_START_MILEAGE,
                                                        COL_END_TIME,
                                                        COL_END_MILEAGE,
                                                        COL_INFORMATION,
                                                        COL_CHANGED,
                                                        COL_EXTERNAL_ID,
                                                        COL_VERSION};

    public static final String[] TYPES = new String[]{"INTEGER",
                                                      "TEXT",
                                                      "INTEGER",
                                                      "INTEGER",
                                                      "INTEGER",
                                                      "INTEGER",
                                                      "INTEGER",
                                                      "TEXT",
                                                      "INTEGER",
                                                      "INTEGER",
                                                      "INTEGER"};

    /**
     * Boxed types let every column value be held as null on the object.
     */
    private String name;
    private Date date;
    private Integer startTime;
    private Integer startMileage;
    private Integer endTime;
    private Integer endMileage;
    private String information;
    private Boolean changed;
    private Long externalId;
    private Integer version;

    /**
     * Caches for the child collections, where null means not loaded yet. They are filled only by
     * the matching Dao-taking getters.
     */
    private List<TourPartDo> tourParts;
    private Collection<TourGeoTrackingDo> tourGeoTrackings;
    private Collection<TourScheduleEntryDo> tourScheduleEntries;

    /**
     * Builds a tour from values rather than from a stored row. No id is passed here, and every
     * child collection starts unloaded.
     */
    public TourDo(String name, Date date, Integer startTime, Integer startMileage, Integer endTime, Integer endMileage, String information, Boolean changed, Long externalId, Integer version) {
        this.name = name;
        this.date = date;
        this.startTime = startTime;
        this.startMileage = startMileage;
        this.endTime = endTime;
        this.endMileage = endMileage;
        this.information = information;
        this.changed = changed;
        this.externalId = externalId;
        this.version = version;
    }

    /**
     * super(cursor) runs first so the base class can read its part of the row. Each field is then
     * read by the column-name constants that make up COLUMNS.
     */
    public TourDo(DecoratedCursor cursor) {
        super(cursor);
        name = cursor.getString (COL_NAME);
        date = cursor.getDate   (COL_DATE);
        startTime = cursor.getInteger(COL_START_TIME);
        startMileage = cursor.getInteger(COL_START_MILEAGE);
        endTime = cursor.getInteger(COL_END_TIME);
        endMileage = cursor.getInteger(COL_END_MILEAGE);
        information = cursor.getString(COL_INFORMATION);
        changed = cursor.getBoolean(COL_CHANGED);
        externalId = cursor.getLong(COL_EXTERNAL_ID);
        version = cursor.getInteger(COL_VERSION);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getStartTime() {
        return startTime;
    }

    public void setStartTime(Integer startTime) {
        this.startTime = startTime;
    }

    public Integer getStartMileage() {
        return startMileage;
    }

    public void setStartMileage(Integer startMileage) {
        this.startMileage = startMileage;
    }

    public Integer getEndTime() {
        return endTime;
    }

    public void setEndTime(Integer endTime) {
        this.endTime = endTime;
    }

    public Integer getEndMileage() {
        return endMileage;
    }

    public void setEndMileage(Integer endMileage) {
        this.endMileage = endMileage;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public Boolean getChanged() {
        return changed;
    }

    public void setChanged(Boolean changed) {
        this.changed = changed;
    }

    public Long getExternalId() {
        return externalId;
    }

    public void setExternalId(Long externalId) {
        this.externalId = externalId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * On the first call, this loads parts whose tour column equals getId(), ordered by sort_order,
     * and caches them. Later calls return the cached list without querying, so rows added to the
     * database afterwards are not seen on this instance. If the Dao returns null, the query runs
     * again on the next call.
     */
    public List<TourPartDo> getTourParts(Dao dao) {
        if (tourParts == null) {
            tourParts = dao.fetchChildrenByParentIds(TourPartDo.class, TourPartDo.COL_TOUR, getId(), TourPartDo.COL_SORT_ORDER);
        }
        return tourParts;
    }

    /**
     * Works like getTourParts but passes no ordering column, so the order is whatever the Dao
     * returns.
     */
    public Collection<TourGeoTrackingDo> getTourGeoTrackings(Dao dao) {
        if (tourGeoTrackings == null) {
            tourGeoTrackings = dao.fetchChildrenByParentIds(TourGeoTrackingDo.class, TourGeoTrackingDo.COL_TOUR, getId());
        }
        return tourGeoTrackings;
    }

    /**
     * Loads and caches schedule entries keyed by this tour's id, with no ordering column.
     */
    public Collection<TourScheduleEntryDo> getTourScheduleEntries(Dao dao) {
        if (tourScheduleEntries == null) {
            tourScheduleEntries = dao.fetchChildrenByParentIds(TourScheduleEntryDo.class, TourScheduleEntryDo.COL_TOUR, getId());
        }
        return tourScheduleEntries;
    }
}
