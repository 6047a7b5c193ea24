package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.Timing;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.SynchronizedProxy;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.quartz.Calendar;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * <p>Volatile quartz scheduler, that only exists during the Java VM lifetime!</p>
 */
public class QuartzVolatileTimer extends QuartzBaseService {

    /** class logger */
    protected static Logger logger = Logger.getLogger("emds.runtime");

    /** instance counter for quartz instances */
    private static AtomicInteger counter = new AtomicInteger();

    // the paused timer jobs
    private Map<String, PausedJob> pausedJobs = new HashMap<String, PausedJob>();

    /** implementation of abstract */
    public String getType() {
        return "Volatile";
    }

    /**
     * default constructor
     */
    public QuartzVolatileTimer() {
        // Fills quartzProperties, which ensureQuartCreated hands to the scheduler factory.
        defaultQuartzProperties();

    }

    /** specifies if this timer container is volatile or persistent (has the same lifetime as the service itself) */
    protected boolean isPersistentTimer() {
        // False marks this container as volatile: its jobs live only as long as the VM.
        return false;
    }

    /** sets the default quartz properties for an in-memory scheduler */
    private void defaultQuartzProperties() {
        // Each instance takes a new number from the shared counter, e.g. the first is "Scheduler1"
        // and the second "Scheduler2". StdSchedulerFactory returns an existing scheduler with the
        // same instance name, so distinct names keep timers apart.
        quartzProperties.put("org.quartz.scheduler.instanceName", "Scheduler" + counter.incrementAndGet());
        // RAMJobStore keeps jobs and triggers in memory only, so nothing survives a restart.
        quartzProperties.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        quartzProperties.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        quartzProperties.put("org.quartz.threadPool.threadCount", "8");
    }

    /**
     * Internal function, that allows the undo handling to suspend a timer
     * @param identifier
     * @param detail
     * @param trigger
     * @param calendar
     */
    public void addTimerToPausedList(String identifier, JobDetail detail, Trigger trigger, Calendar calendar) {
        // Used by undo handling. Replaces any entry already held under the same identifier.
        pausedJobs.put(identifier, new PausedJob(detail, trigger, calendar));
    }

    /**
     * Removes the management data for a paused timer.
     * @param identifier the identifier
     */
    public void removePausedTimerList(String identifier) {
        // Does nothing for an unknown identifier.
        pausedJobs.remove(identifier);
    }

    /** implementation of abstract */
    @Override
    protected void ensureQuartCreated() {
        try {
            SchedulerFactory schedFact = new StdSchedulerFactory(quartzProperties);

            Scheduler theScheduler = schedFact.getScheduler();

            // wrap in proxy
            quartzScheduler = Scheduler.class.cast(Proxy.newProxyInstance(Scheduler.class.getClassLoader(),
                    new Class[] { Scheduler.class }, new SynchronizedProxy(theScheduler)));

            // The listener gets the synchronized proxy rather than the raw scheduler, so its
            // cleanup calls go through the same wrapper.
            quartzScheduler.addSchedulerListener(new SchedulerListenerImpl(quartzScheduler));

        } catch (SchedulerException e) {
            // A scheduler exception is only logged, and quartzScheduler is then not assigned here.
            LogHelper.logError("QuartzVolatileTimer: ensureQuartCreated", e);
        }
    }

    /** shuts the service down and removes the remaining jobs */
    @Override
    public void shutdownService() throws EpiBaseException {
        super.shutdownService();
        // remove all jobs that might be in the containers.
        try {
            // A SchedulerException stops the loop, and later jobs are not deleted.
            String[] jobs = quartzScheduler.getJobNames(null);
            for(String job:jobs) {
                quartzScheduler.deleteJob(job,null);
            }
        } catch (SchedulerException e) {
            throw new TechnicalException(e, false);
        }
    }

