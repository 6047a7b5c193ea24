/*
 * Routes timer work to two configured timer services, a volatile one and a persistent one, and
 * keeps timings and business calendars in a configured TimingPersistence. loadConfiguration must
 * run before startup or any timing call, because the persistence and both timers stay null until
 * then. Timing changes are stored first and then passed to every configured timer service through
 * signalTimingChange as a numeric mode. Except getTiming and isPaused, the timing methods take the
 * global timer lock first. A map of BusinessCalendarImpl instances keyed by calendar id is filled
 * at startup and, after saves, deletes and state changes, updated only when the surrounding
 * transaction commits; isDaySet reads it.
 */
package emds.epi.impl.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarDay;
import emds.epi.decl.server.timer.monitor.data.CalendarEntry;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;
import emds.epi.decl.server.timer.monitor.data.FixedCalendarEntry;
import emds.epi.decl.server.timer.monitor.data.PeriodicalCalendarEntry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.timer.businesscalendar.BusinessCalendarImpl;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * implementation for the TimerFactory Interface which provides functions to
 * register/update/delete timers and schedules. this class also decides
 * which timer should be used
 */
public class TimerFactoryImpl implements TimerFactory
{
    /**
     * Shared runtime logger; here only isDaySet writes to it, for unknown calendars.
     */
    protected static Logger logger = Logger.getLogger("emds.runtime");
    
    /**
     * Child element and attribute names that loadConfiguration reads to find the timer service
     * classes.
     */
    private static final String ELEMENT_TIMER = "timer";
    private static final String ATTRIB_TYPE = "type";

    /**
     * timer responsible for the volatile timings
     */
    private TimerService volatileTimer;

    /**
     * timer responsible for the persistent timings
     */
    private TimerService persistentTimer;

    /**
     * error retry count
     */
    protected int errorRetries;

    /**
     * error sleep time
     */
    protected int errorSleepTime;

    /**
     * store calendar/timings
     */
    private TimingPersistence timingPersistence;

    /**
     * list of businesscalendar impl instances. synchronize this object!
     */
    private Map<String, BusinessCalendarImpl> activeCalendars;

    /**
     *{@inheritDoc}
     */
    public TimerService lookupService(QualityOfService QOS)
    {
        // Compared by identity, so any other quality of service, null included, gets the volatile
        // timer, which may itself be null if none was configured.
        if (QOS == QualityOfService.PERSISTENT)
        {
            return persistentTimer;
        }

        return volatileTimer;
    }

    /**
     *{@inheritDoc}
     */
    public int getErrorSleepTime() {
        return errorSleepTime;
    }

    /**
     *{@inheritDoc}
     */
    public int getErrorRetryCount() {
        return errorRetries;
    }    
        
    /**
     * Defaults of 10 retries and a sleep time of 10000 stay in force when the configuration has no
     * error_behaviour element.
     */
    public TimerFactoryImpl() {
        super();
        volatileTimer = null;
        persistentTimer = null;
        errorRetries = 10;
        errorSleepTime = 10000;

        timingPersistence = null;
        activeCalendars = new HashMap<>();
    }    
    
    /**
     * reads the timer services, the error behaviour and the persistence from the configuration
     */
    public void loadConfiguration(ConfigurationElement element) throws Exception
    {
        // Each timer element is matched on its type ignoring case; a later element of the same
        // type replaces an earlier one.
        for (ConfigurationElement elementTimer : element.getChildElements(ELEMENT_TIMER))
        {
            String type = elementTimer.getAttribute(ATTRIB_TYPE);

            // The class is loaded before the type is checked, so an element whose type is neither
            // volatile nor persistent is still instantiated and then dropped.
            TimerService timerService = ClassLoaderHelper.loadTypedClassFromConfiguration(elementTimer, TimerService.class);

            if (type.equalsIgnoreCase("volatile"))
            {
                volatileTimer = timerService;
            }

            if (type.equalsIgnoreCase("persistent"))
            {
                persistentTimer = timerService;
            }
        }

        // reads error_behavior from configuration
        ConfigurationElement error = element.getChild("error_behaviour");

        // Both attributes are required once the element exists: Integer.parseInt throws
        // NumberFormatException on a missing or non-numeric value.
        if (error != null)
        {
            errorRetries = Integer.parseInt(error.getAttribute("retries"));
            errorSleepTime = Integer.parseInt(error.getAttribute("sleeptime"));
        }

        //reads persistence elements from the configuration
        ConfigurationElement persistence = element.getChild("persistence");

        // Persistence is mandatory; when it is missing, loading fails even though timers and error
        // settings have already been assigned.
        if (persistence == null)
            throw new ConfigurationException(LocalizedStringRepository.get("exception.element_persistence_not_configured"));

        timingPersistence =ClassLoaderHelper.loadTypedClassFromConfiguration(persistence, TimingPersistence.class);
    }

