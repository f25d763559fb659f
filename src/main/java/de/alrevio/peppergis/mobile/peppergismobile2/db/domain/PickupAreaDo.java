/*
 * Holds one pickup area row from pickup_areas: a shortcut, a name, a layer, a delivery round and a
 * date. Besides the hand-written column and type arrays and a constructor that reads a
 * DecoratedCursor row by column name, there are only plain getters and setters, with no lazy
 * relations or derived values.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

import java.util.Date;

public class PickupAreaDo extends AbstractDo {

    public static final String COL_SHORTCUT       = "shortcut";
    public static final String COL_NAME           = "name";
    public static final String COL_LAYER          = "layer";
    public static final String COL_DELIVERY_ROUND = "delivery_round";
    public static final String COL_DATE           = "date";

    /**
     * COLUMNS and TYPES are parallel, with six entries each, id first as INTEGER and the date
     * stored as INTEGER. A new column needs an entry in both arrays at the same index.
     */
    public static final String[]   COLUMNS       = new String[] { "id", COL_SHORTCUT, COL_NAME, COL_LAYER, COL_DELIVERY_ROUND, COL_DATE };
    public static final String     TYPES[]       = new String[] { "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER" };
    public static final String     TABLENAME     = "pickup_areas";

    private String shortcut;
    private String name;
    private String layer;
    private String deliveryRound;
    private Date   date;

    public PickupAreaDo( String shortcut, String name, String layer, String deliveryRound, Date date ) {
        super();
        this.shortcut = shortcut;
        this.name = name;
        this.layer = layer;
        this.deliveryRound = deliveryRound;
        this.date = date;
    }

    /**
     * Hands the cursor to AbstractDo first, then reads each field by column name, so the read
     * order does not depend on the order of COLUMNS.
     */
    public PickupAreaDo( DecoratedCursor cursor ) {
        super(cursor);

        shortcut = cursor.getString(COL_SHORTCUT);
        name = cursor.getString(COL_NAME);
        layer = cursor.getString(COL_LAYER);
        deliveryRound = cursor.getString(COL_DELIVERY_ROUND);
        date = cursor.getDate(COL_DATE);
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut( String shortcut ) {
        this.shortcut = shortcut;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer( String layer ) {
        this.layer = layer;
    }

    public String getDeliveryRound() {
        return deliveryRound;
    }

    public void setDeliveryRound( String deliveryRound ) {
        this.deliveryRound = deliveryRound;
    }

    public Date getDate() {
        return date;
    }

    public void setDate( Date date ) {
        this.date = date;
    }
}
