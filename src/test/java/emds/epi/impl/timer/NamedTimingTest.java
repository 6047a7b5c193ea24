/*
 * Each test runs twice, once with the shipped configuration and once with
 * "DatabaseTimerPersistence" replaced by "VolatileTimerPersistence", on a test database named
 * "named" that is deleted before every start. The tests register SimpleTimerJobs on the volatile
 * timer under one shared timing name. They then change that timing through the factory inside
 * runtime contexts that commit or roll back. Results are read back from the Quartz trigger's
 * repeat interval, from the job state the timer reports and from the factory. Per the assertions,
 * state 1 is active, 0 is paused and -1 is no longer registered.
 */
package emds.epi.impl.timer;

import static emds.epi.impl.timer.ServerFixture.factory;
import static emds.epi.impl.timer.ServerFixture.inContext;
import static emds.epi.impl.timer.ServerFixture.volatileTimer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Jobs registered with named timings, with the timings kept in the database and in memory.
 */
@RunWith(Parameterized.class)
public class NamedTimingTest {

    /**
     * The "{0}" pattern puts the persistence name into each test's displayed name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> persistences() {
        // For the first entry start replaces a text with itself, so the shipped configuration runs
        // unchanged. The second entry swaps in the volatile persistence.
        return Arrays.asList(new Object[][]{{"DatabaseTimerPersistence"}, {"VolatileTimerPersistence"}});
    }

    private final String persistence;

    public NamedTimingTest(String persistence) {
        this.persistence = persistence;
    }

    @Before
    public void startServer() throws Exception {
        // ServerFixture.start deletes target/test-data/named.mv.db before starting, so no timing
        // from an earlier test or parameter is left over.
        ServerFixture.start("config/server.xml", "named", "DatabaseTimerPersistence", persistence);
    }

    @After
    public void stopServer() {
        ServerFixture.stop();
    }

    private static final QName NAME = new QName("orders", "daily");

    private static TimingDesc desc() {
        return new TimingDesc(NAME, "owner", "process", "detail", "task");
    }

    private static Timing slow() {
        // Description "slow", start and end null, count -1 (unbounded) and a one-hour interval,
        // which gives the 3600000 ms that the tests expect from interval.
        return new PeriodicallyTimer("slow", null, null, -1, new Duration(1, TimeUnit.HOUR), PeriodicallyTimer.ALL_DAYS, null, null);
    }

    /**
     * Registers in a committing context. A null default only works once a timing is stored under
     * NAME; otherwise registration throws TechnicalException, as the first test shows.
     */
    private static SimpleTimerJob registerNamed(Timing defaultTiming) throws Exception {
        SimpleTimerJob job = new SimpleTimerJob("named");
        inContext(() -> {
            volatileTimer().registerTimerJob(job, NAME, defaultTiming, desc());
            return null;
        });
        return job;
    }

    /**
     * Holds only for timings whose trigger is a Quartz SimpleTrigger, such as the periodic ones
     * used here; any other trigger type makes the cast throw.
     */
    private static long interval(SimpleTimerJob job) {
        return ((org.quartz.SimpleTrigger) ((QuartzBaseService) volatileTimer()).getQuartzTrigger(job.getIdentifier()))
                .getRepeatInterval();
    }

    @Test
    public void defaultTimingIsStoredThenTheStoredOneIsUsed() throws Exception {
        // With nothing stored and no default, registration has no timing to use and must fail.
        try {
            registerNamed(null);
            fail("neither a stored nor a default timing");
        } catch (TechnicalException expected) {
        }
        // Giving a default stores it under NAME: the job gets the hourly interval and the factory
        // then returns the timing described "slow".
        SimpleTimerJob first = registerNamed(slow());
        assertEquals(3600000L, interval(first));
        assertEquals("slow", inContext(() -> factory().getTiming(NAME)).getDescription());

        // A five-second delayed default would give a different trigger. The hourly interval shows
        // the stored timing is used and the default ignored.
        SimpleTimerJob second = registerNamed(new DelayedTimer(new Duration(5, TimeUnit.SECOND)));
        assertEquals("the stored timing wins over the default", 3600000L, interval(second));
    }

