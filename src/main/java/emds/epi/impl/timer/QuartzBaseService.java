/*
 * Builds Quartz triggers and calendars from timing descriptions and registers, pauses, resumes and
 * removes the jobs tied to a named timing. Subclasses create the shared scheduler in
 * ensureQuartCreated, which loadConfiguration calls after reading the properties, so
 * loadConfiguration must run before any other method. createTriggerFromTimingInfo asks the
 * injectable factory hook for a trigger, then fills it per timing kind: delayed, periodic,
 * absolute, with weekly or monthly day calendars stored under the trigger's name. Jobs and
 * triggers use one string as both name and group; the lookups, deletes and queries below rely on
 * that. updateTiming dispatches on a numeric mode to re-register, remove, pause or resume every
 * job carrying a given timing reference.
 */
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.timer.AbsoluteTimer;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.MonthlyConstraint;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.util.LocalizedStringRepository;
import emds.util.PropertyReader;
import emds.util.TimeUnit;
import emds.util.TimeUtility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.calendar.MonthlyCalendar;
import org.quartz.impl.calendar.WeeklyCalendar;

/**
 * Abstract base class for the management of Quartz base timers.
 */
public abstract class QuartzBaseService implements TimerService, OrcQuartTimerFactory, ConfigurableObject {

    /**
     * Filled from the configuration element in loadConfiguration before ensureQuartCreated runs.
     */
    protected Properties quartzProperties = new Properties();

    protected static Logger logger = Logger.getLogger("emds.runtime.timer");

    /**
     * Static id for the owner node, used as job property.
     */
    public final static String JOB_PROPERTY_OWNER = "OWNERNODE";

    /**
     * Static id for the encapsulated timer object. It is used as job property
     * and holds the EPI timer object
     */
    public final static String JOB_PROPERTY_EPI = "EPITIMEROBJECT";

    /**
     * Job data map key for the timing QName; both find methods cast the stored value to QName, so
     * any other type there fails with a ClassCastException.
     */
    public final static String JOB_PROPERTY_TIMING = "TIMING";

    /**
     * Static id for the quartz configuration context
     */
    public final static String CONTEXT_QUARTZ = "CONTEXT.QUARTZ";

    /**
     * Delay of 1 hour in milliseconds
     */
    public final static long ABSULUTE_TRIGGER_FIRE_DELAY = 1000 * 60 * 60;

    public String getType() {
        return null;
    }

    public enum JobAction {
        ADD_JOB, DELETE_JOB;
    }

    /**
     * Created by subclasses in ensureQuartCreated; every scheduler method here reads it.
     */
    Scheduler quartzScheduler;

    public void loadConfiguration(ConfigurationElement element) throws Exception {
        PropertyReader.readProperties(element, quartzProperties);
        // Properties are read first so that scheduler creation can see them.
        ensureQuartCreated();
    }

    /**
     * Defaults to this class; an injected hook must still return a DaylightSimpleTrigger for
     * periodic timings and a QuartzAbsoluteTimer for absolute ones, since
     * createTriggerFromTimingInfo casts to those types.
     */
    private OrcQuartTimerFactory timerFactoryHook = this;

    /**
     * Invoke to set the timer hooker factory
     *
     * @param timerFactoryHook
     */
    public void injectQuartzTimerFactoryHook(OrcQuartTimerFactory timerFactoryHook) {
        this.timerFactoryHook = timerFactoryHook;
    }

    /**
     * Has to be implemented in order to create the scheduler. Called when the
     * configuration is loaded.
     */
    protected abstract void ensureQuartCreated();

    /**
     * Flag the timer as persistent.
     */
    protected abstract boolean isPersistentTimer();

