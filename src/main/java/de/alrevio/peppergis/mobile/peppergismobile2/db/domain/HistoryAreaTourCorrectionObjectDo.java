/*
 * A persisted correction object for a history area tour that adds three text values, area, layer
 * and delivery round, to the correction fields handled by the parent class. One constructor passes
 * a timestamp to the parent and sets the three values, the other reads the parent's columns and
 * then these three from a cursor row. COLUMNS and TYPES extend the parent's stub arrays by the
 * three new columns.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

import java.util.Date;

public class HistoryAreaTourCorrectionObjectDo extends AbstractCorrectionObjectDo {

    public static final String TABLENAME = "history_area_tour_correction_object";

    public static final String COL_AREA = "area";
    public static final String COL_LAYER = "layer";
    public static final String COL_DELIVERY_ROUND = "delivery_round";

    /**
     * Sized for the inherited stub columns plus three, and filled in the static block, which runs
     * after this initializer.
     */
    public static final String[] COLUMNS = new String[COLUMNS_STUB.length + 3];

    public static final String[] TYPES;

    static {
        // With n stub columns, area goes to index n, layer to n+1 and delivery_round to n+2.
        System.arraycopy(COLUMNS_STUB, 0, COLUMNS, 0, COLUMNS_STUB.length);
        COLUMNS[COLUMNS_STUB.length] = COL_AREA;
        COLUMNS[COLUMNS_STUB.length + 1] = COL_LAYER;
        COLUMNS[COLUMNS_STUB.length + 2] = COL_DELIVERY_ROUND;

        // TYPES is built the same way so each TYPES entry gives the SQL type of the COLUMNS entry
        // at that index; all three new columns are TEXT.
        TYPES = new String[TYPES_STUB.length + 3];
        System.arraycopy(TYPES_STUB, 0, TYPES, 0, TYPES_STUB.length);
        TYPES[TYPES_STUB.length] = "TEXT";
        TYPES[TYPES_STUB.length + 1] = "TEXT";
        TYPES[TYPES_STUB.length + 2] = "TEXT";
    }

    private String area;
    private String layer;
    private String deliveryRound;

    /**
     * Only the timestamp goes to the parent; the three strings are stored as given, null included.
     */
    public HistoryAreaTourCorrectionObjectDo(Date timestamp, String area, String layer, String deliveryRound) {
        super(timestamp);
        this.area = area;
        this.layer = layer;
        this.deliveryRound = deliveryRound;
    }

    /**
     * The parent reads its own columns from the row first, then the three text columns are read by
     * name.
     */
    public HistoryAreaTourCorrectionObjectDo(DecoratedCursor decoratedCursor) {
        super(decoratedCursor);
        this.area = decoratedCursor.getString(COL_AREA);
        this.layer = decoratedCursor.getString(COL_LAYER);
        this.deliveryRound = decoratedCursor.getString(COL_DELIVERY_ROUND);
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public String getDeliveryRound() {
        return deliveryRound;
    }

    public void setDeliveryRound(String deliveryRound) {
        this.deliveryRound = deliveryRound;
    }
}
