/*
 * Rollback action for a timer registration: it removes the scheduled job and its calendar if they
 * exist, and commit leaves the job in place.
 */
package emds.epi.impl.timer;

import emds.util.LogHelper;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class QuartzUndoJobRegister extends QuartzJobData {

	public QuartzUndoJobRegister(Scheduler quartzScheduler, String identifier, JobDetail jobDetail, Trigger trigger) {
		super(quartzScheduler, identifier, jobDetail, trigger);
	}


	@Override
	public void undoJob() {
		try {
			//Remove the registered job and its calendar again on rollback
			if(scheduler.getJobDetail(getIdentifier(), getIdentifier()) != null) {
				// Unscheduling the trigger also makes Quartz delete a non-durable job that has no
				// triggers left.
				scheduler.unscheduleJob(getIdentifier(), getIdentifier());
				scheduler.deleteCalendar(getIdentifier());
			} 
		} catch (SchedulerException e) {
			LogHelper.logError("failed to undo quartz job", e);
		}
	}

	/**
	 * Nothing to do, since the registered job is already scheduled.
	 */
	@Override
	public void commitJob() {
	}

}