    /**
     * Get all jobs related to a timing object. That is all jobs which have set
     * the JOB_PROPERTY_TIMING attribute to the given timing.
     * The resulting list contains the names of all jobs.
     *
     * @param timingReference
     * @return
     * @throws EpiBaseException
     */
    public List<String> findJobForTiming(QName timingReference) throws EpiBaseException {
        List<String> jobs = new ArrayList<>();
        try {
            // Each group name is looked up as a job of the same name, following the
            // name-equals-group convention.
            for (String identifier : quartzScheduler.getJobGroupNames()) {
                JobDetail detail = quartzScheduler.getJobDetail(identifier, identifier);
                QName timing = (QName) detail.getJobDataMap().get(QuartzBaseService.JOB_PROPERTY_TIMING);
                if (timing != null) {
                    if (timing.equals(timingReference)) {
                        // The result holds job names, and a job without a timing property is
                        // skipped.
                        jobs.add(identifier);
                    }
                }
            }
        } catch (SchedulerException e) {
            // Any scheduler failure aborts the whole search and is wrapped.
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_find_all_jobs_for_a_given_timing"), e, true);
        }
        return jobs;
    }

    /**
     * Get all timing jobs, all jobs which were registered with the JOB_PROPERTY_TIMING.
     * Return a list of all jobs and theirs names.
     *
     * @return
     * @throws TechnicalException
     */
    public List<String> findAllTimingJobs() throws TechnicalException {
        List<String> jobs = new ArrayList<>();
        try {
            for (String identifier : quartzScheduler.getJobGroupNames()) {
                JobDetail detail = quartzScheduler.getJobDetail(identifier, identifier);
                QName timing = (QName) detail.getJobDataMap().get(QuartzBaseService.JOB_PROPERTY_TIMING);
                if (timing != null) {
                    // Collects every job with a timing set, whatever its value.
                    jobs.add(identifier);
                }
            }
        } catch (SchedulerException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_find_all_jobs_for_a_given_timing"), e, true);
        }
        return jobs;
    }

    /**
     * The internal method is the doWork part of <code>registerTimerJob</code>.
     * Implementation have to provide a transactional policy (e.g. to use
     * global transactions).
     *
     * @param event
     * @param timing
     * @throws EpiBaseException
     */
    protected abstract void intRegisterTimerJob(final TimerJob event, final Timing timing, final QName timingReference, boolean isPaused) throws EpiBaseException;

    public void registerTimerJob(TimerJob event, Timing timing) throws EpiBaseException {
        logger.log(Level.INFO, "registering timer job {0} - {1}", new Object[]{event.getIdentifier(), timing.getTimerText()});
        // Registered under the anonymous timing reference and never paused.
        intRegisterTimerJob(event, timing, ANONYMOUS_TIMING, false);
    }

    public void registerTimerJob(TimerJob event, QName identifier, Timing defaultTiming, TimingDesc timingDesc) throws EpiBaseException {
        logger.log(Level.INFO, "registering timer job {0} - {1}", new Object[]{event.getIdentifier(), identifier.toString()});
        // A timing missing from the factory is registered from the default, if one is given, and
        // that default is then used.
        TimerFactory factory = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        Timing namedTiming = factory.getTiming(identifier);
        if (namedTiming == null && defaultTiming != null) {
            factory.registerTiming(timingDesc, defaultTiming);
            namedTiming = defaultTiming;
        }
        if (namedTiming == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.the_required_timing_{0}_couldn't_be_resolved", new Object[]{timingDesc.getIdentifier()}), true);
        }
        // The job starts paused when the factory reports the named timing as paused.
        intRegisterTimerJob(event, namedTiming, timingDesc.getIdentifier(), factory.isPaused(identifier));
    }

    public void checkTiming(final Timing timing) throws EpiBaseException {
        try {
            // Builds a throwaway trigger under the fixed name "0123" purely to validate the
            // timing; any exception, parse, scheduler or runtime, becomes a TechnicalException.
            createTriggerFromTimingInfo("0123", timing);
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_prepare_timing"), e, false);
        } finally {
            try {
                // The trigger build may have stored a calendar under "0123", so it is removed on
                // every path; a failure here is swallowed so it cannot hide the result.
                quartzScheduler.deleteCalendar("0123");
            } catch (SchedulerException e) {
                /* ignored */
            }
        }
    }

    public abstract void unRegisterTimerEvent(final String name) throws EpiBaseException;

    /**
     * Encapsulates the method to unregister a timer job.
     *
     * @param name
     * @throws EpiBaseException
     */
    void intUnRegisterTimerEvent(final String name) throws EpiBaseException {
        try {
            // Deleting the job also removes its triggers in Quartz. The calendar is registered
            // under the same name by createTriggerFromTimingInfo, so it is deleted as well.
            quartzScheduler.deleteJob(name, name);
            if (quartzScheduler.getCalendar(name) != null) {
                quartzScheduler.deleteCalendar(name);
            }
        } catch (SchedulerException e) {
            throw new TechnicalException("failed to unregister timer event", e, false);
        }
    }

