/*
 * Administers timers and business calendars on behalf of callers holding the right permission.
 * Each timing or calendar operation checks a user permission, looks up the "TimerService"
 * TimerFactory, and runs its service call inside a new persistent runtime context that is
 * committed on success, rolled back on EpiBaseException and closed in every case. Timing details
 * move between the timer objects and the flat TimingData form through the two convert methods,
 * which encode timer kind, constraint and time units as integer codes. The year, month and day
 * entry queries open no context: each plugs a CalendarEnrollment callback into
 * BusinessCalendarImpl, calls isDayAvailable once, and collects the entries the callback reports
 * for the requested period.
 */
package emds.epi.impl.timer;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.timer.AbsoluteTimer;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.MonthlyConstraint;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.decl.server.timer.monitor.TimerAdministration;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarEntry;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;
import emds.epi.decl.server.timer.monitor.data.TimingData;
import emds.epi.decl.server.timer.monitor.data.TimingInfo;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.timer.businesscalendar.BusinessCalendarImpl;
import emds.epi.impl.timer.businesscalendar.CalendarDayImpl;
import emds.epi.impl.timer.businesscalendar.CalendarEnrollment;
import emds.util.Duration;
import emds.util.Enums;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class TimerAdministrationImpl implements TimerAdministration {
    /**
     * Builds one TimingInfo per timing the service has registered for the scenario, so an empty
     * registry gives an empty list. Each info carries this node's id, a scenario identifier
     * rebuilt from the namespace URI of the timing's QName, and the QName's local part as the
     * timing identifier.
     */
    public List<TimingInfo> getTimings(ScenarioIdentifier scenarioId) throws EpiBaseException {
        SecurityContext.checkUserPermission("TimerView");
        TimerFactory timingService = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        List<TimingInfo> result = new ArrayList<TimingInfo>();
        RuntimeContextHandle contextHandler = null;
        try {
            contextHandler = RuntimeContext.createContext(true, QualityOfService.PERSISTENT);
            for (TimingDesc desc : timingService.getRegisteredTimings(scenarioId.getScenario())) {
                result.add(new TimingInfo(BaseNodeData.getNodeId(), BaseNodeData
                        .createScenarioIdentifier(desc.getIdentifier().getNamespaceURI()), desc.getIdentifier()
                        .getLocalPart(), desc.getOwnerName(), desc.getOwnerType(), desc.getDetailName(), desc
                        .getDetailType(), desc.getTimingText(), desc.isPaused()));
            }

            // Commit runs only after every TimingInfo has been built, so an EpiBaseException part
            // way through the loop rolls back the whole read instead.
            contextHandler.commit();
        } catch (EpiBaseException e) {
            // Rollback and rethrow keep the caller's exception; the finally block still closes the
            // context after a commit or a rollback. Exceptions other than EpiBaseException skip
            // the rollback but still reach the close.
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }

        return result;
    }

    /**
     * Flattens a timer into TimingData for display and editing. A null timing gives null, so
     * getDetailData returns null whenever the service hands back null.
     */
    private TimingData convert(Timing timing) {
        if (timing == null) {
            return null;
        }

        TimingData data = new TimingData();
        data.setDescription(timing.getDescription());
        // 0 = no constraint, 1 = monthly constraint
        data.setConstraint(0);
        // Only a MonthlyConstraint is carried over, as code 1 plus its day of month; any other
        // constraint type leaves code 0 and is dropped from the flat form.
        if (timing.getConstraint() instanceof MonthlyConstraint) {
            MonthlyConstraint constraint = (MonthlyConstraint) timing.getConstraint();
            data.setConstraint(1);
            data.setDayOfMonth(constraint.getDayOfMonth());
        }

        // type 0 = delayed, 1 = absolute, 2 = periodically
        if (timing instanceof DelayedTimer) {
            DelayedTimer delayedTimer = (DelayedTimer) timing;
            data.setType(0);
            // The delay is split into its numeric value and the ordinal of its TimeUnit, the pair
            // that createDuration turns back into a Duration.
            data.setDelayValue(delayedTimer.getDelay().getValue());
            data.setDelayUnit(delayedTimer.getDelay().getUnit().ordinal());
        }

        // This block is independent of the type codes: any timer extending PeriodicallyTimerBase
        // has its start date, end date and day mask copied. Each missing Calendar stays null
        // rather than becoming a Date.
        if (timing instanceof PeriodicallyTimerBase) {
            PeriodicallyTimerBase base = (PeriodicallyTimerBase) timing;
            data.setStartDate(base.getStartDate() != null ? base.getStartDate().getTime() : null);
            data.setEndDate(base.getEndDate() != null ? base.getEndDate().getTime() : null);
            data.setDayMask(base.getDayMask());
        }

        // The type checks are separate if statements, so a timer matching more than one of these
        // classes ends up with the type code of the last matching block.
        if (timing instanceof AbsoluteTimer) {
            AbsoluteTimer absolute = (AbsoluteTimer) timing;
            data.setType(1);
            data.setTime(absolute.getExecutionTime().getTime());
        }

        if (timing instanceof PeriodicallyTimer) {
            PeriodicallyTimer periodically = (PeriodicallyTimer) timing;
            data.setType(2);
            data.setTimeBegin(periodically.getTimeBegin() != null ? periodically.getTimeBegin().getTime() : null);
            data.setTimeEnd(periodically.getTimeEnd() != null ? periodically.getTimeEnd().getTime() : null);
            data.setRepeatCount(periodically.getRepeatCount());
            // The repeat interval is stored the same way as a delay, as a unit ordinal plus a
            // value; for example a Duration of value 15 becomes repeatIntervalValue 15 and the
            // ordinal of its unit.
            data.setRepeatIntervalUnit(periodically.getRepeatInterval().getUnit().ordinal());
            data.setRepeatIntervalValue(periodically.getRepeatInterval().getValue());
        }

        return data;
    }

    /**
     * Rebuilds a Duration from a stored unit ordinal and value. If the ordinal lookup yields null,
     * the unit falls back to TimeUnit.SECOND; for example value 30 with an unmatched ordinal
     * becomes 30 seconds.
     */
    private Duration createDuration(int unitOrdinal, int value) {
        TimeUnit unit = Enums.fromOrdinal(unitOrdinal, TimeUnit.class);
        return new Duration(value, unit != null ? unit : TimeUnit.SECOND);
    }

    /**
     * Wraps a Date in a Calendar that uses the default time zone and locale. A null date stays
     * null, so optional dates such as an end date remain unset on the rebuilt timer.
     */
    private Calendar createCalender(Date date) {
        if (date == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Rebuilds a timer from TimingData by type code: 2 builds a PeriodicallyTimer, 1 an
     * AbsoluteTimer and 0 a DelayedTimer. This mirrors the private convert above, so a timing
     * flattened and then rebuilt keeps its kind, dates, repeat settings and monthly constraint.
     */
    public Timing convert(TimingData timingData) {
        Timing result = null;
        if (timingData.getType() == 2) {
            result = new PeriodicallyTimer(timingData.getDescription(), createCalender(timingData.getStartDate()),
                    createCalender(timingData.getEndDate()), timingData.getRepeatCount(),
                    createDuration(timingData.getRepeatIntervalUnit(), timingData.getRepeatIntervalValue()),
                    timingData.getDayMask(), createCalender(timingData.getTimeBegin()),
                    createCalender(timingData.getTimeEnd()));
        }

        if (timingData.getType() == 1) {
            result = new AbsoluteTimer(createCalender(timingData.getTime()));
        }

        if (timingData.getType() == 0) {
            result = new DelayedTimer(createDuration(timingData.getDelayUnit(), timingData.getDelayValue()));
        }

        // Start date, end date and day mask are applied again through the setters to any
        // PeriodicallyTimerBase result, which also covers subclasses whose constructors do not
        // take them.
        if (result instanceof PeriodicallyTimerBase) {
            PeriodicallyTimerBase base = (PeriodicallyTimerBase) result;
            base.setStartDate(createCalender(timingData.getStartDate()));
            base.setEndDate(createCalender(timingData.getEndDate()));
            base.setDayMask(timingData.getDayMask());
        }

        // Code 1 attaches a new MonthlyConstraint holding the stored day of month; code 0 leaves
        // the timer without a constraint.
        if (timingData.getConstraint() == 1) {
            MonthlyConstraint mConstraint = new MonthlyConstraint();
            mConstraint.setDayOfMonth(timingData.getDayOfMonth());
            result.setConstraint(mConstraint);
        }

        // The description is set on every kind of timer here, including those whose constructor
        // takes none.
        result.setDescription(timingData.getDescription());
        return result;
    }

    /**
     * Fetches one timing by a QName whose namespace is the scenario and whose local part is the
     * identifier, the same shape getTimings unpacks. Conversion to TimingData happens after the
     * context is closed, so it needs no open transaction.
     */
    public TimingData getDetailData(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("TimerView");
        TimerFactory timingService = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        RuntimeContextHandle contextHandler = null;
        Timing timing = null;

        try {
            contextHandler = RuntimeContext.createContext(true, QualityOfService.PERSISTENT);
            timing = timingService.getTiming(new QName(scenarioId.getScenario(), identifier));
            contextHandler.commit();
        } catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }

        return convert(timing);
    }

    public void updateTimingData(ScenarioIdentifier scenarioId, String identifier, TimingData timingData)
            throws EpiBaseException {
        // Updates require "TimerUpdate", a separate permission from the "TimerView" used by the
        // read methods.
        SecurityContext.checkUserPermission("TimerUpdate");
        TimerFactory timingService = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        RuntimeContextHandle contextHandler = null;

        // These parameter checks run before any context is opened, so rejected input never starts
        // a transaction.
        if (scenarioId == null || scenarioId.getScenario() == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.Parameter_{0}_must_not_be_empty",
                    new Object[]{"scenarioId"}), false);
        }

        if (identifier == null || identifier.length() == 0) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.Parameter_{0}_must_not_be_empty",
                    new Object[]{"identifier"}), false);
        }

        if (timingData == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.Parameter_{0}_must_not_be_empty",
                    new Object[]{"timingData"}), false);
        }

        // Converting and validating before the context opens means an invalid timing is refused
        // without touching the service.
        Timing timing = convert(timingData);

        // validate returns null when the timing is acceptable and a message otherwise; that
        // message becomes the text of the TechnicalException.
        String validation = timing.validate();

        if (validation != null) {
            throw new TechnicalException(validation, false);
        }

        try {
            contextHandler = RuntimeContext.createContext(true, QualityOfService.PERSISTENT);
            // The service receives a second timer converted from the same TimingData, not the
            // instance validated above.
            timingService.updateTiming(new QName(scenarioId.getScenario(), identifier), convert(timingData), true);
            contextHandler.commit();
        } catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }

    }

    public void pauseTiming(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException {
        // Pausing and resuming share the "TimerPause" permission and differ only in the service
        // call made.
        SecurityContext.checkUserPermission("TimerPause");
        TimerFactory timingService = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        RuntimeContextHandle contextHandler = null;

        try {
            contextHandler = RuntimeContext.createContext(true, QualityOfService.PERSISTENT);
            timingService.pauseTiming(new QName(scenarioId.getScenario(), identifier));
            contextHandler.commit();
        } catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }
    }

    public void resumeTiming(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("TimerPause");
        TimerFactory timingService = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        RuntimeContextHandle contextHandler = null;

        try {
            contextHandler = RuntimeContext.createContext(true, QualityOfService.PERSISTENT);
            timingService.resumeTiming(new QName(scenarioId.getScenario(), identifier));
            contextHandler.commit();
        } catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }
    }

    /**
     * The class has no fields, so there is nothing to release here and nothing to read from
     * configuration in loadConfiguration.
     */
    public void releaseService() {

    }

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {

    }

    /**
     * @see emds.epi.decl.server.timer.monitor.TimerAdministration#getTiming(emds.epi.decl.basedata.ScenarioIdentifier,
     *      java.lang.String)
     */
    public TimingInfo getTiming(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException {
        // Unlike the other methods, the parameter checks here sit inside the try, so the catch and
        // finally must cope with a context that was never created.
        SecurityContext.checkUserPermission("TimerView");
        TimerFactory timingService = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        TimingInfo result = null;

        RuntimeContextHandle contextHandler = null;
        try {

            if (scenarioId == null || scenarioId.getScenario() == null) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.Parameter_{0}_must_not_be_empty",
                        new Object[]{"scenarioId"}), false);
            }
            if (identifier == null || identifier.length() == 0) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.Parameter_{0}_must_not_be_empty",
                        new Object[]{"identifier"}), false);
            }
            contextHandler = RuntimeContext.createContext(true, QualityOfService.PERSISTENT);
            TimingDesc desc = timingService.getRegisteredTiming(scenarioId.getScenario(), identifier);

            // A missing registration becomes a TechnicalException; since the context already
            // exists at this point, the catch rolls it back before rethrowing.
            if (desc == null) {
                throw new TechnicalException("The required timing is not available", false);
            }
            result = new TimingInfo(BaseNodeData.getNodeId(), BaseNodeData.createScenarioIdentifier(desc.getIdentifier()
                    .getNamespaceURI()), desc.getIdentifier().getLocalPart(), desc.getOwnerName(), desc.getOwnerType(), desc
                    .getDetailName(), desc.getDetailType(), desc.getTimingText(), desc.isPaused());

            contextHandler.commit();
        } catch (EpiBaseException e) {
            // the parameter checks may fail before a context exists
            if (contextHandler != null) {
                contextHandler.rollback();
            }
            throw e;
        } finally {
            if (contextHandler != null) {
                contextHandler.close();
            }
        }
        return result;
    }

    /**
     * @see emds.epi.decl.server.timer.monitor.TimerAdministration#getBusinessCalendars()
     */
    public List<CalendarInfo> getBusinessCalendars() throws EpiBaseException {
        // All four business calendar operations require the single "BusinessCalendar" permission,
        // whether they read, save or delete.
        SecurityContext.checkUserPermission("BusinessCalendar");
        TimerFactory timingService = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        RuntimeContextHandle contextHandler = null;
        List<CalendarInfo> result = null;

        try {
            contextHandler = RuntimeContext.createContext(true, QualityOfService.PERSISTENT);
            result = timingService.getBusinessCalendars();

            contextHandler.commit();
        } catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }

        return result;
    }

    public BusinessCalendar getBusinessCalendar(String calendarIdentifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("BusinessCalendar");
        TimerFactory timingService = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        RuntimeContextHandle contextHandler = null;
        BusinessCalendar result = null;

        try {
            contextHandler = RuntimeContext.createContext(true, QualityOfService.PERSISTENT);
            result = timingService.getBusinessCalendar(calendarIdentifier);

            contextHandler.commit();

            // Returning inside the try still runs the finally block, so the context is closed
            // after the commit.
            return result;
        } catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }
    }

    public String saveBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException {
        SecurityContext.checkUserPermission("BusinessCalendar");
        TimerFactory timingService = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        RuntimeContextHandle contextHandler = null;
        String id = null;

        try {
            contextHandler = RuntimeContext.createContext(true, QualityOfService.PERSISTENT);
            // The identifier returned to the caller comes from the service's save call.
            id = timingService.saveBusinessCalendar(calendar);

            contextHandler.commit();
        } catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }

        return id;
    }

    /**
     * Despite its name, the parameter carries the whole BusinessCalendar object, which is passed
     * unchanged to the service.
     */
    public void deleteBusinessCalendar(BusinessCalendar calendarIdentifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("BusinessCalendar");
        TimerFactory timingService = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);

        RuntimeContextHandle contextHandler = null;
        try {
            contextHandler = RuntimeContext.createContext(true, QualityOfService.PERSISTENT);
            timingService.deleteBusinessCalendar(calendarIdentifier);

            contextHandler.commit();
        } catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }
    }

    /**
     * Keeps the list free of duplicates by an equals-based contains check, preserving first-seen
     * order; each add scans the whole list.
     */
    private void addToListAsSet(List<CalendarEntry> list, CalendarEntry entry) {
        if (!list.contains(entry)) {
            list.add(entry);
        }
    }

    /**
     * @see emds.epi.decl.server.timer.monitor.TimerAdministration#getEntriesForYear(emds.epi.decl.server.timer.monitor.data.BusinessCalendar,
     *      java.util.Date)
     */
    public Map<Integer, List<CalendarEntry>> getEntriesForYear(BusinessCalendar calendar, final Date date) {
        // Maps each month value reported by CalendarDayImpl to the distinct entries that fall on
        // days of that month in the year of the given date.
        final Map<Integer, List<CalendarEntry>> result = new HashMap<Integer, List<CalendarEntry>>();
        final CalendarDayImpl calendarYear = new CalendarDayImpl(date);
        // BusinessCalendarImpl reports day and entry pairs through markDayAsUsed; days outside the
        // target year are ignored, and the first entry of a month creates that month's list.
        CalendarEnrollment helper = new CalendarEnrollment() {
            @Override
            public void markDayAsUsed(CalendarDayImpl calendarDay, CalendarEntry impl) {
                if (calendarYear.getYear() == calendarDay.getYear()) {
                    if (!result.containsKey(calendarDay.getMonth())) {
                        result.put(calendarDay.getMonth(), new ArrayList<CalendarEntry>());
                    }
                    addToListAsSet(result.get(calendarDay.getMonth()), impl);
                }
            }
        };

        BusinessCalendarImpl calendarImpl = new BusinessCalendarImpl(helper, calendar);
        // The boolean from isDayAvailable is discarded; the call is made to drive the
        // markDayAsUsed callbacks that fill the result.
        calendarImpl.isDayAvailable(date);

        return result;
    }

    /**
     * @see emds.epi.decl.server.timer.monitor.TimerAdministration#getEntriesForMonth(emds.epi.decl.server.timer.monitor.data.BusinessCalendar,
     *      java.util.Date)
     */
    public Map<Date, List<CalendarEntry>> getEntriesForMonth(BusinessCalendar calendar, final Date date) {
        // Maps each reported day within the month of the given date to its distinct entries.
        final Map<Date, List<CalendarEntry>> result = new HashMap<Date, List<CalendarEntry>>();
        final CalendarDayImpl calendarMonth = new CalendarDayImpl(date);
        CalendarEnrollment helper = new CalendarEnrollment() {
            @Override
            public void markDayAsUsed(CalendarDayImpl calendarDay, CalendarEntry impl) {
                // Both month and year must match, otherwise the same month of a neighbouring year
                // would be mixed into the result.
                if (calendarMonth.getMonth() == calendarDay.getMonth() && calendarMonth.getYear() == calendarDay.getYear()) {
                    // Keys are the Date values from calendarDay.getDate(), so lookups match by
                    // Date equality and two different instants on the same day would be separate
                    // keys.
                    Date day = calendarDay.getDate();
                    if (!result.containsKey(day)) {
                        result.put(day, new ArrayList<CalendarEntry>());
                    }
                    addToListAsSet(result.get(day), impl);
                }
            }
        };

        BusinessCalendarImpl calendarImpl = new BusinessCalendarImpl(helper, calendar);
        calendarImpl.isDayAvailable(date);

        return result;
    }

    /**
     * @see emds.epi.decl.server.timer.monitor.TimerAdministration#getEntriesForDay(emds.epi.decl.server.timer.monitor.data.BusinessCalendar,
     *      java.util.Date)
     */
    public List<CalendarEntry> getEntriesForDay(BusinessCalendar calendar, Date date) {
        // Collects the distinct entries reported for exactly the day of the given date.
        final List<CalendarEntry> result = new ArrayList<CalendarEntry>();
        final CalendarDayImpl targetDay = new CalendarDayImpl(date);

        CalendarEnrollment helper = new CalendarEnrollment() {
            @Override
            public void markDayAsUsed(CalendarDayImpl calendarDay, CalendarEntry impl) {
                // The match relies on CalendarDayImpl.equals to decide whether the reported day is
                // the target day.
                if (targetDay.equals(calendarDay)) {
                    addToListAsSet(result, impl);
                }
            }
        };

        BusinessCalendarImpl calendarImpl = new BusinessCalendarImpl(helper, calendar);
        calendarImpl.isDayAvailable(date);

        return result;
    }

}
