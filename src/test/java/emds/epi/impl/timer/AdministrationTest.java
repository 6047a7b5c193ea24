/*
 * Starts one server for the whole class from config/server.xml, registers a single delayed timing
 * and drives the TimerAdministration service through its timing and business-calendar operations.
 * Each test runs under the server identity set in actAsServer and freed in dropIdentity. The
 * server and the timing are shared by all tests, so the pause test resumes the timing before it
 * ends. Refusals are checked by assertRefused, which expects a TechnicalException whose message
 * contains a given text.
 */
package emds.epi.impl.timer;

import static emds.epi.impl.timer.ServerFixture.factory;
import static emds.epi.impl.timer.ServerFixture.inContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.decl.server.timer.monitor.TimerAdministration;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarDay;
import emds.epi.decl.server.timer.monitor.data.CalendarEntry;
import emds.epi.decl.server.timer.monitor.data.FixedCalendarEntry;
import emds.epi.decl.server.timer.monitor.data.PeriodicalCalendarEntry;
import emds.epi.decl.server.timer.monitor.data.TimingData;
import emds.epi.decl.server.timer.monitor.data.TimingInfo;
import emds.epi.decl.server.timer.monitor.data.Timespan;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The "TimerAdministration" service of a server started with the shipped configuration.
 */
public class AdministrationTest {

    private static final ScenarioIdentifier SCENARIO = new ScenarioIdentifier("admin");

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start("config/server.xml", "admin");
        inContext(() -> {
            // The timing is registered once for the class as nightly with a two-hour delay; the
            // lambda returns null only because inContext takes one that yields a value.
            factory().registerTiming(new TimingDesc(new QName("admin", "nightly"), "owner", "process", "detail", "task"),
                    new DelayedTimer(new Duration(2, TimeUnit.HOUR)));
            return null;
        });
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    @Before
    public void actAsServer() {
        SecurityContext.assignAndImpersonateServer();
    }

    @After
    public void dropIdentity() {
        SecurityContext.freeSecurityContext();
    }

    /**
     * Looked up anew on each call, so every assertion reaches the service registered under the
     * name TimerAdministration.
     */
    static TimerAdministration administration() {
        return ServiceRegistry.getServiceInstance("TimerAdministration", TimerAdministration.class);
    }

