/*
 * Represents one row of the tourparts table, which belongs to a tour through its tour column and
 * is placed within it by sort_order. Like the other tour children, it keeps both a TourDo
 * reference and the tour's id. A row loaded from a cursor gets only the id, and the referenced
 * tour is fetched through a Dao on demand. Its stops are loaded lazily as a list ordered by
 * sort_order and are cached on first access.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

import java.util.List;

public class TourPartDo extends AbstractDo {

    public static final String TABLENAME = "tourparts";

    public static final String COL_NAME  = "name";
    public static final String COL_TOUR  = "tour";
    public static final String COL_SORT_ORDER   = "sort_order";
    public static final String COL_EXTERNAL_ID  = "external_id";
    public static final String COL_VERSION      = "version";

    /**
     * These names pair by index with TYPES. COL_TOUR holds the parent tour's id as an INTEGER, and
     * TourDo.getTourParts filters on that column and sorts by COL_SORT_ORDER.
     */
    public static final String[] COLUMNS = new String[]{"id",
                                                        COL_NAME,
                                                        COL_TOUR,
                                                        COL_SORT_ORDER,
                                                        COL_EXTERNAL_ID,
                                                        COL_VERSION};

    public static final String[] TYPES = new String[]{"INTEGER",
                                                      "TEXT",
                                                      "INTEGER",
                                                      "INTEGER",
                                                      "INTEGER",
                                                      "INTEGER"};

    private String name;
    /**
     * The reference is loaded lazily. tourId is what the cursor supplies and what getTourId
     * returns.
     */
    private TourDo tour;
    private Long tourId;
    private Integer sortOrder;
    private Long externalId;
    private Integer version;

    private List<StopDo> stops;

    public TourPartDo(String name, TourDo tour, Integer sortOrder, Long externalId, Integer version) {
        this.name = name;
        this.tour = tour;
        // The id is copied now, so if the tour gets its id later, tourId stays at the value seen
        // here.
        tourId = tour == null ? null : tour.getId();
        this.sortOrder = sortOrder;
        this.externalId = externalId;
        this.version = version;
    }

    /**
     * Only tourId is read from the row, and tour stays null until getTour is called with a Dao.
     */
    public TourPartDo(DecoratedCursor cursor) {
        super(cursor);
        name = cursor.getString (COL_NAME);
        tourId = cursor.getLong    (COL_TOUR);
        sortOrder = cursor.getInteger(COL_SORT_ORDER);
        externalId = cursor.getLong(COL_EXTERNAL_ID);
        version = cursor.getInteger(COL_VERSION);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Loads the tour once, and only when a tourId exists. After that, the held reference is
     * returned even if tourId changes.
     */
    public TourDo getTour(Dao dao) {
        if (tour == null && tourId != null) {
            tour = dao.get(TourDo.class, tourId);
        }
        return tour;
    }

    public void setTour(TourDo tour) {
        this.tour = tour;
        // Passing null clears both the reference and the id.
        tourId = tour == null ? null : tour.getId();
    }

    public Long getTourId() {
        return tourId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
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
     * The child rows are selected by the literal column names tour_part and sort_order, which must
     * match the stop table's column names. The list is cached after the first non-null result.
     */
    public List<StopDo> getStops(Dao dao) {
        if (stops == null) {
            stops = dao.fetchChildrenByParentIds(StopDo.class, "tour_part", getId(), "sort_order");
        }
        return stops;
    }
}
