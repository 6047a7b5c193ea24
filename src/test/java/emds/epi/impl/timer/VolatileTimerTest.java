/*
 * Exercises the volatile timer of a server started once for the class from config/server.xml,
 * registering SimpleTimerJob instances under delayed, periodic, absolute and monthly timings. Jobs
 * run on scheduler threads, so most tests sleep and then compare how often countErr finds
 * "Execute: <name>", while others read the next fire time from the Quartz trigger held for the
 * job's identifier. Registration and control calls run inside inContext; getJobState is read
 * directly, and the assertions treat 1 as active, 0 as paused and -1 as absent. Each test uses its
 * own job names so its counts stay apart from other tests' jobs.
 */
package emds.epi.impl.timer;

import static emds.epi.impl.timer.ServerFixture.countErr;
import static emds.epi.impl.timer.ServerFixture.factory;
import static emds.epi.impl.timer.ServerFixture.inContext;
import static emds.epi.impl.timer.ServerFixture.volatileTimer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.timer.AbsoluteTimer;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.MonthlyConstraint;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.Timing;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Trigger;

/**
 * The volatile timer jobs of a server started with the shipped configuration.
 */
public class VolatileTimerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start("config/server.xml", "volatile");
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    /**
     * Registers inside inContext, whose lambda must return a value, hence the null; the job is
     * returned so callers can use its identifier for state and trigger lookups.
     */
    private static SimpleTimerJob register(String name, Timing timing) throws Exception {
        SimpleTimerJob job = new SimpleTimerJob(name);
        inContext(() -> {
            volatileTimer().registerTimerJob(job, timing);
            return null;
        });
        return job;
    }

    /**
     * A count of -1 is used below for jobs that keep firing, 0 is refused by checkTiming, and the
     * null begin and end leave the job without a daily time slot.
     */
    private static PeriodicallyTimer periodically(int count, int intervalMillis) {
        return new PeriodicallyTimer("test", null, null, count, new Duration(intervalMillis, TimeUnit.MILLISECOND),
                PeriodicallyTimer.ALL_DAYS, null, null);
    }

    /**
     * Reaches the Quartz trigger behind the service; the cast throws ClassCastException if the
     * volatile timer is not a QuartzBaseService.
     */
    private static Trigger trigger(TimerJob job) {
        return ((QuartzBaseService) volatileTimer()).getQuartzTrigger(job.getIdentifier());
    }

    @Test
    public void delayedJobFiresOnceAfterItsDelay() throws Exception {
        register("delayed-once", new DelayedTimer(new Duration(300, TimeUnit.MILLISECOND)));
        // At 150 ms the 300 ms delay has not run out, so nothing may have fired yet.
        Thread.sleep(150);
        assertEquals(0, countErr("Execute: delayed-once"));
        // After 1650 ms in all, exactly one run shows the delayed job fires once and does not
        // repeat.
        Thread.sleep(1500);
        assertEquals(1, countErr("Execute: delayed-once"));
    }

    @Test
    public void periodicJobFiresItsRepeatCountAtItsInterval() throws Exception {
        register("periodic-three", periodically(3, 300));
        Thread.sleep(450);
        int early = countErr("Execute: periodic-three");
        // At 450 ms either one or two runs are accepted, which covers both a first run at once and
        // a first run after 300 ms.
        assertTrue("fired " + early, early >= 1 && early <= 2);
        Thread.sleep(1500);
        // Three runs in the end, not four, means the count is the total number of runs, not extra
        // repeats.
        assertEquals(3, countErr("Execute: periodic-three"));
    }

    @Test
    public void periodicJobFiresOnlyInItsSlotAndOnItsDays() throws Exception {
        Calendar begin = Calendar.getInstance();
        // The slot starts two hours from now and ends three hours from now, so the present moment
        // lies outside it.
        begin.add(Calendar.HOUR_OF_DAY, 2);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 3);
        SimpleTimerJob outsideSlot = register("outside-slot", new PeriodicallyTimer("slot", null, null, -1,
                new Duration(100, TimeUnit.MILLISECOND), PeriodicallyTimer.ALL_DAYS, begin, end));

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); adding 5 modulo 7 maps Monday to 0 and
        // Sunday to 6, e.g. Wednesday 4 gives 9 % 7 = 2.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // bit 0 is Monday
        SimpleTimerJob otherDays = register("other-days", new PeriodicallyTimer("days", null, null, -1,
                new Duration(100, TimeUnit.MILLISECOND), (short) (127 & ~(1 << today)), null, null));
        // With a 100 ms interval, 800 ms would give several runs if either restriction were
        // ignored.
        Thread.sleep(800);
        assertEquals(0, countErr("Execute: outside-slot"));
        assertEquals(0, countErr("Execute: other-days"));

        Calendar next = Calendar.getInstance();
        next.setTime(trigger(outsideSlot).getNextFireTime());
        // The next run of the slot-bound job is due at the slot's start hour and minute.
        assertEquals(begin.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
        assertEquals(begin.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
        next.setTime(trigger(otherDays).getNextFireTime());
        // The day-restricted job's next run falls on another day of the year than today.
        assertTrue(next.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void absoluteJobIsNextDueAtItsExecutionTime() throws Exception {
        Calendar at = Calendar.getInstance();
        // Ninety minutes ahead keeps the trigger pending while it is read; milliseconds are not
        // compared.
        at.add(Calendar.MINUTE, 90);
        SimpleTimerJob job = register("absolute", new AbsoluteTimer(at));
        Calendar next = Calendar.getInstance();
        next.setTime(trigger(job).getNextFireTime());
        assertEquals(at.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        assertEquals(at.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
        assertEquals(at.get(Calendar.SECOND), next.get(Calendar.SECOND));
    }

    @Test
    public void monthlyConstraintFiresOnlyOnItsDay() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Any day other than today works; 2 is taken when today is the 1st.
        int otherDay = today == 1 ? 2 : 1;
        PeriodicallyTimer onToday = periodically(2, 100);
        MonthlyConstraint todayConstraint = new MonthlyConstraint();
        todayConstraint.setDayOfMonth(today);
        onToday.setConstraint(todayConstraint);
        PeriodicallyTimer onOtherDay = periodically(2, 100);
        MonthlyConstraint otherConstraint = new MonthlyConstraint();
        otherConstraint.setDayOfMonth(otherDay);
        onOtherDay.setConstraint(otherConstraint);

        register("monthly-today", onToday);
        SimpleTimerJob other = register("monthly-other", onOtherDay);
        assertEquals(2, ServerFixture.awaitErr("Execute: monthly-today", 2, 5000));
        assertEquals(0, countErr("Execute: monthly-other"));
        Calendar next = Calendar.getInstance();
        next.setTime(trigger(other).getNextFireTime());
        // The job bound to another day keeps a trigger whose next run lands on that day of the
        // month.
        assertEquals(otherDay, next.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void rollbackLeavesNoJobUnlessExecutedLocally() throws Exception {
        SimpleTimerJob dropped = new SimpleTimerJob("rolled-back");
        // A registration made inside a rolled-back unit leaves no job behind, so its state is -1.
        ServerFixture.rolledBack(() -> {
            volatileTimer().registerTimerJob(dropped, periodically(-1, 60000));
            return null;
        });
        assertEquals(-1, volatileTimer().getJobState(dropped.getIdentifier()));

        SimpleTimerJob kept = new SimpleTimerJob("local");
        ServerFixture.rolledBack(() -> {
            // Calling executeVolatileLocal before registering makes the job survive the rollback,
            // giving state 1.
            factory().executeVolatileLocal();
            volatileTimer().registerTimerJob(kept, periodically(-1, 60000));
            return null;
        });
        assertEquals(1, volatileTimer().getJobState(kept.getIdentifier()));
    }

    @Test
    public void unregisterPauseAndResumeControlAJob() throws Exception {
        SimpleTimerJob job = register("controlled", periodically(-1, 100));
        String id = job.getIdentifier();
        // At a 100 ms interval, 400 ms is enough for some runs before pausing.
        Thread.sleep(400);
        assertEquals(1, volatileTimer().getJobState(id));
        assertTrue(countErr("Execute: controlled") > 0);

        inContext(() -> {
            volatileTimer().pauseJob(id);
            return null;
        });
        assertEquals(0, volatileTimer().getJobState(id));
        // The 200 ms pause lets a run already under way finish before the baseline count is taken.
        Thread.sleep(200);
        int paused = countErr("Execute: controlled");
        // No run may be counted during the next 500 ms while the job is paused.
        Thread.sleep(500);
        assertEquals(paused, countErr("Execute: controlled"));

        inContext(() -> {
            volatileTimer().resumeJob(id);
            return null;
        });
        assertEquals(1, volatileTimer().getJobState(id));
        Thread.sleep(500);
        assertTrue(countErr("Execute: controlled") > paused);

        inContext(() -> {
            volatileTimer().unRegisterTimerEvent(id);
            return null;
        });
        assertEquals(-1, volatileTimer().getJobState(id));
        // The same settle-then-watch pattern checks that an unregistered job no longer runs.
        Thread.sleep(200);
        int stopped = countErr("Execute: controlled");
        Thread.sleep(500);
        assertEquals(stopped, countErr("Execute: controlled"));
    }

    @Test
    public void badTimingsAndDuplicatesAreRefused() throws Exception {
        try {
            // checkTiming checks a timing without registering anything; a repeat count of 0 must
            // raise TechnicalException, while 2 passes.
            volatileTimer().checkTiming(periodically(0, 100));
            fail("a repeat count of 0 cannot become a trigger");
        } catch (TechnicalException expected) {
        }
        volatileTimer().checkTiming(periodically(2, 100));

        // A negative delay does not make the registration throw, yet no job is left, so its state
        // is -1.
        SimpleTimerJob invalid = register("invalid", new DelayedTimer(new Duration(-5, TimeUnit.SECOND)));
        assertEquals(-1, volatileTimer().getJobState(invalid.getIdentifier()));

        SimpleTimerJob job = register("twice", periodically(-1, 60000));
        // Registering a second time under the same job identifier must throw, and the message has
        // to name that identifier.
        try {
            inContext(() -> {
                volatileTimer().registerTimerJob(job, periodically(-1, 60000));
                return null;
            });
            fail("a second registration under the same identifier");
        } catch (TechnicalException expected) {
            assertTrue(expected.getMessage().contains(job.getIdentifier()));
        }
    }

    /** A job whose every run fails. */
    static class FailingJob extends SimpleTimerJob {
        private static final long serialVersionUID = 1L;
        /**
         * Static and atomic because scheduler threads increment it while the test thread polls it.
         */
        static final AtomicInteger runs = new AtomicInteger();

        FailingJob() {
            super("failing");
        }

        @Override
        public void execute() throws EpiBaseException {
            runs.incrementAndGet();
            throw new TechnicalException("fails on purpose", false);
        }
    }

    @Test
    public void failingJobIsRetriedThenDroppedWithAnErrorEvent() throws Exception {
        // The returned list is filled by other threads, so it is read only under its own lock.
        List<LogRecord> events = ServerFixture.recordLog("emds.event");
        FailingJob job = new FailingJob();
        inContext(() -> {
            // A zero delay makes the first run start at once.
            volatileTimer().registerTimerJob(job, new DelayedTimer(new Duration(0, TimeUnit.SECOND)));
            return null;
        });
        long start = System.currentTimeMillis();
        // Polls every 100 ms until four runs or 10 s have passed; the assertion then needs exactly
        // one first run plus getErrorRetryCount retries.
        while (FailingJob.runs.get() < 4 && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(100);
        }
        long took = System.currentTimeMillis() - start;
        // The extra 300 ms would let one surplus run show up in the count.
        Thread.sleep(300);
        assertEquals(1 + factory().getErrorRetryCount(), FailingJob.runs.get());
        int sleep = factory().getErrorSleepTime();
        // The retries must have taken at least six error sleep times less 200 ms, e.g. 2800 ms for
        // a sleep time of 500 ms.
        assertTrue("retries took " + took, took >= sleep * 6 - 200);
        boolean dropped = false;
        synchronized (events) {
            for (LogRecord record : events) {
                // The fourth parameter of an event record must report the job's identifier as
                // discarded.
                dropped |= String.valueOf(record.getParameters()[3]).contains("discarded: " + job.getIdentifier());
            }
        }
        assertTrue(dropped);
        // safeExecuteJob reports a failing run by returning false instead of throwing.
        assertFalse(QuartzDelegationJobBase.safeExecuteJob(new FailingJob()));
        try {
            // The permission check must throw, showing the failing run left no server identity on
            // the calling thread.
            SecurityContext.checkUserPermission("TimerView");
            fail("the failed job left the server identity on its thread");
        } catch (TechnicalException expected) {
        }
    }
}
