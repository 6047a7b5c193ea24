/*
 * Each test starts the server from config/server.xml on a fresh H2 database named "persistence"
 * and stops it afterwards. Work goes through the factory and the persistent timer service inside
 * runtime contexts that commit or roll back. Results are checked in several ways: through the
 * factory, through direct JDBC counts on the Quartz tables, through job states, and through how
 * often "Execute: <job name>" appears on the standard error that ServerFixture captures. restart
 * keeps the database file, so tests can check what survives a stop.
 */
package emds.epi.impl.timer;

import static emds.epi.impl.timer.ServerFixture.countErr;
import static emds.epi.impl.timer.ServerFixture.factory;
import static emds.epi.impl.timer.ServerFixture.inContext;
import static emds.epi.impl.timer.ServerFixture.persistentTimer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.timer.AbsoluteTimer;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarDay;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;
import emds.epi.decl.server.timer.monitor.data.FixedCalendarEntry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.Trigger;

/**
 * Timings, calendars and persistent jobs kept in the database of a server started with the shipped
 * configuration.
 */
public class PersistenceTest {

    /**
     * Read by both start and restart, so a restart uses the same configuration.
     */
    private static final String CONFIG = "config/server.xml";

    /**
     * Also names the H2 file that rows opens directly.
     */
    private static final String DB = "persistence";

    @Before
    public void startServer() throws Exception {
        ServerFixture.start(CONFIG, DB);
    }

    @After
    public void stopServer() {
        ServerFixture.stop();
    }

    /**
     * Unlike start, this path does not delete the database file, so stored timings, calendars and
     * triggers survive.
     */
    private static void restart() throws Exception {
        ServerFixture.stop();
        ServerFixture.restart(CONFIG, DB);
    }

    /**
     * The scenario becomes the QName's namespace, which getRegisteredTimings filters on.
     */
    private static TimingDesc desc(String scenario, String name) {
        return new TimingDesc(new QName(scenario, name), "owner", "process", "detail", "task");
    }

    private static Timing delayed(int seconds) {
        return new DelayedTimer(new Duration(seconds, TimeUnit.SECOND));
    }

    @Test
    public void timingsAreStoredReadUpdatedAndRemoved() throws Exception {
        QName reminder = new QName("billing/eu", "reminder");
        inContext(() -> {
            factory().registerTiming(desc("billing/eu", "reminder"), delayed(5));
            factory().registerTiming(desc("billing/us", "dunning"), delayed(6));
            factory().registerTiming(desc("shipping", "pickup"), delayed(7));
            return null;
        });
        inContext(() -> {
            assertEquals(5, ((DelayedTimer) factory().getTiming(reminder)).getDelay().getValue());
            TimingDesc stored = factory().getRegisteredTiming("billing/eu", "reminder");
            assertEquals("owner", stored.getOwnerName());
            assertEquals(delayed(5).getTimerText(), stored.getTimingText());
            // "billing" matches both billing/eu and billing/us but not shipping, and the empty
            // string matches all three timings.
            assertEquals(2, factory().getRegisteredTimings("billing").size());
            assertEquals(3, factory().getRegisteredTimings("").size());
            // An unknown name gives null here, whereas pausing an unknown name throws, as the next
            // test checks.
            assertNull(factory().getTiming(new QName("billing/eu", "unknown")));

            // Pause and a stored-only update are made in one context; the next context must see
            // both the pause flag and the nine-second delay.
            factory().pauseTiming(reminder);
            factory().updateTiming(reminder, delayed(9), false);
            return null;
        });
        inContext(() -> {
            assertTrue(factory().isPaused(reminder));
            assertEquals(9, ((DelayedTimer) factory().getTiming(reminder)).getDelay().getValue());
            return null;
        });
        // Both the update and the removal are rolled back, so the delay stays 9 and the count
        // stays 3.
        ServerFixture.rolledBack(() -> {
            factory().updateTiming(reminder, delayed(1), false);
            factory().removeTiming(new QName("shipping", "pickup"));
            return null;
        });
        inContext(() -> {
            assertEquals(9, ((DelayedTimer) factory().getTiming(reminder)).getDelay().getValue());
            assertEquals(3, factory().getRegisteredTimings("").size());
            // The removal is checked in a fresh context, after the commit: the timing reads as
            // null and two timings are left.
            factory().removeTiming(reminder);
            return null;
        });
        inContext(() -> {
            assertNull(factory().getTiming(reminder));
            assertEquals(2, factory().getRegisteredTimings("").size());
            return null;
        });
    }

