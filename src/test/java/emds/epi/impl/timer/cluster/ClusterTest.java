/*
 * Starts a server from config/cluster.xml and checks that timing and business-calendar changes
 * made through TimerAdministration take effect locally and are passed on as cluster commands. The
 * cluster service logs each command it serves to the "emds.runtime.cluster" logger, and served()
 * reads those messages from the list recordLog fills. Each test clears that list and runs as the
 * server identity, which is freed afterwards. Commands arriving from other nodes are imitated by
 * calling serveMethod on TimingConfigurationChange, TimingStateChange and BusinessCalendarChange
 * directly.
 */
package emds.epi.impl.timer.cluster;

import static emds.epi.impl.timer.ServerFixture.factory;
import static emds.epi.impl.timer.ServerFixture.inContext;
import static emds.epi.impl.timer.ServerFixture.volatileTimer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.decl.server.timer.monitor.TimerAdministration;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarDay;
import emds.epi.decl.server.timer.monitor.data.FixedCalendarEntry;
import emds.epi.decl.server.timer.monitor.data.TimingData;
import emds.epi.impl.timer.QuartzBaseService;
import emds.epi.impl.timer.ServerFixture;
import emds.epi.impl.timer.SimpleTimerJob;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.LogRecord;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.SimpleTrigger;

/**
 * A server started with the shipped cluster configuration, on the cluster stand-in.
 */
public class ClusterTest {

    /**
     * The administration calls below address timings and calendars through this scenario, named
     * like the first argument of the commands.
     */
    private static final ScenarioIdentifier SCENARIO = new ScenarioIdentifier("cluster");

    private static final QName NAME = new QName("cluster", "sync");

    private static List<LogRecord> commands;

