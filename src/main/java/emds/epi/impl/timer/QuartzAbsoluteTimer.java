/*
 * Implements a Quartz trigger that fires once a day at a fixed hour, minute and second, held in
 * fields that setStartValues fills. getFireTimeAfter returns the start time while that is still
 * ahead. Otherwise it picks that time of day today if it is still ahead, or tomorrow, and returns
 * null at or past the end time. prepraeTimerBeforeResume computes the next fire time from now,
 * skipping times the Quartz calendar excludes, and sets a flag. The next computeFirstFireTime then
 * returns that stored time once instead of recomputing it.
 */
package emds.epi.impl.timer;

import emds.util.TimeUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.quartz.SimpleTrigger;

/**
 * Extend the SimpleTrigger in order to create an absolute timer that must always be set for the given time.
 *
 * A trigger without a next fire time reports a fire time that is never reached.
 */
public class QuartzAbsoluteTimer extends SimpleTrigger implements OrcTimerControl {

    private static final long serialVersionUID = 1L;
    /**
     * Time of day to fire, default midnight, used only after setStartValues has been called.
     */
    private int shour = 0;
    private int sminute = 0;
    private int ssecond = 0;

    /**
     * Returned in place of null, so callers always receive a date that lies at Long.MAX_VALUE
     * milliseconds.
     */
    private static Date doNotFireDuringMyLife = new Date(Long.MAX_VALUE);

    public QuartzAbsoluteTimer(String job, String group) {
        super(job, group);
    }

    public void setStartValues(int hour, int minute, int second) {
        shour = hour;
        sminute = minute;
        ssecond = second;
    }

    /**
     * The time of day is a property of its own, so a JDBC job store keeps the whole trigger.
     */
    @Override
    public boolean hasAdditionalProperties() {
        return true;
    }

    public int getMisfireInstruction() {
        return SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW;
    }

    boolean isBeforeStartTime(Calendar cal) {
        // Equal times count as not before, so a fire exactly at 08:00:00 with a stored 08:00:00
        // moves the next fire to 08:00:00 tomorrow.
        return (TimeUtility.makeMilliSecondsFromMidnight(cal) < TimeUtility.makeMilliSecondsFromMidnight(shour, sminute, ssecond, 0));
    }

    @Override
    public Date getFireTimeAfter(Date afterTime) {
        if (afterTime == null) {
            afterTime = new Date();
        }

        long startMillis = getStartTime().getTime();
        long afterMillis = afterTime.getTime();
        long endMillis = (getEndTime() == null) ? Long.MAX_VALUE : getEndTime().getTime();

        // An end time at or before the reference time leaves no fire times, and null tells Quartz
        // the trigger is finished.
        if (endMillis <= afterMillis) {
            return null;
        }

        // Before the start time, the start time itself is the next fire.
        if (afterMillis < startMillis) {
            return new Date(startMillis);
        }

        Calendar cals = new GregorianCalendar();
        cals.setTime(afterTime);

        if (isBeforeStartTime(cals)) {
            cals.set(Calendar.HOUR_OF_DAY, shour);
            cals.set(Calendar.MINUTE, sminute);
            cals.set(Calendar.SECOND, ssecond);
        } else {
            cals.set(Calendar.HOUR_OF_DAY, shour);
            cals.set(Calendar.MINUTE, sminute);
            cals.set(Calendar.SECOND, ssecond);
            cals.add(Calendar.DATE, 1);
        }
        cals.set(Calendar.MILLISECOND, 0);
        // When TimeUtility.isDaylightSaving holds for the computed day and hour, the minutes and
        // seconds are dropped, so the fire falls on the full hour.
        if (TimeUtility.isDaylightSaving(cals, shour)) {
            cals.set(Calendar.MINUTE, 0);
            cals.set(Calendar.SECOND, 0);
        }

        if (endMillis <= cals.getTimeInMillis()) {
            return null;
        }

        return cals.getTime();
    }

    private void computeNextFireTimeFromNow(org.quartz.Calendar calendar) {
        Date nextPossibleTime = getFireTimeAfter(new Date());
        // Steps forward one fire at a time while the Quartz calendar excludes the candidate; a
        // null calendar accepts the first candidate, and a null candidate ends the loop.
        while (nextPossibleTime != null && calendar != null && !(calendar.isTimeIncluded(nextPossibleTime.getTime()))) {
            nextPossibleTime = getFireTimeAfter(nextPossibleTime);
        }
        setNextFireTime(nextPossibleTime);
    }

    @Override
    public Date getNextFireTime() {
        if (super.getNextFireTime() == null) {
            return QuartzAbsoluteTimer.doNotFireDuringMyLife;
        } else {
            return super.getNextFireTime();
        }
    }

    private boolean isResumeOnTimer = false;

    @Override
    public Date computeFirstFireTime(org.quartz.Calendar calendar) {
        // The flag is consumed once, so the fire time stored by prepraeTimerBeforeResume survives
        // the reschedule.
        if (isResumeOnTimer) {
            isResumeOnTimer = false;
            return getNextFireTime();
        }
        Date now = new Date();
        Date end = (getEndTime() != null) ? getEndTime() : new Date(Long.MAX_VALUE);
        // Already past the end, the far-future date keeps the trigger from ever firing.
        if (now.after(end)) {
            return QuartzAbsoluteTimer.doNotFireDuringMyLife;
        }
        return super.computeFirstFireTime(calendar);
    }

    @Override
    public void prepraeTimerBeforeResume(org.quartz.Calendar calendar) {
        isResumeOnTimer = true;
        computeNextFireTimeFromNow(calendar);
    }

}