    @Override
    public void shutdownService() throws EpiBaseException {
        try {
            // Standby stops firing but keeps the scheduler, so startupService can start it again.
            quartzScheduler.standby();
        } catch (SchedulerException e) {
            throw new TechnicalException(e, false);
        }

    }

    @Override
    public void startupService() throws EpiBaseException {
        try {
            quartzScheduler.start();
        } catch (SchedulerException e) {
            throw new TechnicalException("failed to startup quarz base service", e, false);
        }
    }

    /**
     * Internal method for conversion of day specification (hour of day, minute
     * of hour, seconds)
     *
     * @param cal
     * @return
     */
    private long converDayComponentsToMillis(Calendar cal) {
        long hour = cal.get(Calendar.HOUR_OF_DAY);
        long min = cal.get(Calendar.MINUTE);
        long sec = cal.get(Calendar.SECOND);
        // For example, 08:30:15 gives ((8 * 60 + 30) * 60 + 15) * 1000 = 30615000; milliseconds in
        // the calendar are ignored.
        return ((((hour * 60L) + min) * 60L) + sec) * 1000L;
    }

    @Override
    public SimpleTrigger createQuartzTrigger(String identifier, Timing timingInfo) {
        SimpleTrigger trigger = null;
        // Absolute timings get the daily trigger, and all others get the daylight-aware trigger,
        // which also carries the persistence and preserve-events flags.
        if (timingInfo instanceof AbsoluteTimer) {
            trigger = new QuartzAbsoluteTimer(identifier, identifier);
        } else {
            trigger = new DaylightSimpleTrigger(identifier, identifier);
            ((DaylightSimpleTrigger) trigger).setPersitentTimer(isPersistentTimer());
            ((DaylightSimpleTrigger) trigger).setPreserveEvents(timingInfo.isPreserveEvents());
        }
        return trigger;
    }

