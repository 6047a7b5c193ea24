/*
 * Extends the Quartz SimpleTrigger so that a repeating trigger fires only inside a daily time
 * slot, given as start and end hour, minute and second. An end earlier than the start means the
 * slot crosses midnight. getFireTimeAfter sends triggers without repeats to the Quartz computation
 * with a daylight saving adjustment. Repeating triggers go to intGetFireTimeAfter, which counts
 * repeats from the start of the current slot occurrence and jumps to the next one when the count
 * is used up or the result leaves the slot. All day boundaries are built with
 * Calendar.getInstance, so they follow the JVM's default time zone.
 */
package emds.epi.impl.timer;

import emds.util.TimeUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.quartz.SimpleTrigger;

/**
 * Simple trigger whose fire times are restricted to a daily time slot,
 * which may span midnight.
 */
public class DaylightSimpleTrigger extends SimpleTrigger implements OrcTimerControl{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The slot defaults to 00:00:00 through 23:59:59, which covers the whole day.
	 */
	private int startHour =0;
	private int startMinute=0;
	private int startSecond=0;

	private int endHour =23;
	private int endMinute=59;
	private int endSecond=59;
	
	/**
	 * Recomputed by both slot setters. It is true when the end lies before the start, e.g.
	 * 22:00:00 to 06:00:00, so one slot spans an evening and the following morning.
	 */
	private boolean isOverMidnight = false;
	
	private boolean preserveEvents = false;
	/**
	 * When set, updateAfterMisfire always recomputes a repeating trigger's next fire from now,
	 * instead of only when now lies outside the slot.
	 */
	private boolean isPersitentTimer = false;
	
	
	private Date lastPossibleEndx = new Date(Long.MAX_VALUE);
	/**
	 * Reported by getNextFireTime and computeFirstFireTime in place of null. It is one millisecond
	 * before the largest representable Date.
	 */
	private Date lastPossibleStartx = new Date(Long.MAX_VALUE-1);
	
	public DaylightSimpleTrigger(String job,String group) {
		super(job,group);
	}
	
	public void setPersitentTimer(boolean isPersitentTimer) {
		this.isPersitentTimer = isPersitentTimer;
	}
	
	public void setPreserveEvents (boolean preserveEvents) {
		this.preserveEvents = preserveEvents;
	}

	/**
	 * The slot and flags are properties of their own, so a JDBC job store keeps the whole trigger.
	 */
	@Override
	public boolean hasAdditionalProperties() {
		return true;
	}
	/**
	 * Start and end are compared as seconds since midnight. For 22:00:00 to 06:00:00 that is 79200
	 * against 21600, which sets isOverMidnight. Equal start and end leave it false.
	 */
	public void setTimeSlot(int hour,int minute, int second,int endHour,int endMinute, int endSecond) {
		startHour=hour;
		startMinute = minute;
		startSecond = second;
		
		this.endHour = endHour;
		this.endMinute = endMinute;
		this.endSecond= endSecond;
		
		long startTime = (startHour*60L*60L) + (startMinute*60L) + startSecond;
		long endTime = (endHour*60L*60L) + (endMinute*60L) + endSecond; 
		
		isOverMidnight = endTime<startTime;

	}
	
	/**
	 * isOverMidnight is derived here by comparing the two raw arguments, not the decomposed
	 * fields.
	 */
	public void setTimeslot(long starttime, long endtime) {
		
		startHour = (int) TimeUtility.getHour(starttime);
		startMinute = (int) TimeUtility.getMinute(starttime);
		startSecond = (int) TimeUtility.getSeconds(starttime);
			
		endHour =  (int) TimeUtility.getHour(endtime);
		endMinute = (int) TimeUtility.getMinute(endtime);
		endSecond = (int) TimeUtility.getSeconds(endtime);
			

			
		isOverMidnight = endtime<starttime;
	}
	
	public int getStartHour() {
	    return startHour;
	}

	public int getStartMinute() {
	    return startMinute;
	}

	public int getStartSecond() {
	    return startSecond;
	}

	public int getEndHour() {
	    return endHour;
	}

	public int getEndMinute() {
	    return endMinute;
	}

	public int getEndSecond() {
	    return endSecond;
	}
	
