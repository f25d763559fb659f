/*
 * Enumerates the four schedule entry types: start, stop and the start and stop of a pause.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

public enum ScheduleEntryType {

    START, STOP, PAUSE_START, PAUSE_STOP

}
