/*
 * Holds a position record with x and y coordinates, a type, a date and a transmitted flag, and
 * maps it to table columns. One constructor takes the values directly, and the other reads every
 * field from a DecoratedCursor row by column name. COLUMNS_STUB and TYPES_STUB list the shared
 * columns with their SQL types for subclasses to extend. The accessors implement GeoTrackingDo.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.GeoTrackingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;

import java.util.Date;

/**
 * Geodaten
 */
public abstract class AbstractGeoTrackingDo extends AbstractDo
    implements GeoTrackingDo {
    
    public static final String COL_DATE = "date";
    public static final String COL_TRANSMITTED = "transmitted";
    public static final String COL_TYPE = "type";
    public static final String COL_X = "x";
    public static final String COL_Y = "y";

    /**
     * Column order differs from field order. What matters is that each name lines up with its type
     * in TYPES_STUB: x and y are REAL, the type enum is TEXT, and the date and the flag are
     * INTEGER.
     */
    protected final static String[] COLUMNS_STUB = { "id", COL_X, COL_Y, COL_TYPE, COL_DATE, COL_TRANSMITTED};
    protected final static String[] TYPES_STUB = { "INTEGER", "REAL", "REAL", "TEXT", "INTEGER", "INTEGER" };
    
    private Double x;
    private Double y;
    private GeoTrackingType type;
    private Date date;
    private Boolean transmitted;
    
    public AbstractGeoTrackingDo(Double pX, Double pY, GeoTrackingType pType, Date pDate, Boolean pTransmitted) {
        x = pX;
        y = pY;
        type = pType;
        date = pDate;
        transmitted = pTransmitted;
    }
    
    public AbstractGeoTrackingDo(DecoratedCursor pCursor) {
        super(pCursor);
        
        x = pCursor.getDouble(COL_X);
        y = pCursor.getDouble(COL_Y);
        // The type column holds TEXT, which getEnum turns back into a GeoTrackingType.
        type = pCursor.getEnum(GeoTrackingType.class, COL_TYPE);
        date = pCursor.getDate(COL_DATE);
        transmitted = pCursor.getBoolean(COL_TRANSMITTED);
    }

    @Override
    public Double getX() {
        return x;
    }

    @Override
    public void setX(Double x) {
        this.x = x;
    }

    @Override
    public Double getY() {
        return y;
    }

    @Override
    public void setY(Double y) {
        this.y = y;
    }

    @Override
    public GeoTrackingType getType() {
        return type;
    }

    @Override
    public void setType(GeoTrackingType type) {
        this.type = type;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public Boolean getTransmitted() {
        return transmitted;
    }

    @Override
    public void setTransmitted(Boolean transmitted) {
        this.transmitted = transmitted;
    }

}