    /**
     * Each unknown target throws TechnicalException, which inContext lets through after closing
     * its context.
     */
    @Test
    public void unknownTimingsAndCalendarsAreErrors() throws Exception {
        try {
            inContext(() -> {
                factory().pauseTiming(new QName("nowhere", "nothing"));
                return null;
            });
            fail("pausing an unknown timing");
        } catch (TechnicalException expected) {
        }
        try {
            inContext(() -> factory().getBusinessCalendar("BCAL-unknown"));
            fail("loading an unknown calendar");
        } catch (TechnicalException expected) {
        }
        try {
            inContext(() -> {
                persistentTimer().unRegisterTimerEvent("no-such-job");
                return null;
            });
            fail("unregistering an unknown persistent job");
        } catch (TechnicalException expected) {
        }
    }

    /**
     * Opens a separate connection to the same H2 file the server uses, with the same URL that
     * ServerFixture writes into the configuration. LOCK_TIMEOUT lets it wait up to 10000 ms for
     * locks the server holds. It returns the first column of the first row, so it suits single-row
     * COUNT queries.
     */
    private static int rows(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:./target/test-data/" + DB + ";LOCK_TIMEOUT=10000");
             ResultSet result = connection.createStatement().executeQuery(sql)) {
            result.next();
            return result.getInt(1);
        }
    }

    @Test
    public void persistentJobFiresAndQuartzCommitsItsWork() throws Exception {
        SimpleTimerJob job = new SimpleTimerJob("persistent-fires");
        inContext(() -> {
            // A one-second delay, so the job fires well within the ten-second wait below.
            persistentTimer().registerTimerJob(job, delayed(1));
            return null;
        });
        // The trigger row is visible to the outside connection once the registering context has
        // committed.
        assertEquals(1, rows("SELECT COUNT(*) FROM QRTZ_TRIGGERS"));
        assertEquals(1, ServerFixture.awaitErr("Execute: persistent-fires", 1, 10000));
        // The extra 500 ms gives Quartz time to commit the removal of the finished one-shot
        // trigger after the job writes its line.
        Thread.sleep(500);
        assertEquals("the fired trigger's removal is committed", 0, rows("SELECT COUNT(*) FROM QRTZ_TRIGGERS"));
        assertEquals(0, rows("SELECT COUNT(*) FROM QRTZ_FIRED_TRIGGERS"));

        // With runtime-context handling on, the test expects getConnection to open a runtime
        // context on this thread, which obtainContext then returns.
        InternalConnectionProvider provider = new InternalConnectionProvider();
        provider.setHandleRuntimeContext(true);
        Connection connection = provider.getConnection();
        // A member that votes against commit, so the commit attempted when the connection closes
        // must fail.
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            @Override
            public void voteCommit() throws EpiBaseException {
                throw new TechnicalException("refused", false);
            }
        });
        try {
            connection.close();
            fail("a failed commit is reported to the job store");
        } catch (SQLException expected) {
        }
        // Even after the failed commit, no runtime context is left active on the thread.
        assertFalse(RuntimeContext.isActive());
    }

    @Test
    public void waitingPersistentJobFiresAfterARestart() throws Exception {
        SimpleTimerJob job = new SimpleTimerJob("persistent-restart");
        inContext(() -> {
            // Eight seconds is longer than the stop and restart take, so the job must fire after
            // the restart, from the stored trigger.
            persistentTimer().registerTimerJob(job, delayed(8));
            return null;
        });
        // Kept to check that the stopped service's scheduler was shut down.
        QuartzBaseService stopped = (QuartzBaseService) persistentTimer();
        ServerFixture.stop();
        // After stop the registry hands out no timer service until the restart.
        assertNull("the services are released", ServiceRegistry.getServiceInstance("TimerService", Object.class));
        assertTrue(stopped.quartzScheduler.isShutdown());
        ServerFixture.restart(CONFIG, DB);
        // Not fired yet, but already active again. The 14-second wait covers what is left of the
        // eight-second delay.
        assertEquals(0, countErr("Execute: persistent-restart"));
        assertEquals(1, persistentTimer().getJobState(job.getIdentifier()));
        assertEquals(1, ServerFixture.awaitErr("Execute: persistent-restart", 1, 14000));
    }

    @Test
    public void persistentJobIsPausedResumedAndUnregistered() throws Exception {
        SimpleTimerJob job = new SimpleTimerJob("persistent-controlled");
        String id = job.getIdentifier();
        inContext(() -> {
            // Fires every 300 ms with no end, so executions pile up quickly.
            persistentTimer().registerTimerJob(job, new PeriodicallyTimer("p", null, null, -1,
                    new Duration(300, TimeUnit.MILLISECOND), PeriodicallyTimer.ALL_DAYS, null, null));
            return null;
        });
        ServerFixture.awaitErr("Execute: persistent-controlled", 1, 8000);
        // awaitState polls because the assertion message allows a blocked state while the job
        // runs, and it waits for the state to settle at 1.
        assertEquals("active, or blocked while it runs", 1, awaitState(id, 1));
        inContext(() -> {
            persistentTimer().pauseJob(id);
            return null;
        });
        assertEquals(0, persistentTimer().getJobState(id));
        // Waits 500 ms so an execution already under way can still write. The count must then stay
        // the same for a further second, about three intervals.
        Thread.sleep(500);
        int paused = countErr("Execute: persistent-controlled");
        assertTrue(paused > 0);
        Thread.sleep(1000);
        assertEquals(paused, countErr("Execute: persistent-controlled"));
        inContext(() -> {
            persistentTimer().resumeJob(id);
            return null;
        });
        assertEquals(1, awaitState(id, 1));
        // At least one new execution after resuming shows the job runs again.
        assertTrue(ServerFixture.awaitErr("Execute: persistent-controlled", paused + 1, 8000) > paused);
        inContext(() -> {
            persistentTimer().unRegisterTimerEvent(id);
            return null;
        });
        // After unregistering, the job is unknown to the service.
        assertEquals(-1, persistentTimer().getJobState(id));
    }

    @Test
    public void storedTriggersKeepTheirDailyTime() throws Exception {
        SimpleTimerJob job = new SimpleTimerJob("persistent-daily");
        // An hour ahead, so the trigger has not fired by the time it is read back.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 1);
        inContext(() -> {
            persistentTimer().registerTimerJob(job, new AbsoluteTimer(at));
            return null;
        });
        Trigger stored = ((QuartzBaseService) persistentTimer()).getQuartzTrigger(job.getIdentifier());
        // Compared in whole seconds, dropping the milliseconds.
        assertEquals(at.getTimeInMillis() / 1000, stored.getNextFireTime().getTime() / 1000);
        // The fire time after the next one lies a day later. The one-hour tolerance covers a day
        // that is 23 or 25 hours long.
        assertEquals("fires again a day later", stored.getNextFireTime().getTime() + 86400000L,
                stored.getFireTimeAfter(stored.getNextFireTime()).getTime(), 3600000L);
    }

    /** Polls the job's state until it is the expected one, for at most eight seconds. */
    private static int awaitState(String id, int expected) throws InterruptedException {
        // 160 polls of 50 ms give the eight seconds. The last state is returned even if the
        // expected one never came, so the caller's assertion shows it.
        for (int i = 0; i < 160 && persistentTimer().getJobState(id) != expected; i++) {
            Thread.sleep(50);
        }
        return persistentTimer().getJobState(id);
    }

    /**
     * One fixed entry on 1 January of the current year, so the isDaySet checks below know which
     * day is set.
     */
    private static BusinessCalendar holidays() {
        BusinessCalendar calendar = new BusinessCalendar();
        calendar.setName("holidays");
        FixedCalendarEntry newYear = new FixedCalendarEntry();
        newYear.setName("new year");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        newYear.setCalendarDay(new CalendarDay(1, Calendar.JANUARY, year));
        calendar.getEntries().add(newYear);
        return calendar;
    }

    @Test
    public void businessCalendarsAreSavedListedDeletedAndCachedAfterARestart() throws Exception {
        // Saving the same content twice gives two calendars with different ids, each starting with
        // "BCAL".
        String first = inContext(() -> factory().saveBusinessCalendar(holidays()));
        String second = inContext(() -> factory().saveBusinessCalendar(holidays()));
        assertTrue(first.startsWith("BCAL"));
        assertNotEquals(first, second);
        BusinessCalendar loaded = inContext(() -> factory().getBusinessCalendar(first));
        assertEquals("holidays", loaded.getName());
        assertEquals(1, loaded.getEntries().size());
        assertEquals("new year", loaded.getEntries().get(0).getName());
        // Entry ids are assigned on save with a "CAL_E" prefix.
        assertTrue(loaded.getEntries().get(0).getCalendarEntryId().startsWith("CAL_E"));

        inContext(() -> {
            // Deleted by passing the loaded calendar, which carries the id first.
            factory().deleteBusinessCalendar(loaded);
            return null;
        });
        List<CalendarInfo> left = inContext(() -> factory().getBusinessCalendars());
        assertEquals(1, left.size());
        assertEquals(second, left.get(0).getCalendarId());

        // After the restart a new id must not repeat either earlier id. isDaySet is then called
        // outside any context.
        restart();
        String third = inContext(() -> factory().saveBusinessCalendar(holidays()));
        assertFalse("ids do not repeat after a restart", third.equals(first) || third.equals(second));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // 1 January is set and 2 January is not in the remaining calendar. The deleted calendar
        // answers false rather than throwing.
        assertTrue(factory().isDaySet(second, new GregorianCalendar(year, Calendar.JANUARY, 1).getTime()));
        assertFalse(factory().isDaySet(second, new GregorianCalendar(year, Calendar.JANUARY, 2).getTime()));
        assertFalse(factory().isDaySet(first, new GregorianCalendar(year, Calendar.JANUARY, 1).getTime()));
    }
}
