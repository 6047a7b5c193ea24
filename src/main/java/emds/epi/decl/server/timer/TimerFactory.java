package emds.epi.decl.server.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.BaseService;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;

import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The timer service: its timer containers, named timings and business calendars.
 */
public interface TimerFactory extends BaseService, ConfigurableObject {

    /**
     * @return the timer container of that quality of service, null when none is configured
     */
    TimerService lookupService(QualityOfService qos);

    /**
     * @return the milliseconds to wait before the first retry of a failed job
     */
    int getErrorSleepTime();

    /**
     * @return how often a failed job is run again
     */
    int getErrorRetryCount();

    void registerTiming(TimingDesc desc, Timing timing) throws EpiBaseException;

    /**
     * Removes the named timing and unregisters its jobs.
     */
    void removeTiming(QName identifier) throws EpiBaseException;

    /**
     * Stores the new timing of a known name; with updateJobs its jobs are registered again with it.
     */
    void updateTiming(QName identifier, Timing timing, boolean updateJobs) throws EpiBaseException;

    /**
     * @return the descriptions of the timings whose scenario starts with the given one
     */
    List<TimingDesc> getRegisteredTimings(String scenario) throws EpiBaseException;

    TimingDesc getRegisteredTiming(String scenario, String identifier) throws EpiBaseException;

    /**
     * @return the named timing, or null when the name is unknown
     */
    Timing getTiming(QName identifier) throws EpiBaseException;

    boolean isPaused(QName identifier) throws EpiBaseException;

    void pauseTiming(QName identifier) throws EpiBaseException;

    void resumeTiming(QName identifier) throws EpiBaseException;

    /**
     * Lets the volatile jobs of the current context take effect at once instead of at its commit.
     */
    void executeVolatileLocal() throws EpiBaseException;

    List<CalendarInfo> getBusinessCalendars() throws EpiBaseException;

    BusinessCalendar getBusinessCalendar(String calendarIdentifier) throws EpiBaseException;

    /**
     * Validates and saves the calendar, giving ids to it and its new entries.
     *
     * @return the calendar's id
     */
    String saveBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException;

    void deleteBusinessCalendar(BusinessCalendar toDelete) throws EpiBaseException;

    /**
     * @return true when the active business calendar of that id marks the day
     */
    boolean isDaySet(String businessCalendar, Date day);

    /**
     * Caches (1) or drops (0) the calendar when the current context commits, as another node
     * changed it.
     */
    void onCalendarStateChanged(BusinessCalendar calendar, int changed) throws EpiBaseException;
}
