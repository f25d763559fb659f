/*
 * Totals working and break time from schedule entries of types START, STOP, PAUSE_START and
 * PAUSE_STOP, optionally clipped to a time window. getWorkTime sorts the entries by time and walks
 * them as predecessor and successor pairs, adding each interval to work or break time depending on
 * the pair of types, with the times floored to the minute. A successor that does not fit its
 * predecessor is skipped while the predecessor is kept. An open last entry is counted up to the
 * current clock, and totals come back in whole seconds in a WorkTime, which can be summed with
 * add.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public final class WorkTimeUtil {

  private WorkTimeUtil() {

  }

  /**
   * Totals without any clipping window.
   */
  public static WorkTime getWorkTime(Collection<? extends AbstractScheduleEntryDo> scheduleEntries) {
    return getWorkTime(scheduleEntries, null, null);
  }

  /**
   * Entries are copied before sorting, so the caller's collection keeps its order. Empty input
   * leaves both totals at zero.
   */
  public static WorkTime getWorkTime(Collection<? extends AbstractScheduleEntryDo> scheduleEntries,
      Date  cutStart, Date  cutEnd) {
    final List<AbstractScheduleEntryDo> interpretedScheduleEntries = new ArrayList<AbstractScheduleEntryDo>(scheduleEntries);
    Collections.sort(interpretedScheduleEntries, new Comparator<AbstractScheduleEntryDo>() {

      @Override
      public int compare(AbstractScheduleEntryDo o1, AbstractScheduleEntryDo o2) {
        // Sorts on getTime, so every entry needs a non-null time.
        return o1.getTime().compareTo(o2.getTime());
      }

    });

    Iterator<AbstractScheduleEntryDo> iterator = interpretedScheduleEntries
        .iterator();

    AbstractScheduleEntryDo predEntry = null;
    if (iterator.hasNext()) {
      predEntry = iterator.next();
    }
    
    
    
    // The window start is floored and the window end rounded up to the minute, so the window never
    // shrinks; for example, 10:15:20 to 11:40:05 becomes 10:15 to 11:41.
    Long cutStartLng = null;
    if (cutStart != null) {
    		cutStartLng = snapToMinute(cutStart.getTime()  , false);
    }
    Long cutEndLng = null;
    if (cutEnd != null) {
    		cutEndLng = snapToMinute(cutEnd.getTime()  , true);
    }

    long workingTimeMilliSeconds = 0;
    long breakTimeMilliSeconds = 0;

    while (iterator.hasNext()) {

      AbstractScheduleEntryDo succEntry = iterator.next();

      ScheduleEntryType predType = predEntry.getType();
      long predTimeMilliSeconds = predEntry.getTime().getTime();

      ScheduleEntryType succType = succEntry.getType();
      long succTimeMilliSeconds = succEntry.getTime().getTime();

      // Becomes false when the successor does not fit after the predecessor; that entry is then
      // skipped and the next one is paired with the same predecessor, so START, START, STOP counts
      // from the first START to STOP.
      boolean increaseIterator = true;

      switch (predType) {
      // After START, time up to a STOP or PAUSE_START counts as work.
      case START:

        predTimeMilliSeconds = snapToMinute(predTimeMilliSeconds, false);

        switch (succType) {
        case START:
        	// ignore this entry :-|
            increaseIterator = false;
          break;
        case STOP:
        	workingTimeMilliSeconds += calculateTime(
                predTimeMilliSeconds, snapToMinute(succTimeMilliSeconds, false), cutStartLng, cutEndLng);
          break;
        case PAUSE_START:
        	workingTimeMilliSeconds += calculateTime(
                predTimeMilliSeconds, snapToMinute(succTimeMilliSeconds, false), cutStartLng, cutEndLng);
          break;
        case PAUSE_STOP:
        	// ignore this entry :-|
          increaseIterator = false;
          break;
        }
        break;

      // After STOP nothing is counted; a following START becomes the new predecessor, so gaps
      // between shifts are excluded.
      case STOP:

        switch (succType) {
        case START:

          break;
        case STOP:
          // ignore this entry :-|
          increaseIterator = false;
        	break;
        case PAUSE_START:
          // ignore this entry :-|
          increaseIterator = false;
          break;
        case PAUSE_STOP:
          // ignore this entry :-|
          increaseIterator = false;
          break;
        }

        break;
      // Break time runs from PAUSE_START to the next START, STOP or PAUSE_STOP.
      case PAUSE_START:

        predTimeMilliSeconds = snapToMinute(predTimeMilliSeconds, false);

        switch (succType) {
        case START:
        	breakTimeMilliSeconds += calculateTime(
                predTimeMilliSeconds, snapToMinute(succTimeMilliSeconds, false), cutStartLng, cutEndLng);
          break;
        case STOP:
        	breakTimeMilliSeconds += calculateTime(
                predTimeMilliSeconds, snapToMinute(succTimeMilliSeconds, false), cutStartLng, cutEndLng);
          break;
        case PAUSE_START:
          // ignore this entry :-|
          increaseIterator = false;
          break;
        case PAUSE_STOP:
        	breakTimeMilliSeconds += calculateTime(
                predTimeMilliSeconds, snapToMinute(succTimeMilliSeconds, false), cutStartLng, cutEndLng);
          break;
        }

        break;
      // After a pause ends, time up to STOP or PAUSE_START counts as work; a START is taken as the
      // new predecessor without adding time.
      case PAUSE_STOP:
    	  
        predTimeMilliSeconds = snapToMinute(predTimeMilliSeconds, false);

        switch (succType) {
        case START:
            break;
          case STOP:
            workingTimeMilliSeconds += calculateTime(
                predTimeMilliSeconds, snapToMinute(succTimeMilliSeconds, false), cutStartLng, cutEndLng);
          break;
        case PAUSE_START:
          workingTimeMilliSeconds += calculateTime(
                predTimeMilliSeconds, snapToMinute(succTimeMilliSeconds, false), cutStartLng, cutEndLng);
          break;
        case PAUSE_STOP:
          // ignore this entry :-|
          increaseIterator = false;
          break;
        }

        break;
      }

      if (increaseIterator) {
    	  	predEntry = succEntry;
      }
    }

    // The last predecessor has no successor. An open START or PAUSE_STOP adds working time and an
    // open PAUSE_START adds break time up to now, also minute-floored and clipped, while a final
    // STOP adds nothing; totals with an open entry therefore grow with the clock.
    if (predEntry != null) {
      // we have one more entry ...
      long workingTimeMilliSecondsNow = predEntry.getTime().getTime();
      long now = System.currentTimeMillis();
      
      switch (predEntry.getType()) {
      case START:
        workingTimeMilliSeconds += calculateTime(snapToMinute(workingTimeMilliSecondsNow, false), snapToMinute(now, false), cutStartLng, cutEndLng);
        break;
      case PAUSE_START:
        breakTimeMilliSeconds += calculateTime(snapToMinute(workingTimeMilliSecondsNow, false), snapToMinute(now, false), cutStartLng, cutEndLng);
        break;
      case PAUSE_STOP:
        workingTimeMilliSeconds += calculateTime(snapToMinute(workingTimeMilliSecondsNow, false), snapToMinute(now, false), cutStartLng, cutEndLng);
        break;
      default:
        break;
      }
    }
    final WorkTime createWorkingTime = createWorkingTime(workingTimeMilliSeconds,
        breakTimeMilliSeconds);
    return createWorkingTime;
  }
  
  /**
   * Clamps both ends into the optional window and returns the non-negative difference. An interval
   * wholly outside the window counts 0, and one that straddles it counts only its inner part; for
   * example, 09:00 to 10:30 with a window starting at 10:00 gives 30 minutes.
   */
  private static long calculateTime(long workingTimeMilliSecondsPred, long workingTimeMilliSecondsSucc,
      Long cutStart, Long cutEnd) {
  	if (cutStart != null) {
  		if (workingTimeMilliSecondsPred < cutStart) {
  			workingTimeMilliSecondsPred = cutStart;
  		}
  		if (workingTimeMilliSecondsSucc < cutStart) {
  			workingTimeMilliSecondsSucc = cutStart;
  		}
  	}
  	if (cutEnd != null) {
  		if (workingTimeMilliSecondsPred > cutEnd) {
  			workingTimeMilliSecondsPred = cutEnd;
  		}
  		if (workingTimeMilliSecondsSucc > cutEnd) {
  			workingTimeMilliSecondsSucc = cutEnd;
  		}
  	}
  		
  		long duration = workingTimeMilliSecondsSucc - workingTimeMilliSecondsPred;
  		return Math.max(0, duration);
  }

  /**
   * Floors to the whole minute, or rounds up when increase is set and there is a remainder: 90500
   * ms gives 60000, or 120000 with increase.
   */
  private static long snapToMinute(long timeMilliSeconds, boolean increase) {
    // snap to minute
    long result = timeMilliSeconds / 1000 / 60;
    if (increase) {
      if (timeMilliSeconds % 60000 != 0) {
        result++;
      }
    }
    result *= 1000 * 60;
    return result;
  }


  /**
   * Converts milliseconds to whole seconds by truncation and casts to int; merit is always 0 here.
   */
  private static WorkTime createWorkingTime(long workingTimeMilliSeconds,
      long breakTimeMilliSeconds) {

    return new WorkTime(
        (int) (workingTimeMilliSeconds / 1000), (int) (breakTimeMilliSeconds / 1000), 0);
  }

  /**
   * Work and break durations in seconds plus a merit value, mutable only through add.
   */
  public static class WorkTime {
    private int workTime;
    private int breakTime;
    private int merit;

    public WorkTime(int workTime, int breakTime, int merit) {
      super();
      this.workTime = workTime;
      this.breakTime = breakTime;
      this.merit = merit;
    }

    public int getWorkTime() {
      return workTime;
    }

    public int getBreakTime() {
      return breakTime;
    }

    public int getMerit() {
      return merit;
    }
    /**
     * merit is left out of the text.
     */
    @Override
    public String toString() {
      return new ToStringBuilder(this).append("workTime", workTime)
          .append("breakTime", breakTime).toString();
    }

    /**
     * Adds the other WorkTime's three values into this one in place.
     */
    public void add(WorkTime workTime2) {
      workTime += workTime2.getWorkTime();
      breakTime += workTime2.getBreakTime();
      merit += workTime2.getMerit();
    }

  }
}
