/*
 * Orders schedule entries by ascending time through the compareTo of getTime. It holds no state,
 * so one shared INSTANCE serves every caller. A null entry or a null time makes compare throw
 * NullPointerException.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;

import java.util.Comparator;

public class ScheduleEntryComparator implements Comparator<AbstractScheduleEntryDo> {

    public static final ScheduleEntryComparator INSTANCE = new ScheduleEntryComparator();

    private ScheduleEntryComparator() {
    }

    @Override
    public int compare(AbstractScheduleEntryDo o1, AbstractScheduleEntryDo o2) {
        return o1.getTime().compareTo(o2.getTime());
    }

}
