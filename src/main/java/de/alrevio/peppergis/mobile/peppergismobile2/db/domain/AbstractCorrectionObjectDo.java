/*
 * Base for records whose only shared column is a date. It holds that date, offers the id and date
 * columns with their SQL types to subclasses, and can be built from a value or from a cursor row.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

import java.util.Date;

public abstract class AbstractCorrectionObjectDo extends AbstractDo {
    
    public static final String COL_DATE = "date";

    protected final static String[] COLUMNS_STUB = { "id", COL_DATE };
    protected final static String[] TYPES_STUB = { "INTEGER", "INTEGER" };
    
    private Date date;
    
    
    
    public AbstractCorrectionObjectDo(Date pDate) {
        date = pDate;
    }
    
    public AbstractCorrectionObjectDo(final DecoratedCursor pCursor) {
        super(pCursor);

        date = pCursor.getDate(COL_DATE);
        
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