    /**
     * shuts down the timer services and the persistence
     */
    public void shutdown() throws EpiBaseException
    {
        // Either timer may be absent, but timingPersistence is used unconditionally, so this needs
        // a completed loadConfiguration.
        if (volatileTimer != null)
            volatileTimer.shutdownService();

        if (persistentTimer != null)
            persistentTimer.shutdownService();

        timingPersistence.shutdown();
    }

    /**
     * starts the timer services and activates the stored business calendars
     */
    public void startup() throws EpiBaseException
    {   
        // Timers start before the calendars are read, so a calendar check made during this window
        // finds no calendar and isDaySet returns false.
        if (volatileTimer != null)
            volatileTimer.startupService();

        if (persistentTimer != null)
            persistentTimer.startupService();

        // The info list only gives ids; each calendar is then loaded in full and wrapped. A null
        // list is tolerated and leaves the map empty.
        List<CalendarInfo> cals = getBusinessCalendars();
        if(cals!=null)
        {
            for(CalendarInfo info : cals)
            {
                BusinessCalendar cal = getBusinessCalendar(info.getCalendarId());
                BusinessCalendarImpl impl = new BusinessCalendarImpl(cal);
                // The map is locked per put because isDaySet can read it from other threads at the
                // same time.
                synchronized (activeCalendars)
                {
                    activeCalendars.put(cal.getCalendarId(), impl);
                }
            }
        }
    }    
    
    /**
     * global timer locking
     * @throws EpiBaseException
     */
    private void ensureAccessPolicy() throws EpiBaseException{
     
        // Needs an active runtime context holding a LockingRequisition; the lock is named
        // GLOBAL/TIMER with a duration of 10 seconds, so every caller of this method is serialised
        // on the same lock.
        LockingRequisition lockRequisition = RuntimeContext.obtainContext().getContextObject(LockingRequisition.class);
        lockRequisition.aquireLock("GLOBAL","TIMER",new Duration(10,TimeUnit.SECOND),
                true,
                true
                );        
    }
    /**
     * releases the timer services
     */
    public void releaseService() 
    {
        // Only configured timers are released; the persistence is left as it is.
        if (volatileTimer != null)
            volatileTimer.releaseService();

        if (persistentTimer != null)
            persistentTimer.releaseService();
    }   


    /**
     * {@inheritDoc}    
     */
    @Override
    public void registerTiming(TimingDesc desc, Timing timing) throws EpiBaseException
    {
    	// The timer text is copied into the description before saving so the stored description
    	// matches the timing; unlike update, remove, pause and resume, no timer service is
    	// notified here.
    	ensureAccessPolicy();
        desc.setTimingText(timing.getTimerText());
        timingPersistence.saveTiming(desc.getIdentifier(), timing, desc);
    }