    @BeforeClass
    public static void startServer() throws Exception {
        // Recording starts before the server does; the list is also cleared before every test.
        commands = ServerFixture.recordLog("emds.runtime.cluster");
        ServerFixture.start("config/cluster.xml", "cluster");
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    @Before
    public void actAsServer() {
        // Each test acts as the server identity on its own thread; dropIdentity frees it so none
        // carries over to the next test.
        SecurityContext.assignAndImpersonateServer();
        synchronized (commands) {
            commands.clear();
        }
    }

    @After
    public void dropIdentity() {
        SecurityContext.freeSecurityContext();
    }

    private static TimerAdministration administration() {
        return ServiceRegistry.getServiceInstance("TimerAdministration", TimerAdministration.class);
    }

    /**
     * Copies the messages under the list's lock, giving a snapshot that cluster threads cannot
     * change while it is read.
     */
    private static List<String> served() {
        List<String> messages = new ArrayList<>();
        synchronized (commands) {
            for (LogRecord record : commands) {
                messages.add(record.getMessage());
            }
        }
        return messages;
    }

    private static Timing every(int minutes) {
        return new PeriodicallyTimer("sync", null, null, -1, new Duration(minutes, TimeUnit.MINUTE), PeriodicallyTimer.ALL_DAYS, null, null);
    }

    private static long interval(SimpleTimerJob job) {
        // The repeat interval is in milliseconds; the cast needs the job's trigger to be a
        // SimpleTrigger.
        return ((SimpleTrigger) ((QuartzBaseService) volatileTimer()).getQuartzTrigger(job.getIdentifier())).getRepeatInterval();
    }

    @Test
    public void timingChangesAreAppliedAndSentToTheOtherNodes() throws Exception {
        SimpleTimerJob job = new SimpleTimerJob("clustered");
        inContext(() -> {
            // The job is registered under NAME with a TimingDesc, and the administration calls
            // below find it under the local name "sync".
            volatileTimer().registerTimerJob(job, NAME, every(60), new TimingDesc(NAME, "o", "ot", "d", "dt"));
            return null;
        });
        TimingData data = administration().getDetailData(SCENARIO, "sync");
        data.setRepeatIntervalValue(30);
        administration().updateTimingData(SCENARIO, "sync", data);
        // Thirty minutes is 30 × 60 000 = 1 800 000 ms, so the change was applied to this node's
        // trigger.
        assertEquals(1800000L, interval(job));
        assertTrue(served().contains("cluster command TimingConfigurationChange served for the other nodes"));

        administration().pauseTiming(SCENARIO, "sync");
        assertEquals(0, volatileTimer().getJobState(job.getIdentifier()));
        administration().resumeTiming(SCENARIO, "sync");
        assertEquals(1, volatileTimer().getJobState(job.getIdentifier()));
        // Pausing and resuming each sent one TimingStateChange, two in all.
        assertEquals(2, served().stream().filter(m -> m.startsWith("cluster command TimingStateChange")).count());
    }

    @Test
    public void receivedCommandsChangeTheVolatileJobsOfTheirTiming() throws Exception {
        QName received = new QName("cluster", "received");
        SimpleTimerJob job = new SimpleTimerJob("received");
        inContext(() -> {
            volatileTimer().registerTimerJob(job, received, every(60), new TimingDesc(received, "o", "ot", "d", "dt"));
            return null;
        });
        // A received configuration change sets five minutes, i.e. 300 000 ms, on the local job of
        // that timing name.
        new TimingConfigurationChange("cluster", received, every(5)).serveMethod();
        assertEquals(300000L, interval(job));
        // A state change with true pauses the job and one with false resumes it.
        new TimingStateChange("cluster", received, true).serveMethod();
        assertEquals(0, volatileTimer().getJobState(job.getIdentifier()));
        new TimingStateChange("cluster", received, false).serveMethod();
        assertEquals(1, volatileTimer().getJobState(job.getIdentifier()));
    }

    private static Date christmas() {
        // Uses the zero-based month constant and midnight of that day.
        return new GregorianCalendar(2026, Calendar.DECEMBER, 25).getTime();
    }

    private static BusinessCalendar calendar() {
        BusinessCalendar calendar = new BusinessCalendar();
        calendar.setName("cluster calendar");
        FixedCalendarEntry entry = new FixedCalendarEntry();
        entry.setName("christmas");
        entry.setCalendarDay(new CalendarDay(25, Calendar.DECEMBER, 2026));
        calendar.getEntries().add(entry);
        return calendar;
    }

    @Test
    public void calendarChangesAreSavedAndSent() throws Exception {
        BusinessCalendar calendar = calendar();
        String id = administration().saveBusinessCalendar(calendar);
        // saveBusinessCalendar returns the generated id, under which the saved fixed day is set at
        // once.
        assertTrue(factory().isDaySet(id, christmas()));
        assertTrue(served().contains("cluster command BusinessCalendarChange served for the other nodes"));
        administration().deleteBusinessCalendar(administration().getBusinessCalendar(id));
        assertFalse(factory().isDaySet(id, christmas()));
        // Saving and deleting each sent one command, so exactly two were logged.
        assertEquals(2, served().size());

        BusinessCalendar received = calendar();
        received.setCalendarId("BCAL-received");
        // A received change with 1 sets the calendar's days on this node, and one with 0 removes
        // them again.
        new BusinessCalendarChange(received, 1).serveMethod();
        assertTrue(factory().isDaySet("BCAL-received", christmas()));
        new BusinessCalendarChange(received, 0).serveMethod();
        assertFalse(factory().isDaySet("BCAL-received", christmas()));
    }

    /** A job that belongs to another node, or to the master only. */
    static class RoutedJob extends SimpleTimerJob {
        private static final long serialVersionUID = 1L;
        private final String node;
        private final boolean unique;

        RoutedJob(String name, String node, boolean unique) {
            super(name);
            this.node = node;
            this.unique = unique;
        }

        @Override
        public String inferTargetNode() {
            return node;
        }

        @Override
        public boolean isGloballyUniqueTimer() {
            return unique;
        }
    }

    /**
     * Of the two jobs, only the one bound to node2 goes through executeNodeCommand; the unique job
     * runs here and logs no command, so the log holds just one message.
     */
    @Test
    public void jobsOfOtherNodesGoThroughTheClusterAndUniqueJobsRunOnTheMaster() throws Exception {
        inContext(() -> {
            volatileTimer().registerTimerJob(new RoutedJob("for-node2", "node2", false), new DelayedTimer(new Duration(0, TimeUnit.SECOND)));
            volatileTimer().registerTimerJob(new RoutedJob("unique", null, true), new DelayedTimer(new Duration(0, TimeUnit.SECOND)));
            return null;
        });
        assertEquals(1, ServerFixture.awaitErr("Execute: for-node2", 1, 5000));
        assertEquals(1, ServerFixture.awaitErr("Execute: unique", 1, 5000));
        assertEquals(java.util.Arrays.asList("cluster command ExecuteTimerCommand served for node node2"), served());
    }
}
