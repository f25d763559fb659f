/*
 * A persisted part of a history area tour that links to its tour and to the stops that belong to
 * it, ordered by a sort order. The tour is stored as an id and loaded through a Dao on first
 * access, and the stops are fetched from the Dao by this part's id on first access, after which
 * both stay cached in the object.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

import java.util.List;

public class HistoryAreaStopPartDo extends AbstractDo {

    public static final String TABLENAME = "history_area_stop_part";

    public static final String COL_HISTORY_AREA_TOUR = "history_area_tour";
    public static final String COL_SORT_ORDER = "sort_order";

    public static final String[] COLUMNS = new String[]{"id", COL_HISTORY_AREA_TOUR, COL_SORT_ORDER};

    public static final String[] TYPES = new String[]{"INTEGER", "INTEGER", "INTEGER"};

    /**
     * Cached list of child stops; it stays null until getHistoryAreaStops first runs.
     */
    private List<HistoryAreaStopDo> historyAreaStops;

    private Long historyAreaTourId;
    private Integer sortOrder;

    private HistoryAreaTourDo historyAreaTour;

    /**
     * The tour id is taken from the given tour at construction time, and is null if the tour is
     * null or has no id yet.
     */
    public HistoryAreaStopPartDo(HistoryAreaTourDo historyAreaTour, Integer sortOrder) {
        this.historyAreaTour = historyAreaTour;
        this.historyAreaTourId = historyAreaTour == null ? null : historyAreaTour.getId();
        this.sortOrder = sortOrder;
    }

    /**
     * Only the tour id and sort order come from the row; the tour object and the stop list are
     * loaded on demand.
     */
    public HistoryAreaStopPartDo(DecoratedCursor decoratedCursor) {
        super(decoratedCursor);
        this.historyAreaTourId = decoratedCursor.getLong(COL_HISTORY_AREA_TOUR);
        this.sortOrder = decoratedCursor.getInteger(COL_SORT_ORDER);
    }

    /**
     * Fetches the tour only if none is cached and an id is known; a null id returns null without
     * calling the Dao.
     */
    public HistoryAreaTourDo getHistoryAreaTour(Dao dao) {
        if (historyAreaTour == null && historyAreaTourId != null) {
            historyAreaTour = dao.get(HistoryAreaTourDo.class, historyAreaTourId);
        }
        return historyAreaTour;
    }

    /**
     * Keeps the tour object and its id in step; null clears both.
     */
    public void setHistoryAreaTour(HistoryAreaTourDo historyAreaTour) {
        this.historyAreaTour = historyAreaTour;
        this.historyAreaTourId = historyAreaTour == null ? null : historyAreaTour.getId();
    }

    public Long getHistoryAreaTourId() {
        return historyAreaTourId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * On first call asks the Dao for all HistoryAreaStopDo rows whose history_area_stop_part
     * column equals this part's id, sorted by sort_order, and caches the result. Later calls
     * return that same list without querying again, so stops stored afterwards do not appear in
     * it.
     */
    public List<HistoryAreaStopDo> getHistoryAreaStops(Dao dao) {
        if (historyAreaStops == null) {
            Long myId = getId();
            String[] sort = new String[] {HistoryAreaStopDo.COL_SORT_ORDER};
            historyAreaStops = dao.fetchChildrenByParentIds(HistoryAreaStopDo.class, HistoryAreaStopDo.COL_HISTORY_AREA_STOP_PART, myId, sort);
        }

        return historyAreaStops;
    }
}