    /**
     * removes a timing and informs the timer services
     */
    public void removeTiming(QName identifier) throws EpiBaseException
    {
        ensureAccessPolicy();
        // Deleted from the store first, then the timers get mode 1 with a null timing.
        timingPersistence.deleteTiming(identifier);
        signalTimingChange(identifier,null,1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTiming(QName identifier, Timing timing,boolean updateJobs) throws EpiBaseException
    {
        ensureAccessPolicy();
        TimingDesc desc = timingPersistence.getTimingDescription(identifier);
        // An unknown identifier fails before anything is saved or signalled.
        if(desc == null)
            throw new TechnicalException("The required timing is not available", false);

        desc.setTimingText(timing.getTimerText());
        timingPersistence.saveTiming(identifier, timing, desc);
        // With updateJobs false only the stored timing changes; running timers keep their current
        // schedule.
        if(updateJobs)
            signalTimingChange(identifier, timing, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TimingDesc> getRegisteredTimings(String scenario) throws EpiBaseException
    {
        // Scenario filtering is left to the persistence; the volatile store matches it against the
        // QName namespace URI.
        ensureAccessPolicy();
        return timingPersistence.listTimings(scenario);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Timing getTiming(QName identifier) throws EpiBaseException
    {
        return timingPersistence.loadTiming(identifier);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPaused(QName identifier) throws EpiBaseException
    {
        // An unknown identifier counts as not paused; no lock is taken for this read.
        TimingDesc desc = timingPersistence.getTimingDescription(identifier);
        if(desc!=null)
            return desc.isPaused();
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resumeTiming(QName identifier) throws EpiBaseException
    {
        ensureAccessPolicy();
        // The paused flag is cleared in the store, then the timers get mode 5; pauseTiming sets it
        // and sends mode 4.
        timingPersistence.updateTimingState(identifier,false);
        signalTimingChange(identifier, null, 5);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pauseTiming(QName identifier) throws EpiBaseException
    {
        ensureAccessPolicy();
        timingPersistence.updateTimingState(identifier, true);
        signalTimingChange(identifier, null, 4);
    }
    
    /**
     * inform all active timer services about a modification to a timing
     * @param identifier
     * @param timing
     * @param mode
     * @throws EpiBaseException
     */
    private void signalTimingChange(QName identifier,Timing timing,int mode) throws EpiBaseException{
        
        // Callers pass mode 0 for update, 1 for remove, 4 for pause and 5 for resume; both
        // configured services receive the same mode, identifier and timing unchanged.
        if (volatileTimer != null)
            volatileTimer.updateTiming(identifier, timing, mode);

        if (persistentTimer != null)
            persistentTimer.updateTiming(identifier, timing, mode);        
    }    
    
    
    @Override
    public TimingDesc getRegisteredTiming(String scenario, String identifier) throws EpiBaseException{
        ensureAccessPolicy();
        // The scenario becomes the QName namespace URI and the identifier its local part, the same
        // split the stored identifiers use.
        return timingPersistence.getTimingDescription(new QName(scenario,identifier));

    }

    /**
     * Does nothing outside an active context. Otherwise the context's TimerTransactionMember is
     * told to ignore the transaction, so each later addJobData commits its job at once and commit
     * and rollback become no-ops.
     */
    public void executeVolatileLocal() throws EpiBaseException {
        if(!RuntimeContext.isActive())
            return;

        RuntimeContext context = RuntimeContext.obtainContext();
        TimerTransactionMember timerTransaction = context.getContextObject(TimerTransactionMember.class);
        timerTransaction.setIgnoreTransaction(true);
    }

    @Override
    public List<CalendarInfo> getBusinessCalendars() throws EpiBaseException {
        // With VolatileTimerPersistence this is always an empty list, so startup activates no
        // calendars.
        return timingPersistence.loadCalendarInfo();
    }

    @Override
    public BusinessCalendar getBusinessCalendar(String calendarIdentifier) throws EpiBaseException {
        return timingPersistence.loadCalendar(calendarIdentifier);
    }

    /**
     * Validation runs first, so an invalid calendar gets no identifiers and nothing is stored.
     */
    @Override
    public String saveBusinessCalendar(final BusinessCalendar calendar) throws EpiBaseException
    {
        //do validation of given calendar
        validateCalendar(calendar);

        //check if the given calendar is a new one, so the identifier isn't present
        if(calendar.getCalendarId()==null)
        {
            // Only a calendar without an id gets a new one, drawn from the SEQUENCE strategy with
            // the BCAL prefix; an existing id is kept, so saving again overwrites.
            IdentityService identityService = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
            IdentifierStrategy identityStrategy = identityService.getStrategy("SEQUENCE");
            calendar.setCalendarId(identityStrategy.getStringIdentifier("BCAL", "BCAL"));
        }

        // Entries are numbered the same way with the CAL_E prefix, looking the identity service up
        // again for each new entry.
        for(final CalendarEntry current : calendar.getEntries())
        {
            //check if the given calendar entries are new ones, so the identifier isn't present
            if(current.getCalendarEntryId()==null)
            {
                IdentityService identityService = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
                IdentifierStrategy identityStrategy = identityService.getStrategy("SEQUENCE");
                current.setCalendarEntryId(identityStrategy.getStringIdentifier("CAL_E", "CAL_E"));
            }
        }

        // The returned id comes from the persistence, while the map key below is the id on the
        // calendar object; with the volatile store the returned id is null.
        final String id = timingPersistence.saveCalendar(calendar);


        //create a business cal impl instance
        final BusinessCalendarImpl cal = new BusinessCalendarImpl(calendar);

        //refresh the impl instance using transaction context
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
        {
            // The map is only changed on commit, so a rolled-back save leaves the active calendar
            // as it was.
            @Override
            public void commit() throws EpiBaseException
            {
                synchronized (activeCalendars)
                {
                    activeCalendars.put(calendar.getCalendarId(), cal);
                }
            }
        });
        return id;
    }

    /**
     * validates a calendar
     * @param calendar
     * @throws EpiBaseException
     */
    private void validateCalendar(BusinessCalendar calendar) throws EpiBaseException
    {
        // A calendar is rejected when its name is null or empty, or when any entry is invalid; the
        // first failure stops the check.
        String name = calendar.getName();
        if(name==null || name.isEmpty())
            throw new TechnicalException("name.required",false);

        for(CalendarEntry current : calendar.getEntries())
            validateCalendarEntry(current);

    }

    /**
     * validates a calendar entry.
     * @param entry
     * @throws EpiBaseException
     */
    private void validateCalendarEntry(CalendarEntry entry) throws EpiBaseException
    {
        String entryName = entry.getName();
        if(entryName==null || entryName.isEmpty())
            throw new TechnicalException("name.required",false);

        // Only fixed and periodical entries are accepted; fixed needs one valid day, periodical
        // needs valid start and end days and a period with a type.
        if(entry instanceof FixedCalendarEntry)
        {
            FixedCalendarEntry fixed = (FixedCalendarEntry) entry;
            CalendarDay day = fixed.getCalendarDay();
            validateCalendarDay(day);
        }
        else if(entry instanceof PeriodicalCalendarEntry)
        {
            PeriodicalCalendarEntry periodical = (PeriodicalCalendarEntry) entry;
            CalendarDay startDay = periodical.getStartDay();
            CalendarDay endDay = periodical.getEndDay();
            validateCalendarDay(startDay);
            validateCalendarDay(endDay);
            if(periodical.getPeriod()==null || periodical.getPeriod().getType()==null)
                throw new TechnicalException("period.required",false);
        }
        else
        {
            throw new TechnicalException("unknown.type",false);
        }
    }

    /**
     * checks if a calendarday is valid
     * @param day
     * @throws EpiBaseException
     */
    private void validateCalendarDay(CalendarDay day) throws EpiBaseException
    {
        // The month goes straight to GregorianCalendar, which counts months from zero. The lenient
        // calendar normalises out-of-range values, moving the month or year along with the day
        // (30 February becomes 2 March). An error is raised when day, month or year changed.
        GregorianCalendar cal = new GregorianCalendar(day.getYear(),day.getMonth(), day.getDay());
        // Example: day 0 of month 5 normalises to the last day of month 4, so the month no longer
        // matches and the date is rejected.
        if(day.getDay()!=cal.get(Calendar.DAY_OF_MONTH) || day.getMonth()!=cal.get(Calendar.MONTH)
                || day.getYear() != cal.get(Calendar.YEAR))
        {
            throw new TechnicalException("invalid.date", false);
        }
    }

    @Override
    public void deleteBusinessCalendar(final BusinessCalendar toDelete) throws EpiBaseException
    {
        // The delete happens at once in the store, but the calendar stays active for isDaySet
        // until the transaction commits.
        timingPersistence.deleteCalendar(toDelete);

        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
        {
            @Override
            public void commit() throws EpiBaseException
            {
                synchronized (activeCalendars)
                {
                    activeCalendars.remove(toDelete.getCalendarId());
                }
            }
        });
    }

    /**
     * The asserts only run with assertions enabled; otherwise null arguments reach the map lookup
     * and isDayAvailable.
     */
    public boolean isDaySet(String businessCalendar,Date day)
    {
        assert businessCalendar!=null;
        assert day!=null;

        BusinessCalendarImpl businessCalendarImpl = null;

        synchronized (activeCalendars)
        {
            // Only the lookup is locked; isDayAvailable runs outside the lock on the instance
            // taken from the map.
            businessCalendarImpl = activeCalendars.get(businessCalendar);
        }

        if(businessCalendarImpl==null)
        {
            // An unknown or not yet committed calendar is logged and treated as a day that is not
            // set.
            logger.warning("calendar not found: "+businessCalendar);
            return false;
        }


        return businessCalendarImpl.isDayAvailable(day);
    }

    @Override
    public void onCalendarStateChanged(final BusinessCalendar calendar,
                                       int changed) throws EpiBaseException
    {
       // Mode 1 activates a fresh wrapper of the given calendar on commit, mode 0 removes it on
       // commit, and any other value changes nothing.
       if(changed == 1)
       {
           final BusinessCalendarImpl cal = new BusinessCalendarImpl(calendar);
           RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
           {
               @Override
               public void commit() throws EpiBaseException
               {
                   synchronized (activeCalendars)
                   {
                       activeCalendars.put(calendar.getCalendarId(), cal);
                   }
               }
           });
       }
       else if(changed == 0)
       {
           RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
           {
               @Override
               public void commit() throws EpiBaseException
               {
                   synchronized (activeCalendars)
                   {
                       activeCalendars.remove(calendar.getCalendarId());
                   }
               }
           });
       }
    }
}