    @Test
    public void updatePauseResumeAndRemoveReachTheJobs() throws Exception {
        SimpleTimerJob job = registerNamed(slow());
        String id = job.getIdentifier();
        Timing faster = new PeriodicallyTimer("fast", null, null, -1, new Duration(1, TimeUnit.MINUTE), PeriodicallyTimer.ALL_DAYS, null, null);
        inContext(() -> {
            // With false, only the stored timing changes and the running job keeps 3600000 ms.
            // With true, the change also reaches jobs already registered, giving 60000 ms for one
            // minute.
            factory().updateTiming(NAME, faster, false);
            return null;
        });
        assertEquals("only stored", 3600000L, interval(job));
        inContext(() -> {
            factory().updateTiming(NAME, faster, true);
            return null;
        });
        assertEquals(60000L, interval(job));

        inContext(() -> {
            factory().pauseTiming(NAME);
            return null;
        });
        assertEquals(0, volatileTimer().getJobState(id));
        assertTrue(inContext(() -> factory().isPaused(NAME)));
        // A job registered after the pause takes the stored timing and starts paused.
        SimpleTimerJob late = registerNamed(null);
        assertEquals("registered paused", 0, volatileTimer().getJobState(late.getIdentifier()));

        inContext(() -> {
            factory().resumeTiming(NAME);
            return null;
        });
        // Resuming the timing reactivates both the old and the late job.
        assertEquals(1, volatileTimer().getJobState(id));
        assertEquals(1, volatileTimer().getJobState(late.getIdentifier()));

        inContext(() -> {
            factory().removeTiming(NAME);
            return null;
        });
        // Removing the timing unregisters every job registered under it and deletes the stored
        // timing.
        assertEquals(-1, volatileTimer().getJobState(id));
        assertEquals(-1, volatileTimer().getJobState(late.getIdentifier()));
        assertNull(inContext(() -> factory().getTiming(NAME)));
    }

    @Test
    public void rollbackUndoesSavePauseAndDelete() throws Exception {
        // rolledBack runs the work and then rolls back, so the registration must leave nothing
        // stored.
        ServerFixture.rolledBack(() -> {
            factory().registerTiming(desc(), slow());
            return null;
        });
        assertNull(inContext(() -> factory().getTiming(NAME)));

        inContext(() -> {
            factory().registerTiming(desc(), slow());
            return null;
        });
        // Pause and removal in one rolled-back context: afterwards the timing is neither paused
        // nor gone.
        ServerFixture.rolledBack(() -> {
            factory().pauseTiming(NAME);
            factory().removeTiming(NAME);
            return null;
        });
        assertFalse(inContext(() -> factory().isPaused(NAME)));
        assertEquals("slow", inContext(() -> factory().getTiming(NAME)).getDescription());
    }

    @Test
    public void timingLockIsHeldUntilTheContextEnds() throws Exception {
        // The timing is committed first, so the other thread has something to pause.
        inContext(() -> {
            factory().registerTiming(desc(), slow());
            return null;
        });
        // Stays 0 while the other thread is blocked, becomes -1 if its pause throws, and otherwise
        // holds the time its context committed.
        final AtomicLong paused = new AtomicLong();
        Thread other = new Thread(() -> {
            try {
                inContext(() -> {
                    factory().pauseTiming(NAME);
                    return null;
                });
                paused.set(System.currentTimeMillis());
            } catch (Exception e) {
                paused.set(-1);
            }
        });
        // This thread's context reads the timings. The test expects that read to hold a lock which
        // the other thread's pauseTiming waits on until this context ends.
        RuntimeContextHandle holder = RuntimeContext.createContext(false);
        long released;
        try {
            factory().getRegisteredTimings("orders");
            other.start();
            // During these 700 ms the other thread must not finish, so paused must still be 0.
            Thread.sleep(700);
            assertEquals("waits for the lock", 0, paused.get());
            // Taken just before the commit that releases the lock; the pause must finish at or
            // after this time.
            released = System.currentTimeMillis();
            holder.commit();
        } finally {
            // Closing in finally ends the context, and with it the lock, even when an assertion
            // above fails.
            holder.close();
        }
        // Waits at most five seconds. A failed pause leaves -1, which fails the final check.
        other.join(5000);
        assertTrue(paused.get() >= released);
    }
}
