package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * persistent support for timings and calendars
 */
public interface TimingPersistence
{

    /**
     * persists a new timing
     * 
     * @param identifier
     * @param timing
     * @param desc
     * @throws EpiBaseException
     */
    void saveTiming(QName identifier, Timing timing, TimingDesc desc) throws EpiBaseException;

    /**
     * updates the paused state of a timing
     * 
     * @param identifier
     * @param paused
     * @throws EpiBaseException
     */
    void updateTimingState(QName identifier, boolean paused) throws EpiBaseException;

    /**
     * deletes an existing timing from the persistence
     * 
     * @param identifier
     * @throws EpiBaseException
     */
    void deleteTiming(QName identifier) throws EpiBaseException;

    /**
     * loads a timing from the persistence
     * 
     * @param identifier
     * @return
     * @throws EpiBaseException
     */
    Timing loadTiming(QName identifier) throws EpiBaseException;

    /**
     * loads a timing description from the persistence
     * 
     * @param identifier
     * @return
     * @throws EpiBaseException
     */
    TimingDesc getTimingDescription(QName identifier) throws EpiBaseException;

    /**
     * lists all available timings from a specific scenario
     * 
     * @param scenario
     * @return
     * @throws EpiBaseException
     */
    List<TimingDesc> listTimings(String scenario) throws EpiBaseException;

    /**
     * Releases the restored timings on system shutdown
     */
    void shutdown();
    
    /**
     * saves a business calendar and returns the new id
     * @param calendar
     * @throws EpiBaseException
     */
    String saveCalendar(BusinessCalendar calendar) throws EpiBaseException;
    
    /**
     * deletes a business calendar from the persistence
     * @param toDelete
     * @throws EpiBaseException
     */
    void deleteCalendar(BusinessCalendar toDelete) throws EpiBaseException;
    
    /**
     * loads full implementation of a calendar
     * @param calendarID
     * @return
     * @throws EpiBaseException
     */
    BusinessCalendar loadCalendar(String calendarID) throws EpiBaseException;
    
    /**
     * lists simplified information of all calendars
     * @return
     * @throws EpiBaseException
     */
    List<CalendarInfo> loadCalendarInfo() throws EpiBaseException;

}