    /**
     * Returns the epoch milliseconds of local midnight on the date's day. Two results are equal
     * exactly when both dates fall on the same calendar day.
     */
    private long getMillisOfDayFromEpoche(Date afterTime)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(afterTime);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        return cal.getTime().getTime();
    }	
	
	/**
	 * Slot bounds are built on the date's own day. lastMillis is put on the end second, so 999
	 * lets the whole last second count and 0 only its first instant. For a slot crossing midnight
	 * the date is inside when it is at or before the morning end or at or after the evening start:
	 * with 22:00–06:00, 23:30 and 05:00 are inside and 12:00 is not.
	 */
	public boolean isInIntervall(Date date,int lastMillis) {
		
		Date startDate = makeStartTimeForDay(date);
		Date endDate = makeEndTimeForDay(date,lastMillis);
		if(isOverMidnight) {
			
			return !date.after(endDate) || !date.before(startDate);
			
		} else {
			
			return (date.after(startDate) || date.equals(startDate)) && (date.before(endDate) || date.equals(endDate));
				
		}
	}
	private Date makeStartTimeForDay(Date day) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		cal.set(Calendar.HOUR_OF_DAY, startHour);
		cal.set(Calendar.MINUTE, startMinute);
		cal.set(Calendar.SECOND, startSecond);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	/**
	 * The day is added before the fields are set, so Calendar rolls over month and year ends.
	 */
	private Date makeStartTimeForNextDay(Date day) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, startHour);
		cal.set(Calendar.MINUTE, startMinute);
		cal.set(Calendar.SECOND, startSecond);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	private Date makeStarteOneDayBefor(Date day) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(day.getTime()));
		cal.add(Calendar.DAY_OF_MONTH, -1);
		cal.set(Calendar.HOUR_OF_DAY, startHour);
		cal.set(Calendar.MINUTE, startMinute);
		cal.set(Calendar.SECOND, startSecond);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
 	private Date makeEndTimeForDay(Date day,int milliSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, endHour);
        cal.set(Calendar.MINUTE, endMinute);
        cal.set(Calendar.SECOND, endSecond);
        cal.set(Calendar.MILLISECOND, milliSeconds);
        return cal.getTime();
    }
	

	  /**
	   * Finds the start of the slot occurrence the timestamp belongs to or last followed. For
	   * 22:00–06:00, 03:00 and 12:00 on the 5th map to 22:00 on the 4th, while 23:00 maps to 22:00
	   * on the 5th. For a same-day slot such as 08:00–17:00, 07:00 maps to yesterday's 08:00 and
	   * 18:00 to today's.
	   */
	  private Date getStartTimeBefore(Date timeStamp) {
		  
		  Date startTime = makeStartTimeForDay(timeStamp);
		  Date endTime = makeEndTimeForDay(timeStamp, 0);
		  
		  if(isOverMidnight) {
			  
			  if(timeStamp.after(endTime) && timeStamp.before(startTime)) {
				  return makeStarteOneDayBefor(timeStamp);
			  } else if(timeStamp.before(endTime) || timeStamp.equals(endTime)) {
				  return makeStarteOneDayBefor(timeStamp);
			  }
			  
			  return startTime;
		  } 
		  
		  if(timeStamp.before(startTime)) {
			  return makeStarteOneDayBefor(timeStamp);
		  } 
		  return startTime;
	  }
	  
	  /**
	   * When the slot start found for afterTime falls on the same calendar day as the trigger's
	   * own start time, the trigger start is used instead. Repeats on the first day therefore
	   * count from the real start, and on later days from the slot start.
	   */
	  private Date getAdjustedStartTime(Date afterTime) {
		  
		  Date startTimeBefore = getStartTimeBefore(afterTime);
		  
		  long afterTimeAdjusted = getMillisOfDayFromEpoche(startTimeBefore);
		  long startTimeAdjusted = getMillisOfDayFromEpoche(getStartTime());
		  if(startTimeAdjusted == afterTimeAdjusted) {
			  return getStartTime();
		  }
		  
		  return startTimeBefore;
	  }
	  
	  /**
	   * Gives the start of the occurrence after the one the date belongs to. With 22:00–06:00,
	   * 03:00 on the 5th gives 22:00 on the 5th.
	   */
	  private Date getNextDayStart(Date date) {
		        return makeStartTimeForNextDay(getStartTimeBefore(date));
	  }

	
	/**
	 * Computes the next fire time of a repeating trigger, moving it to the
	 * start of the next day's time slot if it falls outside the slot.
	 */
	public Date intGetFireTimeAfter(Date afterTime) {

		if(afterTime == null)
			afterTime = new Date();

		long startMillis = getAdjustedStartTime(afterTime).getTime();
		long afterMillis = afterTime.getTime();  
        long endMillis = (getEndTime() == null) ? Long.MAX_VALUE : getEndTime().getTime();
		
        if (endMillis <= afterMillis) {
            return null;
        }

        // Before the base start, the first fire is the base start itself.
        if (afterMillis < startMillis) {
            return new Date(startMillis);
        }

        // With a base of 08:00, an interval of 15 minutes and afterTime 08:40, this is 40/15+1 =
        // 3, so the candidate is 08:45.
        long numberOfTimesExecuted =
            ((afterMillis - startMillis) / getRepeatInterval()) + 1;

        // The repeat count limits fires per slot occurrence: once it is used up, the trigger moves
        // on to the next day's slot start instead of ending.
        if ((numberOfTimesExecuted > getRepeatCount()) && 
        		getRepeatCount() != org.quartz.SimpleTrigger.REPEAT_INDEFINITELY) {
            return getNextDayStart(afterTime);  // at the end of the the day... 
        }

        Date time = new Date(startMillis + (numberOfTimesExecuted  * getRepeatInterval()));
        
        if (endMillis <= time.getTime()) {
            return null;
        }
	
        // With slot 08:00–17:00 and a one-hour interval, afterTime 16:30 yields 17:00, which is
        // inside because the end is inclusive. afterTime 17:00 yields 18:00, which becomes 08:00
        // the next day.
        if(!isInIntervall(time,0)) {
        	return getNextDayStart(time);  // at the end of the the day... 
        }
        
        return time;

	}
	/**
	 * Adds daylight saving handling for one-time timers and the daily
	 * time slot handling for repeating timers.
	 */
	public java.util.Date getFireTimeAfter(java.util.Date afterTime) {
		
		Date nextTime = null;
		// Only a repeat count of 0, or a negative count other than REPEAT_INDEFINITELY, uses the
		// plain Quartz computation.
		if (super.getRepeatCount() <= 0 && super.getRepeatCount() != REPEAT_INDEFINITELY) {
			nextTime = super.getFireTimeAfter(afterTime);
			if (nextTime == null)
				return null;

			TimeZone tz = TimeZone.getDefault();
			if( tz.inDaylightTime(afterTime))
				return nextTime;
			
			// When the next fire crosses from standard into daylight saving time, everything below
			// the hour is cleared, so a result at 03:27:45 becomes 03:00:00.
			if(!tz.inDaylightTime(afterTime) && tz.inDaylightTime(nextTime)) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(nextTime);
			    cal.set(Calendar.MINUTE, 0);
			    cal.set(Calendar.SECOND, 0);
			    cal.set(Calendar.MILLISECOND, 0);
			    return cal.getTime();
			}
			
			return nextTime;
			
		} else {

			nextTime = intGetFireTimeAfter(afterTime);
			if (nextTime == null)
				return null;
				
			long endMillis = (getEndTime() == null) ? Long.MAX_VALUE : getEndTime().getTime();
			
			// The next-day jumps in intGetFireTimeAfter are not checked against the end time
			// there, so the check happens here.
			if(nextTime.getTime() >= endMillis) {
				return null;
			}
		}
		
		return nextTime;
	}
	
	/**
	 * Resets the fire count. A start inside the slot, with its whole last second counted, is kept
	 * and returns true. Otherwise the start moves to the first fire time after it. When no such
	 * time exists before the end time, the next fire time is cleared and false is returned.
	 */
	public boolean adjustStartTimeOfTrigger() {
	    setTimesTriggered(0);
	    if (!isInIntervall(getStartTime(), 999)) {
	        Date startDate = getFireTimeAfter(getStartTime());
	        if ((startDate != null) &&
	            ((getEndTime() == null) || startDate.before(getEndTime()))) {
	            setStartTime(startDate);
	            return true;
	        } else {
	            setNextFireTime(null);
	            return false;
	        }
	    }
	    
	    return true;
	}

    /**
     * True only for a repeat count of exactly 0, a trigger that fires once.
     */
    private boolean isIntermediateTimer() {
        return super.getRepeatCount() == 0;
    }

    private boolean isTriggerExpired(long checkTime) {
        long endMillis = (getEndTime() == null) ? Long.MAX_VALUE : getEndTime().getTime();
        if (endMillis <= checkTime) {
            return true;
        }
        return false;
    }	
    
    /**
     * Without a Quartz calendar, every time counts as included.
     */
    private boolean isIncludedInCalender(long timeToCheck, org.quartz.Calendar calendar) {
        if (calendar == null) {
            return true;
        }
        return calendar.isTimeIncluded(timeToCheck);
    }
	
	/**
	 * Chooses the next fire time by trigger kind. An expired trigger gets none. A single-fire
	 * trigger that has not fired moves a passed time to now, and one that already fired gets none.
	 * Persistent repeating triggers are recomputed from now. Other repeating triggers keep their
	 * next fire time while now is inside the slot and the calendar, and otherwise take the first
	 * later slot time the calendar includes.
	 */
	public void updateAfterMisfire(org.quartz.Calendar calendar) {

	    if (isTriggerExpired(System.currentTimeMillis())) {
	        // expired timers of every type get no next fire time
	        setNextFireTime(null);
	        return;
	    }
	    
	    Date nextPossibleFireTime = new Date(); 
        if (isIntermediateTimer()) {
            if (getPreviousFireTime() == null) {
                if (getNextFireTime().compareTo(nextPossibleFireTime) <= 0) {
                    setNextFireTime(nextPossibleFireTime);
                }
            } else {
                setNextFireTime(null);
            }
        } else if (isPersitentTimer) {
            // persistent timers are always rescheduled from the current time
            computeNextFireTimeFromNow(calendar);
        } else {
            if (!isInIntervall(nextPossibleFireTime, 0) ||
                !isIncludedInCalender(nextPossibleFireTime.getTime(), calendar)
                ) 
            {
                nextPossibleFireTime = getFireTimeAfter(nextPossibleFireTime);
                // Steps past calendar-excluded times one at a time and stops when no further fire
                // time exists.
                while ((nextPossibleFireTime != null) && (calendar != null) && 
                        !isIncludedInCalender(nextPossibleFireTime.getTime(), calendar))
                {
                    nextPossibleFireTime = getFireTimeAfter(nextPossibleFireTime);
                }
                setNextFireTime(nextPossibleFireTime);
            }
        }
	}
	
  
    /**
     * Acts only while no next fire time is set. It aligns the start to the slot, then lets Quartz
     * compute the first fire from it. When alignment or computation yields nothing,
     * lastPossibleStartx is returned instead.
     */
    public java.util.Date computeFirstFireTime(org.quartz.Calendar calendar) {
        Date firstFireTime = null;
        if (super.getNextFireTime() == null) {
            if(adjustStartTimeOfTrigger()) {
                firstFireTime = super.computeFirstFireTime(calendar);
            }
            if (firstFireTime == null) {
                return lastPossibleStartx;
            }
        }
        return getNextFireTime();
    }

    /**
     * Reports lastPossibleStartx instead of null for any repeat count other than 0, so only a
     * single-fire trigger can show no next fire time.
     */
    public Date getNextFireTime() {
        Date result = super.getNextFireTime();
        if (result == null && getRepeatCount() == 0) {
            return null;
        }
        return (result == null) ? lastPossibleStartx : result; 
    }
	
    /**
     * A single-fire trigger that has not fired moves a passed fire time to now. In every other
     * case, inside the slot the search starts one millisecond before now, so a fire time on the
     * current millisecond is not skipped. Calendar-excluded times are then stepped over.
     */
    private void computeNextFireTimeFromNow(org.quartz.Calendar calendar) {
        Date nextPossibleTime = new Date();
        if (super.getRepeatCount() == 0 && getPreviousFireTime() == null) {
            if (getNextFireTime().compareTo(nextPossibleTime) <= 0) {
                setNextFireTime(nextPossibleTime);
            }
        } else {
            if (isInIntervall(nextPossibleTime, 0)) {
                nextPossibleTime = getFireTimeAfter(new Date(System.currentTimeMillis()-1));
            } else {
                nextPossibleTime = getFireTimeAfter(nextPossibleTime);
            }
            while ((nextPossibleTime != null) && (calendar != null) && 
                    !calendar.isTimeIncluded(nextPossibleTime.getTime()))
            {
                nextPossibleTime = getFireTimeAfter(nextPossibleTime);
            }
            setNextFireTime(nextPossibleTime);
        }
    }
    
    public void prepraeTimerBeforeResume(org.quartz.Calendar calendar) {
        //we always set up the fire time computed from the current time for resumed timers
        computeNextFireTimeFromNow(calendar);
    }
	
}
