/*
 * Declares the administration operations over named timings and business calendars. Timings are
 * addressed by a ScenarioIdentifier plus an identifier inside that scenario rather than by the
 * QName that TimerFactory takes. Timing reads return TimingInfo summaries or TimingData details,
 * and updateTimingData writes details back under the same pair. The calendar operations have the
 * same shape as those of TimerFactory, and the three entry queries narrow one calendar to the
 * year, month or day that holds a given date.
 */
package emds.epi.decl.server.timer.monitor;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.BaseService;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarEntry;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;
import emds.epi.decl.server.timer.monitor.data.TimingData;
import emds.epi.decl.server.timer.monitor.data.TimingInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Administration of the named timings and business calendars.
 */
public interface TimerAdministration extends BaseService, ConfigurableObject {

    /**
     * Lists the timings that belong to the scenario named by the identifier.
     */
    List<TimingInfo> getTimings(ScenarioIdentifier scenarioId) throws EpiBaseException;

    TimingInfo getTiming(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException;

    TimingData getDetailData(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException;

    void updateTimingData(ScenarioIdentifier scenarioId, String identifier, TimingData timingData) throws EpiBaseException;

    void pauseTiming(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException;

    void resumeTiming(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException;

    List<CalendarInfo> getBusinessCalendars() throws EpiBaseException;

    BusinessCalendar getBusinessCalendar(String calendarIdentifier) throws EpiBaseException;

    String saveBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException;

    void deleteBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException;

    /**
     * @return the entries marking days of the date's year, by month counted from 0
     */
    Map<Integer, List<CalendarEntry>> getEntriesForYear(BusinessCalendar calendar, Date date);

    /**
     * @return the entries marking days of the date's month, by day
     */
    Map<Date, List<CalendarEntry>> getEntriesForMonth(BusinessCalendar calendar, Date date);

    /**
     * Returns the entries that mark the date's own day.
     */
    List<CalendarEntry> getEntriesForDay(BusinessCalendar calendar, Date date);
}