    /**
     * Internal method to create a quartz trigger
     *
     * @param identifier
     * @param timingInfo
     * @return
     * @throws ParseException
     * @throws SchedulerException
     */
    protected Trigger createTriggerFromTimingInfo(String identifier, Timing timingInfo) throws ParseException, SchedulerException {
        // Goes through the hook so an injected factory can supply its own trigger.
        SimpleTrigger trigger = timerFactoryHook.createQuartzTrigger(identifier, timingInfo);
        org.quartz.Calendar calender = null;

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.FINE, "createTriggerFromTimingInfo {0} - {1}", new Object[]{identifier, timingInfo.getTimerText()});
        }

        // Delayed Timer
        if (timingInfo instanceof DelayedTimer) {
            // Fires once, after the delay counted from now.
            DelayedTimer timer = (DelayedTimer) timingInfo;
            trigger.setStartTime(new Date(System.currentTimeMillis() + timer.getDelay(TimeUnit.MILLISECOND)));
            trigger.setRepeatCount(0);
            trigger.setRepeatInterval(1);
        }

        // Periodically Timer
        if (timingInfo instanceof PeriodicallyTimerBase) {
            PeriodicallyTimerBase timer = (PeriodicallyTimerBase) timingInfo;

            Date startDate = null;
            Date endDate = null;

            Calendar startCal = Calendar.getInstance();
            // Start is now, unless TimeUtility.isDateBefore reports now before the configured
            // start date; in that case the start date is used.
            if ((timer.getStartDate() != null) && TimeUtility.isDateBefore(startCal, timer.getStartDate())) {
                startCal = timer.getStartDate();
            }
            startDate = startCal.getTime();

            if (timer.getEndDate() != null) {
                Calendar endCal = timer.getEndDate();
                // Extends the end to the last millisecond of its day so the whole end day still
                // counts; this changes the calendar object returned by getEndDate.
                endCal.set(Calendar.HOUR_OF_DAY, 23);
                endCal.set(Calendar.MINUTE, 59);
                endCal.set(Calendar.SECOND, 59);
                endCal.set(Calendar.MILLISECOND, 999);
                endDate = endCal.getTime();
            }

            // With the end before the start, both are set a week (604800000 ms = 7 × 24 × 3600 ×
            // 1000) into the past and one millisecond apart, so the trigger has no fire time left.
            if ((endDate != null) && endDate.before(startDate)) {
                // end lies before start: move the trigger a week into the past
                long delyStart = System.currentTimeMillis() - 604800000L;
                trigger.setStartTime(new Date(delyStart));
                trigger.setEndTime(new Date(delyStart + 1));
            } else {
                trigger.setStartTime(startDate);
                trigger.setEndTime(endDate);
            }

            // A monthly constraint skips the weekly calendar, so the monthly calendar then has no
            // base.
            if (!(timingInfo.getConstraint() instanceof MonthlyConstraint)) {
                // Prepare week calender
                calender = new WeeklyCalendar();

                // Add days to calender
                short dayMask = timer.getDayMask();

                // Bit i of the mask selects DAY_ID[i], bit 0 Monday through bit 6 Sunday, and a
                // cleared bit excludes that day; mask 31 keeps Monday to Friday and excludes the
                // weekend.
                int[] DAY_ID = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                        Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

                for (int i = 0; i < 7; i++) {
                    ((WeeklyCalendar) calender).setDayExcluded(DAY_ID[i], (dayMask & (1 << i)) == 0);
                }
            }
        }

        // Periodically timer
        if (timingInfo instanceof PeriodicallyTimer) {
            PeriodicallyTimer timer = (PeriodicallyTimer) timingInfo;

            // -1 means endless. Otherwise Quartz counts repeats after the first fire, so 3 becomes
            // 2 and yields three fires, and 0 or other negatives are rejected.
            if (timer.getRepeatCount() == -1) {
                trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
            } else if (timer.getRepeatCount() < 1) {
                throw new SchedulerException("Repeat has to be >= 1");
            } else {
                trigger.setRepeatCount(timer.getRepeatCount() - 1);
            }

            trigger.setRepeatInterval(timer.getRepeatInterval(TimeUnit.MILLISECOND));

            long startTime = 0;
            // 86399999 is the last millisecond of a day, so without explicit bounds the slot
            // covers the whole day.
            long endTime = 86399999L;

            if (timer.getTimeBegin() != null) {
                startTime = converDayComponentsToMillis(timer.getTimeBegin());
            }
            if (timer.getTimeEnd() != null) {
                endTime = converDayComponentsToMillis(timer.getTimeEnd());
            }
            ((DaylightSimpleTrigger) trigger).setTimeslot(startTime, endTime);
        }

        // Absolute Time
        if (timingInfo instanceof AbsoluteTimer) {
            AbsoluteTimer timer = (AbsoluteTimer) timingInfo;

            // The date is today or a later start date, and the time of day comes from the
            // execution time, defaulting to midnight.
            Calendar cal = Calendar.getInstance();

            int hour = 0;
            int minute = 0;
            int second = 0;

            if ((timer.getStartDate() != null) && TimeUtility.isDateBefore(cal, timer.getStartDate())) {
                cal = timer.getStartDate();
            }

            if (timer.getExecutionTime() != null) {
                hour = timer.getExecutionTime().get(Calendar.HOUR_OF_DAY);
                minute = timer.getExecutionTime().get(Calendar.MINUTE);
                second = timer.getExecutionTime().get(Calendar.SECOND);
            }

            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);

            Calendar now = Calendar.getInstance();
            // Unless TimeUtility.isTimeBefore reports now before the candidate, the candidate
            // moves one day on.
            if (!TimeUtility.isTimeBefore(now, cal)) {
                cal.add(Calendar.DATE, 1);
            }

            // An end time set earlier can lie before the candidate; then the trigger is moved into
            // the past as for periodic timings.
            if (trigger.getEndTime() != null) {
                if (trigger.getEndTime().before(cal.getTime())) {
                    long delyStart = System.currentTimeMillis() - 604800000L;
                    // Quartz rejects a start time after the current end time, so the end is
                    // cleared before the new start is set.
                    trigger.setEndTime(null);
                    trigger.setStartTime(new Date(delyStart));
                    trigger.setEndTime(new Date(delyStart + 1));
                } else {
                    trigger.setStartTime(cal.getTime());
                }
            } else {
                trigger.setStartTime(cal.getTime());
            }
            ((QuartzAbsoluteTimer) trigger).setStartValues(hour, minute, second);
        }

        // Monthly Constraint
        if ((timingInfo.getConstraint() != null) && (timingInfo.getConstraint() instanceof MonthlyConstraint)) {
            // The monthly calendar wraps the weekly one as its base, so a day must pass both;
            // every day except getDayOfMonth is excluded, and a value outside 1 to 31 excludes all
            // days.
            MonthlyConstraint monthConstraint = (MonthlyConstraint) timingInfo.getConstraint();
            org.quartz.Calendar baseCalender = calender;
            calender = new MonthlyCalendar(baseCalender);
            for (int i = 1; i <= 31; i++) {
                ((MonthlyCalendar) calender).setDayExcluded(i, (i != monthConstraint.getDayOfMonth()));
            }
        }

        if (calender != null) {
            // addCalendar with replace set to false fails on an existing name, so any old calendar
            // is deleted first.
            if (quartzScheduler.getCalendar(identifier) != null) {
                quartzScheduler.deleteCalendar(identifier);
            }
            // Existing triggers are not updated, and the calendar is tied to this trigger through
            // its name.
            quartzScheduler.addCalendar(identifier, calender, false, false);
            trigger.setCalendarName(identifier);
        }

        return trigger;
    }

    @Override
    public void releaseService() {
        try {
            // Waits for running jobs to finish, then pauses one more second; an interrupt during
            // that pause is restored on the thread.
            quartzScheduler.shutdown(true);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (SchedulerException e) {
            logger.log(Level.SEVERE, "failed to release quartz base service", e);
        }
    }

    protected JobDetail getJobDetail(String job) throws SchedulerException {
        // Relies on the job name also being its group.
        return quartzScheduler.getJobDetail(job, job);
    }

    private void changeTiming(List<String> jobs, QName timingReference, Timing timing) throws EpiBaseException, SchedulerException {
        TimerFactory factory = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        // The stored timer job is read before unregistering deletes the job detail, then
        // re-registered with the new timing and the reference's paused state.
        for (String job : jobs) {
            JobDetail jobDetail = getJobDetail(job);
            TimerJob timerJob = (TimerJob) jobDetail.getJobDataMap().get(QuartzBaseService.JOB_PROPERTY_EPI);
            unRegisterTimerEvent(job);
            intRegisterTimerJob(timerJob, timing, timingReference, factory.isPaused(timingReference));
        }
    }

    @Override
    public void updateTiming(QName timingReference, Timing timing, int mode) throws EpiBaseException {
        // With no jobs for the reference, every mode does nothing.
        List<String> jobs = findJobForTiming(timingReference);
        if (jobs == null || jobs.size() == 0) {
            return;
        }
        try {
            // Mode 0 re-registers with the new timing and mode 1 removes the jobs. Mode 2 pauses
            // all and mode 3 resumes all. Mode 4 pauses only jobs whose state is 1, mode 5 resumes
            // only those whose state is 0, and other values are ignored.
            switch (mode) {
                case 0:
                    changeTiming(jobs, timingReference, timing);
                    break;
                case 1:
                    for (String job : jobs) {
                        unRegisterTimerEvent(job);
                    }
                    break;
                case 2:
                    for (String identifier : jobs) {
                        pauseJob(identifier);
                    }
                    break;
                case 3:
                    for (String identifier : jobs) {
                        resumeJob(identifier);
                    }
                    break;
                case 4:
                    for (String identifier : jobs) {
                        if (this.getJobState(identifier) == 1) {
                            pauseJob(identifier);
                        }
                    }
                    break;
                case 5:
                    for (String identifier : jobs) {
                        if (this.getJobState(identifier) == 0) {
                            resumeJob(identifier);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (SchedulerException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_change_timing"), e, true);
        }
    }

    public Trigger getQuartzTrigger(String identifier) {
        try {
            // A lookup failure also yields null, just as a missing trigger does.
            return quartzScheduler.getTrigger(identifier, identifier);
        } catch (SchedulerException e) {
            return null;
        }
    }

}
