/*
 * Holds a typed, timestamped entry with a transmitted flag and maps it to table columns. Unlike
 * its sibling classes, it decodes the type and time columns itself instead of using cursor
 * helpers. Subclasses extend the shared column and type lists.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;

import java.util.Date;

import org.ralsarix.util.StringUtil;

public abstract class AbstractScheduleEntryDo extends AbstractDo {
    
    public static final String COL_TIME = "time";
    public static final String COL_TRANSMITTED = "transmitted";
    public static final String COL_TYPE = "type";

    protected final static String[] COLUMNS_STUB = { "id", COL_TYPE, COL_TIME, COL_TRANSMITTED};
    protected final static String[] TYPES_STUB = { "INTEGER", "TEXT", "INTEGER", "INTEGER" };

    private ScheduleEntryType type;
    private Date time;
    private Boolean transmitted;

    public AbstractScheduleEntryDo(ScheduleEntryType pType, Date pTime, Boolean pTransmitted) {
        type = pType;
        time = pTime;
        transmitted = pTransmitted;
    }
    
    public AbstractScheduleEntryDo(DecoratedCursor pCursor) {
        super(pCursor);
        
        // A blank or null type string gives a null type. Any other value must be the exact name of
        // a ScheduleEntryType constant, because valueOf throws IllegalArgumentException otherwise.
        String tempType = pCursor.getString(COL_TYPE);
        type = StringUtil.isBlank(tempType) ? null : ScheduleEntryType.valueOf(tempType);
        // The time column holds epoch milliseconds as INTEGER. For example, a stored 60000 becomes
        // a Date one minute after the epoch, while a null column leaves time null.
        Long tempTime = pCursor.getLong(COL_TIME);
        time = tempTime != null ? new Date(tempTime) : null;
        transmitted = pCursor.getBoolean(COL_TRANSMITTED);
    }

    public ScheduleEntryType getType() {
        return type;
    }

    public void setType(ScheduleEntryType type) {
        this.type = type;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Boolean getTransmitted() {
        return transmitted;
    }

    public void setTransmitted(Boolean transmitted) {
        this.transmitted = transmitted;
    }

}
