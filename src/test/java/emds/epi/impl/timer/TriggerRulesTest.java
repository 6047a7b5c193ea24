/*
 * One QuartzVolatileTimer, loaded from a minimal configuration, serves the whole class and is
 * released after it. Slot triggers, absolute triggers and the triggers that
 * createTriggerFromTimingInfo builds are checked on fixed January dates in local time. Fire times
 * are traced case by case. Day masks and monthly constraints are read back as the Quartz calendars
 * registered in the timer's scheduler under each trigger's calendar name.
 */
package emds.epi.impl.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.timer.AbsoluteTimer;
import emds.epi.decl.server.timer.MonthlyConstraint;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.calendar.MonthlyCalendar;
import org.quartz.impl.calendar.WeeklyCalendar;

/**
 * How timings become triggers, and when the triggers fire.
 */
public class TriggerRulesTest {

    private static QuartzVolatileTimer timer;

    @BeforeClass
    public static void createTimer() throws Exception {
        File file = new File("target/test-data/timer.xml");
        file.getParentFile().mkdirs();
        // Passed through to Quartz so the scheduler skips its update check.
        Files.write(file.toPath(), ("<timer><property name=\"org.quartz.scheduler.skipUpdateCheck\" value=\"true\"/></timer>")
                .getBytes(StandardCharsets.UTF_8));
        timer = new QuartzVolatileTimer();
        timer.loadConfiguration(ConfigurationElement.read(file));
    }

    @AfterClass
    public static void releaseTimer() {
        timer.releaseService();
    }

    /**
     * Local-time dates with minute precision, so each expected fire time can be written as day,
     * hour and minute.
     */
    private static Date at(int day, int hour, int minute) {
        return new GregorianCalendar(2026, Calendar.JANUARY, day, hour, minute).getTime();
    }

    /**
     * Starts at fromHour on day 5 and repeats forever. Slot bounds are milliseconds from midnight,
     * for example 8 hours is 28800000.
     */
    private static DaylightSimpleTrigger slotTrigger(int fromHour, int toHour, int intervalMinutes) {
        DaylightSimpleTrigger trigger = new DaylightSimpleTrigger("t", "t");
        trigger.setStartTime(at(5, fromHour, 0));
        trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
        trigger.setRepeatInterval(intervalMinutes * 60000L);
        trigger.setTimeslot(fromHour * 3600000L, toHour * 3600000L);
        return trigger;
    }

    @Test
    public void slotTriggerFiresInItsSlotAndMovesToTheNextDay() {
        DaylightSimpleTrigger trigger = slotTrigger(8, 10, 30);
        // Slot 8 to 10 with 30-minute steps: 8:10 gives 8:30, 9:45 gives 10:00 (the slot end can
        // fire), and 10:00 and 20:00 both give 8:00 on the next day.
        assertEquals(at(5, 8, 30), trigger.getFireTimeAfter(at(5, 8, 10)));
        assertEquals(at(5, 10, 0), trigger.getFireTimeAfter(at(5, 9, 45)));
        assertEquals(at(6, 8, 0), trigger.getFireTimeAfter(at(5, 10, 0)));
        assertEquals(at(6, 8, 0), trigger.getFireTimeAfter(at(5, 20, 0)));
        assertEquals(at(6, 8, 30), trigger.getFireTimeAfter(at(6, 8, 0)));
    }

    @Test
    public void slotOverMidnightSpansTwoDays() {
        // The end hour 2 is below the start hour 22, so the slot runs past midnight. From 23:30
        // the next hourly step after 22:00 is 0:00, and after 2:00 the next firing is 22:00.
        DaylightSimpleTrigger trigger = slotTrigger(22, 2, 60);
        assertEquals(at(6, 0, 0), trigger.getFireTimeAfter(at(5, 23, 30)));
        assertEquals(at(6, 2, 0), trigger.getFireTimeAfter(at(6, 1, 30)));
        assertEquals(at(6, 22, 0), trigger.getFireTimeAfter(at(6, 2, 0)));
        assertTrue(trigger.isInIntervall(at(6, 1, 0), 0));
        assertFalse(trigger.isInIntervall(at(6, 12, 0), 0));
        // Setting an 8 to 10 slot afterwards puts 12:00 outside, so whether the slot spans
        // midnight follows the latest bounds.
        trigger.setTimeslot(8 * 3600000L, 10 * 3600000L);
        assertFalse("a daytime slot set afterwards does not span midnight", trigger.isInIntervall(at(6, 12, 0), 0));
    }

    @Test
    public void slotTriggerCountsItsFiringsPerSlotAndStopsAtItsEnd() {
        DaylightSimpleTrigger trigger = slotTrigger(8, 18, 30);
        // Per the assertions, repeat count 1 allows one repeat per slot. The start at 8:00 plus a
        // repeat at 8:30 uses up day 5, and the next firing is 8:00 on day 6. After the end time
        // nothing is left.
        trigger.setRepeatCount(1);
        trigger.setEndTime(at(6, 12, 0));
        assertEquals(at(5, 8, 30), trigger.getFireTimeAfter(at(5, 8, 0)));
        assertEquals(at(6, 8, 0), trigger.getFireTimeAfter(at(5, 8, 30)));
        assertNull(trigger.getFireTimeAfter(at(6, 12, 0)));
    }

