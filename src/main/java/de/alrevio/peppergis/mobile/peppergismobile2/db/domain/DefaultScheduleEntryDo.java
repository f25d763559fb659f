/*
 * Maps one row of the default_schedule_entry table and adds no fields of its own: both
 * constructors forward to AbstractScheduleEntryDo and the table uses the base column and type
 * stubs unchanged.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;

import java.util.Date;

public final class DefaultScheduleEntryDo extends AbstractScheduleEntryDo {
    
    public static final String TABLENAME          = "default_schedule_entry";

    /**
     * These are the very stub arrays, not copies, so writing an element here also changes the base
     * arrays.
     */
    public static final String[] COLUMNS          = AbstractScheduleEntryDo.COLUMNS_STUB;
    public static final String[] TYPES            = AbstractScheduleEntryDo.TYPES_STUB;

    
    public DefaultScheduleEntryDo(final ScheduleEntryType scheduleEntryType, final Date time, final Boolean transmitted) {
        super(scheduleEntryType, time, transmitted);
    }
    
    public DefaultScheduleEntryDo(final DecoratedCursor cursor) {
        super(cursor);
    }
}
