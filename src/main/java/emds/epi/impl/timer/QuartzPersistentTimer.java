/*
 * A timer service backed by Quartz with a JDBC job store, so scheduled jobs are kept in database
 * tables and run through QuartzDelegationJobPersistent. The constructor fills the Quartz
 * properties, and ensureQuartCreated builds the scheduler from them. Registering validates the
 * timing, rejects an identifier that is already in use and schedules the job. Each job uses its
 * identifier as both job name and group, and unregister, pause, resume and state lookups address
 * it the same way.
 */
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.Timing;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.util.logging.Level;

import javax.xml.namespace.QName;

import org.quartz.Calendar;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzPersistentTimer extends QuartzBaseService{
	
	public QuartzPersistentTimer() {
		// Set here so the entries are in quartzProperties before ensureQuartCreated passes them to
		// StdSchedulerFactory.
		defaultQuartzProperties();
	}
	
	@Override
	public String getType(){
		return "Persistent";
	}

	private void defaultQuartzProperties() {
		// Both data sources get their connections from InternalConnectionProvider: the CMT one
		// serves the job store and the TX one serves its non-managed transactions.
		quartzProperties.put("org.quartz.dataSource.EPIRUNTIMEDBCMT.connectionProvider.class", "emds.epi.impl.timer.InternalConnectionProvider");
		quartzProperties.put("org.quartz.dataSource.EPIRUNTIMEDBTX.connectionProvider.class", "emds.epi.impl.timer.InternalConnectionProvider");
		quartzProperties.put("org.quartz.dataSource.EPIRUNTIMEDBTX.HandleRuntimeContext", "true");
		// JobStoreCMT needs two data sources: the main one below and the non-managed one named in
		// the next entries.
		quartzProperties.put("org.quartz.jobStore.class","org.quartz.impl.jdbcjobstore.JobStoreCMT");
		quartzProperties.put("org.quartz.jobStore.tablePrefix","QRTZ_");
		quartzProperties.put("org.quartz.jobStore.dataSource","EPIRUNTIMEDBCMT");
		quartzProperties.put("org.quartz.jobStore.nonManagedTXDataSource","EPIRUNTIMEDBTX");
		// The scheduler sleeps up to 5000 ms between checks when no trigger is due.
		quartzProperties.put("org.quartz.scheduler.idleWaitTime","5000");
		quartzProperties.put("org.quartz.threadPool.class","org.quartz.simpl.SimpleThreadPool");
		// Only two jobs run at once, and a delegation job waiting to retry holds one of these
		// threads.
		quartzProperties.put("org.quartz.threadPool.threadCount","2");
	}
	
	@Override
	protected void ensureQuartCreated() {
        SchedulerFactory schedFact;
        try {
            schedFact = new StdSchedulerFactory(quartzProperties);
    		quartzScheduler = schedFact.getScheduler();
    		// The listener gets the same scheduler it listens to.
    		quartzScheduler.addSchedulerListener(new SchedulerListenerImpl(quartzScheduler));

        } catch (SchedulerException e) {
			// Errors are logged and not rethrown, so a failed creation shows up only when
			// quartzScheduler is used later.
			LogHelper.logError("QuartzPersistentTimer: ensureQuartCreated", e);
        }

	}

	@Override
	protected boolean isPersistentTimer() {
		return true;
	}

	@Override
	protected void intRegisterTimerJob(TimerJob event, Timing timingInfo, QName timingIdentifier,
			boolean paused) throws EpiBaseException {

		//Intermediate timer jobs without delay are executed immediately in the current transaction.
		if(timingInfo instanceof DelayedTimer && event.getClass().getCanonicalName().endsWith("IntermediateTimerJob")) {
			// A zero-delay intermediate job runs right away and is never validated, logged or
			// scheduled.
			DelayedTimer delayed = (DelayedTimer) timingInfo;
			if(delayed.getDelay().getMillis() == 0) {
				event.execute();
				return;
			}
		}
		
		// Validation returns null when the timing is valid; otherwise the job is skipped with a
		// warning and no exception.
		String errorText = timingInfo.validate();
		if(errorText != null) {
			logger.log(Level.WARNING, "timer job {0} - {1} - {2} could not be registered: {3}", new Object[]{event.getIdentifier(), timingInfo.getTimerText(), timingIdentifier.toString(), errorText});
			return;
		}
			
		logger.log(Level.INFO, "registering timer job {0} - {1} - {2}", new Object[]{event.getIdentifier(), timingInfo.getTimerText(), timingIdentifier.toString()});
		
		try
		{
			// An identifier that is already scheduled is refused; this TechnicalException is
			// caught below and wrapped again.
			if(quartzScheduler.getJobDetail(event.getIdentifier(), event.getIdentifier()) != null) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.timer_with_identifier_{0}_already_registered", new Object[]{event.getIdentifier()}), false);
			}
			
			// Identifier as both name and group, matching the lookups in pauseJob, resumeJob and
			// getJobState.
			JobDetail jobDetail = new JobDetail(event.getIdentifier(), event.getIdentifier(), QuartzDelegationJobPersistent.class);
			jobDetail.getJobDataMap().put(JOB_PROPERTY_OWNER, BaseNodeData.getNodeId());
			jobDetail.getJobDataMap().put(JOB_PROPERTY_EPI, event);
			jobDetail.getJobDataMap().put(JOB_PROPERTY_TIMING, timingIdentifier);
			// Quartz re-runs the job after restart if the scheduler went down while it was
			// executing.
			jobDetail.setRequestsRecovery(true);
			timingInfo.setPreserveEvents(true);
			
			Trigger trigger = createTriggerFromTimingInfo(event.getIdentifier(), timingInfo);
			quartzScheduler.scheduleJob(jobDetail, trigger);
			// A paused job is still stored first and then paused, so it exists in the job store
			// either way.
			if (paused) {
				quartzScheduler.pauseJob(event.getIdentifier(), event.getIdentifier());
			}
			
		} catch (Exception e){
			// Every failure, including the duplicate check above, reaches the caller as a
			// TechnicalException.
			throw new TechnicalException(e, false);
		}
	}

	@Override
	public void unRegisterTimerEvent(String name) throws EpiBaseException {
		// Unregistering an unknown name fails instead of doing nothing.
		if (!checkJobExistence(name)) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.timer_job_not_registered"), false);
		}
		intUnRegisterTimerEvent(name);
	}

	/**
	 * A job exists when the scheduler holds it under its name as job name and group.
	 */
	private boolean checkJobExistence(String name) throws TechnicalException {
		try {
			return getJobDetail(name) != null;
		} catch (SchedulerException e) {
			throw new TechnicalException(e, false);
		}
	}

	@Override
	public void pauseJob(String jobID) throws TechnicalException {
		try {
			quartzScheduler.pauseJob(jobID, jobID);
		} catch (Exception e) {
			throw new TechnicalException(e, false);		
		}
	}

	@Override
	public void resumeJob(String identifier) throws TechnicalException {
		try {
			Trigger trigger = getQuartzTrigger(identifier);
			Calendar calendar = quartzScheduler.getCalendar(identifier);
			// Triggers implementing OrcTimerControl get the job's calendar before they are
			// resumed.
			if (trigger instanceof OrcTimerControl) {
				((OrcTimerControl)trigger).prepraeTimerBeforeResume(calendar);
			}
			quartzScheduler.resumeJob(identifier, identifier);

		} catch (Exception e) {
			throw new TechnicalException(e, false);		
		}
	}
	
	@Override
	public int getJobState(String jobId) {
		try {
			// The trigger is looked up under the job identifier as both name and group.
			int state = quartzScheduler.getTriggerState(jobId, jobId);
			// job states: 1 active, 0 suspended, -1 not found
			switch (state) {
			case Trigger.STATE_NORMAL : return 1;
			case Trigger.STATE_PAUSED : return 0;
			// A blocked trigger, whose stateful job is still running, is reported as suspended.
			case Trigger.STATE_BLOCKED : return 0;
			}
		} catch (SchedulerException e) {
			LogHelper.logError("Failed to obtain trigger state", e);
		}
		// Also reached for every other Quartz state, such as complete, error or none, so these
		// read as not found.
		return -1;
	}
	
}