    @Test
    public void absoluteTriggerFiresDailyAtItsTime() {
        QuartzAbsoluteTimer trigger = new QuartzAbsoluteTimer("a", "a");
        trigger.setStartTime(at(1, 0, 0));
        // Hour, minute and second of the daily firing: 10:30:00.
        trigger.setStartValues(10, 30, 0);
        assertEquals(at(5, 10, 30), trigger.getFireTimeAfter(at(5, 9, 0)));
        // Exactly 10:30 gives the next day's 10:30, so the result is strictly after the given
        // time.
        assertEquals(at(6, 10, 30), trigger.getFireTimeAfter(at(5, 10, 30)));
        assertEquals(at(6, 10, 30), trigger.getFireTimeAfter(at(5, 23, 0)));
        // The end at 10:00 on day 6 comes before the next 10:30, so no fire time remains.
        trigger.setEndTime(at(6, 10, 0));
        assertNull(trigger.getFireTimeAfter(at(5, 11, 0)));
    }

    private static PeriodicallyTimer periodically(int count, short dayMask) {
        // Five minutes gives the 300000 ms repeat interval checked below.
        return new PeriodicallyTimer("rules", null, null, count, new Duration(5, TimeUnit.MINUTE), dayMask, null, null);
    }

    @Test
    public void dayMaskExcludesTheDaysWithoutTheirBit() throws Exception {
        // Mask 31 sets the five low bits, which per the assertions are Monday to Friday, so only
        // Saturday and Sunday are excluded.
        Trigger trigger = timer.createTriggerFromTimingInfo("mask", periodically(3, (short) 31));
        WeeklyCalendar week = (WeeklyCalendar) timer.quartzScheduler.getCalendar(trigger.getCalendarName());
        assertFalse(week.isDayExcluded(Calendar.MONDAY));
        assertFalse(week.isDayExcluded(Calendar.FRIDAY));
        assertTrue(week.isDayExcluded(Calendar.SATURDAY));
        assertTrue(week.isDayExcluded(Calendar.SUNDAY));
    }

    @Test
    public void monthlyConstraintKeepsOnlyItsDay() throws Exception {
        PeriodicallyTimer timing = periodically(3, (short) 31);
        MonthlyConstraint constraint = new MonthlyConstraint();
        constraint.setDayOfMonth(15);
        timing.setConstraint(constraint);
        // Day 15 is the only day of the month kept. The monthly calendar has no base calendar, so
        // mask 31 is not applied beneath it.
        Trigger trigger = timer.createTriggerFromTimingInfo("monthly", timing);
        MonthlyCalendar month = (MonthlyCalendar) timer.quartzScheduler.getCalendar(trigger.getCalendarName());
        assertFalse(month.isDayExcluded(15));
        assertTrue(month.isDayExcluded(14));
        assertTrue(month.isDayExcluded(31));
        assertNull("no day mask beneath a monthly constraint", month.getBaseCalendar());
    }

    @Test
    public void repeatCountCountsAllFirings() throws Exception {
        // A count of 3 is the total number of firings, the first plus 2 repeats. -1 maps to
        // indefinite repeats, and 0 is refused with SchedulerException.
        SimpleTrigger three = (SimpleTrigger) timer.createTriggerFromTimingInfo("three", periodically(3, (short) 127));
        assertEquals(2, three.getRepeatCount());
        assertEquals(300000L, three.getRepeatInterval());
        SimpleTrigger always = (SimpleTrigger) timer.createTriggerFromTimingInfo("always", periodically(-1, (short) 127));
        assertEquals(SimpleTrigger.REPEAT_INDEFINITELY, always.getRepeatCount());
        try {
            timer.createTriggerFromTimingInfo("never", periodically(0, (short) 127));
            fail("a repeat count of 0");
        } catch (SchedulerException expected) {
        }
    }

    @Test
    public void endBeforeStartMovesTheTriggerIntoThePast() throws Exception {
        // The end date, five days ahead, lies before the start date, ten days ahead.
        PeriodicallyTimer timing = periodically(3, (short) 127);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 10);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 5);
        timing.setStartDate(start);
        timing.setEndDate(end);
        Trigger trigger = timer.createTriggerFromTimingInfo("ended", timing);
        // Start is moved more than six days into the past and the end is set 1 ms after it.
        assertTrue(trigger.getStartTime().getTime() < System.currentTimeMillis() - 6 * 86400000L);
        assertEquals(trigger.getStartTime().getTime() + 1, trigger.getEndTime().getTime());

        Calendar executionTime = Calendar.getInstance();
        AbsoluteTimer absolute = new AbsoluteTimer(executionTime);
        absolute.setEndDate((Calendar) end.clone());
        // Five days ahead minus ten gives an end five days ago, before an execution time of now,
        // so this trigger too ends 1 ms after its start.
        absolute.getEndDate().add(Calendar.DATE, -10);
        Trigger absoluteTrigger = timer.createTriggerFromTimingInfo("absolute-ended", absolute);
        assertEquals(absoluteTrigger.getStartTime().getTime() + 1, absoluteTrigger.getEndTime().getTime());
    }
}