    /** implementation of abstract */
    @Override
    protected void intRegisterTimerJob(TimerJob event, Timing timingInfo, QName timingIdentifier, boolean paused) throws EpiBaseException {
        // Validation runs first, but its result is used only after the zero-delay check. An
        // intermediate timer with zero delay therefore runs even if validation reported an error.
        String errorText = timingInfo.validate();
        // Matches on the canonical name suffix, so any class whose canonical name ends in
        // IntermediateTimerJob qualifies.
        if ((timingInfo instanceof DelayedTimer)&&(event.getClass().getCanonicalName().endsWith("IntermediateTimerJob"))) {
            DelayedTimer dl = (DelayedTimer) timingInfo;
            // an intermediate timer without delay is executed immediately
            if (dl.getDelay().getMillis() == 0) {
                // Runs in the caller's thread. Nothing is registered and no undo entry is
                // recorded.
                event.execute();
                return;
            }
        }
        // there may be a validation error either because of an unacceptable timing or missing information
        // in that case the job is only logged and not registered
        if (errorText != null) {
            // An invalid timing is only logged and returns normally, without an exception.
            logger.log(Level.WARNING, "timer job {0} - {1} - {2} will not be executed: {3}", new Object[] { event.getIdentifier(), timingInfo.getTimerText(), timingIdentifier.toString(), errorText });
            return;
        }
        logger.log(Level.INFO, "registering timer job {0} - {1} - {2}", new Object[] { event.getIdentifier(), timingInfo.getTimerText(), timingIdentifier.toString() });
        try {
            RuntimeContext context = RuntimeContext.obtainContext();
            // The identifier serves as both job name and group. A duplicate raises
            // TechnicalException, which the catch below wraps in another TechnicalException.
            if (quartzScheduler.getJobDetail(event.getIdentifier(), event.getIdentifier())!=null) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.timer_with_identifier_{0}_already_registered", new Object[]{event.getIdentifier()}), false);
            }
            JobDetail jobDetail = new JobDetail(event.getIdentifier(), event.getIdentifier(), QuartzDelegationJobVolatile.class);
            // findJobForTiming reads the TIMING entry back, also for paused jobs.
            jobDetail.getJobDataMap().put(JOB_PROPERTY_OWNER, BaseNodeData.getNodeId());
            jobDetail.getJobDataMap().put(JOB_PROPERTY_EPI, event);
            jobDetail.getJobDataMap().put(JOB_PROPERTY_TIMING, timingIdentifier);
            Trigger trigger = createTriggerFromTimingInfo(event.getIdentifier(), timingInfo);
            // assign job unregister object, this undoes the unnecessary jobs and triggers
            TimerTransactionMember timerTransaction = context.getContextObject(TimerTransactionMember.class);
            // The undo entry is recorded before scheduleJob, so it exists even if scheduling
            // fails.
            timerTransaction.addJobData(new QuartzUndoJobRegister(quartzScheduler, event.getIdentifier(), jobDetail, trigger));
            quartzScheduler.scheduleJob(jobDetail, trigger);
            if (paused) {
                // Pausing right after scheduling moves the job out of quartz into pausedJobs and
                // records its own undo entry.
                pauseJob(event.getIdentifier());
            }
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }

    }

    /**
     * unregisters a timer event for a given timing identifier
     * @param identifier the identifier
     * @throws EpiBaseException in case of an internal error
     */
    public void unRegisterTimerEvent(String identifier) throws EpiBaseException {
        try {
            // A job counts as registered if quartz knows it or it sits in the paused list.
            if ((quartzScheduler.getJobDetail(identifier, identifier)!=null)||(pausedJobs.containsKey(identifier))) {
                TimerTransactionMember timerTransaction = RuntimeContext.obtainContext().getContextObject(TimerTransactionMember.class);
                /**
                 * Proceed in two steps:
                 * 1) add undo information for the execution
                 * 2) if job was paused, remove from paused list, if was active - make passive and remove job and calendar
                 */
                timerTransaction.addJobData(new QuartzJobUndoUnregister(quartzScheduler, identifier, quartzScheduler.getJobDetail(identifier, identifier), this, pausedJobs.containsKey(identifier), quartzScheduler.getTrigger(identifier, identifier), quartzScheduler.getCalendar(identifier)));
                // A paused job is no longer in quartz, so only the map entry is removed.
                if (pausedJobs.containsKey(identifier)) {
                    pausedJobs.remove(identifier);
                } else {
                    quartzScheduler.unscheduleJob(identifier, identifier);
                    // remove calendar, if exists
                    if (quartzScheduler.getCalendar(identifier)!=null) {
                        quartzScheduler.deleteCalendar(identifier);
                    }
                }
            } else {
                logger.warning("Timer with identifier ["+identifier+"] not registered");
            }
        } catch (SchedulerException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_unregister_job"), e, false);
        }
    }

    /**
     * Pauses the job defined by the given identifier.
     * @param identifier the job identifier
     * @throws TechnicalException in case of an error
     */
    public void pauseJob(String identifier) throws TechnicalException {
        try {
            // add the information to the transaction for undo reasons
            TimerTransactionMember timerTransaction = RuntimeContext.obtainContext().getContextObject(TimerTransactionMember.class);
            // Detail, trigger and calendar are read before unscheduling, because the undo entry
            // and PausedJob need them afterwards.
            JobDetail detail = quartzScheduler.getJobDetail(identifier, identifier);
            Trigger trigger = quartzScheduler.getTrigger(identifier, identifier);
            Calendar calendar = quartzScheduler.getCalendar(identifier);
            timerTransaction.addJobData(new QuartzUndoPauseJob(quartzScheduler, identifier, detail, trigger, calendar, this));
            // unschedule job
            quartzScheduler.unscheduleJob(identifier, identifier);
            // it makes no sense to hold calendars, if the Trigger is paused!
            quartzScheduler.deleteCalendar(identifier);
            // The entry is stored only after unscheduling and calendar deletion have succeeded.
            pausedJobs.put(identifier, new PausedJob(detail, trigger, calendar));
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
    }

    /**
     * Resumes a job defined by the passed job identifier
     * @param identifier the job identifier
     * @throws TechnicalException in case of an error
     */
    public void resumeJob(String identifier) throws TechnicalException {
        try {
            // Only jobs in the paused list can be resumed.
            if (!pausedJobs.containsKey(identifier)) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.timer_with_identifier_{0}_not_registered.", new Object[]{identifier}), false);
            }
            PausedJob job = pausedJobs.get(identifier);
            TimerTransactionMember timerTransaction = RuntimeContext.obtainContext().getContextObject(TimerTransactionMember.class);
            timerTransaction.addJobData(new QuartzUndoResumeJob(quartzScheduler, identifier, job.detail, job.trigger, job.calendar, this));
            // add calendar again to enable the trigger at the right time
            if (job.calendar!=null) {
                // The calendar is re-added under the job identifier without replacing or updating
                // triggers. It must exist before scheduleJob, since quartz rejects a trigger whose
                // calendar name is unknown.
                quartzScheduler.addCalendar(identifier, job.calendar, false, false);
                // assign calendar
                job.trigger.setCalendarName(identifier);
            }
            // to prevent wrong execution of timer event, the trigger must be prepared before resuming
            if (job.trigger instanceof OrcTimerControl) {
                ((OrcTimerControl)job.trigger).prepraeTimerBeforeResume(job.calendar);
            }
            // Scheduling happens before the map entry is removed, so the job stays paused if
            // scheduleJob throws.
            quartzScheduler.scheduleJob(job.detail, job.trigger);
            pausedJobs.remove(identifier);
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
    }

        /**
     * Search jobs for a timing, used for service information
     * @param timingReference the identifier of the timing to look for
     * @return the job identifiers
     * @throws EpiBaseException in case of an error
     */
    public List<String> findJobForTiming(QName timingReference) throws EpiBaseException {
        // Paused jobs are not in quartz and are added here. The list from super is changed in
        // place, so it must be mutable.
        List<String> jobs = super.findJobForTiming(timingReference);
        for(Map.Entry<String, PausedJob> jobEntry:pausedJobs.entrySet()) {
            JobDetail detail = jobEntry.getValue().detail;
            QName timing = (QName)detail.getJobDataMap().get(JOB_PROPERTY_TIMING);
            // Paused jobs without a TIMING entry are skipped.
            if (timing!=null) {
                if (timing.equals(timingReference)) {
                    jobs.add(jobEntry.getKey());
                }
            }
        }
        return jobs;
    }

    /** helper to get the job detail */
    @Override
    protected JobDetail getJobDetail(String jobID) throws SchedulerException {
        // The paused list is checked first, because a paused job is no longer in quartz.
        PausedJob job = pausedJobs.get(jobID);
        if (job!=null) {
            return job.getDetail();
        }
        return quartzScheduler.getJobDetail(jobID, jobID);
    }

    /** returns 0 for a paused job, 1 for a scheduled job and -1 if the job is unknown */
    public int getJobState(String jobId) {
        // The paused state is checked before quartz.
        if (pausedJobs.containsKey(jobId))
            return 0;

        try {
            JobDetail job = quartzScheduler.getJobDetail(jobId, jobId);
            if (job == null)
                return -1;
            else
                return 1;
        } catch (SchedulerException e) {
            LogHelper.logError("Failed to get job state", e);
            // A scheduler error is reported as -1, the same as an unknown job.
            return -1;
        }
    }

    /**
     * Holds what resumeJob needs to reschedule a paused job. The calendar may be null.
     */
    private class PausedJob {

        JobDetail detail;
        Trigger trigger;
        Calendar calendar;

        public PausedJob(JobDetail detail, Trigger trigger, Calendar calendar) {
            this.detail = detail;
            this.trigger = trigger;
            this.calendar = calendar;
        }

        public JobDetail getDetail() {
            return detail;
        }

    }

}