    private static void assertRefused(String text, Action action) throws Exception {
        // fail throws an AssertionError, which the catch does not take, so an action that succeeds
        // fails the test; exceptions other than TechnicalException propagate and fail it as well.
        try {
            action.run();
            fail("refused: " + text);
        } catch (TechnicalException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(text));
        }
    }

    /**
     * Lets the lambdas throw the checked EpiBaseException, which Runnable would not allow.
     */
    private interface Action {
        void run() throws EpiBaseException;
    }

    @Test
    public void timingsAreListedReadUpdatedPausedAndResumed() throws Exception {
        List<TimingInfo> timings = administration().getTimings(SCENARIO);
        assertEquals(1, timings.size());
        assertEquals("nightly", timings.get(0).getIdentifier());
        TimingInfo info = administration().getTiming(SCENARIO, "nightly");
        assertEquals("owner", info.getOwnerName());
        assertFalse(info.isPaused());

        TimingData data = administration().getDetailData(SCENARIO, "nightly");
        // The test expects type 0 for a delayed timer, and the unit is compared by ordinal, so
        // HOUR is 3.
        assertEquals(0, data.getType());
        assertEquals(2, data.getDelayValue());
        assertEquals(TimeUnit.HOUR.ordinal(), data.getDelayUnit());
        // Changing the delay from 2 to 3 and reading it back shows the update is stored; the
        // shared timing keeps delay 3 afterwards.
        data.setDelayValue(3);
        administration().updateTimingData(SCENARIO, "nightly", data);
        assertEquals(3, administration().getDetailData(SCENARIO, "nightly").getDelayValue());

        // Resume comes last so that the shared timing is left unpaused.
        administration().pauseTiming(SCENARIO, "nightly");
        assertTrue(administration().getTiming(SCENARIO, "nightly").isPaused());
        administration().resumeTiming(SCENARIO, "nightly");
        assertFalse(administration().getTiming(SCENARIO, "nightly").isPaused());
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        // Fetched from the stored timing so that only the delay is wrong.
        TimingData invalid = administration().getDetailData(SCENARIO, "nightly");
        invalid.setDelayValue(-1);
        assertRefused("the delay is missing or negative", () -> administration().updateTimingData(SCENARIO, "nightly", invalid));
        assertRefused("scenarioId", () -> administration().getTiming(new ScenarioIdentifier(null), "nightly"));
        // The message must name the identifier even though the delay is invalid too.
        assertRefused("identifier", () -> administration().updateTimingData(SCENARIO, "", invalid));
        assertRefused("not available", () -> administration().getTiming(SCENARIO, "unknown"));
        // Valid data is passed here, so the refusal can only come from the unknown identifier.
        assertRefused("not available", () -> administration().updateTimingData(SCENARIO, "unknown",
                administration().getDetailData(SCENARIO, "nightly")));

        // Dropping the identity makes the next call run without one; it is expected to be refused
        // with a message naming TimerView.
        SecurityContext.freeSecurityContext();
        assertRefused("TimerView", () -> administration().getTimings(SCENARIO));
    }

    /**
     * Months are zero-based Calendar constants, and every day falls in 2026, as in date below.
     */
    private static CalendarDay day(int day, int month) {
        return new CalendarDay(day, month, 2026);
    }

    private static FixedCalendarEntry fixed(String name, CalendarDay day) {
        FixedCalendarEntry entry = new FixedCalendarEntry();
        entry.setName(name);
        entry.setCalendarDay(day);
        return entry;
    }

    /**
     * Covers the 5th of each month from January to March with offset 2; the tests expect its days
     * on the 7th, e.g. 5 March + 2 = 7 March, and none on the 5th.
     */
    private static PeriodicalCalendarEntry monthly() {
        PeriodicalCalendarEntry entry = new PeriodicalCalendarEntry();
        entry.setName("month start");
        entry.setStartDay(day(5, Calendar.JANUARY));
        entry.setEndDay(day(31, Calendar.MARCH));
        entry.setPeriod(new Timespan(Timespan.Type.MONTH, 1));
        entry.setOffset(2);
        return entry;
    }

    private static BusinessCalendar calendar(String name, CalendarEntry... entries) {
        BusinessCalendar calendar = new BusinessCalendar();
        calendar.setName(name);
        calendar.getEntries().addAll(Arrays.asList(entries));
        return calendar;
    }

    private static Date date(int day, int month) {
        return new GregorianCalendar(2026, month, day).getTime();
    }

    @Test
    public void invalidCalendarsAreRefused() throws Exception {
        // The same text is expected for a calendar without a name and for an entry whose name is
        // empty.
        assertRefused("name.required", () -> administration().saveBusinessCalendar(calendar(null)));
        assertRefused("name.required", () -> administration().saveBusinessCalendar(calendar("c", fixed("", day(1, 0)))));
        PeriodicalCalendarEntry noPeriod = monthly();
        noPeriod.setPeriod(null);
        assertRefused("period.required", () -> administration().saveBusinessCalendar(calendar("c", noPeriod)));
        CalendarEntry other = new CalendarEntry();
        other.setName("other");
        // A bare CalendarEntry is neither fixed nor periodical and is expected to be refused for
        // its type.
        assertRefused("unknown.type", () -> administration().saveBusinessCalendar(calendar("c", other)));
        // 30 February does not exist in 2026, so the date check has to refuse it.
        assertRefused("invalid.date", () -> administration().saveBusinessCalendar(
                calendar("c", fixed("no such day", day(30, Calendar.FEBRUARY)))));
    }

    @Test
    public void calendarsAreSavedReadListedAndDeleted() throws Exception {
        FixedCalendarEntry valentine = fixed("valentine", day(14, Calendar.FEBRUARY));
        BusinessCalendar saved = calendar("shop", valentine, monthly());
        // Saving writes the new IDs into the given calendar and its entries, as the next two
        // asserts show.
        String id = administration().saveBusinessCalendar(saved);
        assertEquals(id, saved.getCalendarId());
        assertNotNull(valentine.getCalendarEntryId());
        // The factory's day lookup sees the saved days at once: 14 February from the fixed entry
        // and 7 March from the periodical one, but not 5 March.
        assertTrue(factory().isDaySet(id, date(14, Calendar.FEBRUARY)));
        assertTrue(factory().isDaySet(id, date(7, Calendar.MARCH)));
        assertFalse(factory().isDaySet(id, date(5, Calendar.MARCH)));

        BusinessCalendar loaded = administration().getBusinessCalendar(id);
        assertEquals(2, loaded.getEntries().size());
        assertTrue(administration().getBusinessCalendars().stream().anyMatch(info -> info.getCalendarId().equals(id)));
        // Deleting removes the calendar from the listing and its days from the lookup.
        administration().deleteBusinessCalendar(loaded);
        assertFalse(administration().getBusinessCalendars().stream().anyMatch(info -> info.getCalendarId().equals(id)));
        assertFalse(factory().isDaySet(id, date(14, Calendar.FEBRUARY)));

        BusinessCalendar rolledBack = calendar("rolled back", fixed("day", day(1, Calendar.JUNE)));
        // A save whose transaction is rolled back must leave no day set under the ID the object
        // holds afterwards.
        ServerFixture.rolledBack(() -> factory().saveBusinessCalendar(rolledBack));
        assertFalse(factory().isDaySet(rolledBack.getCalendarId(), date(1, Calendar.JUNE)));
    }

    @Test
    public void entriesAreListedByYearMonthAndDay() {
        FixedCalendarEntry valentine = fixed("valentine", day(14, Calendar.FEBRUARY));
        PeriodicalCalendarEntry monthly = monthly();
        // The calendar is never saved; the three queries work on the object passed in.
        BusinessCalendar calendar = calendar("shop", valentine, monthly);

        // Only the year of the given date counts: July 2026 gives one key per month that has
        // entries, January to March, each a Calendar month constant.
        Map<Integer, List<CalendarEntry>> year = administration().getEntriesForYear(calendar, date(1, Calendar.JULY));
        assertEquals(Arrays.asList(monthly), year.get(Calendar.JANUARY));
        // The test expects a month's entries in the calendar's own order, with the fixed valentine
        // first.
        assertEquals(Arrays.asList(valentine, monthly), year.get(Calendar.FEBRUARY));
        assertEquals(3, year.size());

        // Keyed by day within February: 7 February from the periodical entry and 14 February from
        // the fixed one.
        Map<Date, List<CalendarEntry>> month = administration().getEntriesForMonth(calendar, date(20, Calendar.FEBRUARY));
        assertEquals(Arrays.asList(monthly), month.get(date(7, Calendar.FEBRUARY)));
        assertEquals(Arrays.asList(valentine), month.get(date(14, Calendar.FEBRUARY)));
        assertEquals(2, month.size());

        assertEquals(Arrays.asList(monthly), administration().getEntriesForDay(calendar, date(7, Calendar.MARCH)));
        // 5 March is the periodical entry's start day before the offset, so no entry falls on it.
        assertTrue(administration().getEntriesForDay(calendar, date(5, Calendar.MARCH)).isEmpty());
    }
}
