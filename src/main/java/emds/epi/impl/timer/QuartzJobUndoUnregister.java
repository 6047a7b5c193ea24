/*
 * Undoes the removal of a timer when a transaction is rolled back. A timer that was paused goes
 * back into the volatile timer's paused list. Any other timer is put back into the Quartz
 * scheduler with its saved job, trigger and calendar.
 */
package emds.epi.impl.timer;

import emds.util.LogHelper;

import org.quartz.Calendar;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class QuartzJobUndoUnregister extends QuartzJobData {


	private Calendar baseCalendar;
	private QuartzVolatileTimer volatileTimer;
	private boolean paused;

    public QuartzJobUndoUnregister(Scheduler quartzScheduler, String identifier, JobDetail jobDetail, QuartzVolatileTimer volatileTimer, boolean paused, Trigger trigger, Calendar baseCalendar) {
    	super(quartzScheduler, identifier, jobDetail, trigger);
    	this.baseCalendar = baseCalendar;
    	this.volatileTimer = volatileTimer;
    	this.paused = paused;
	}

    @Override
	public void undoJob() {
		try {
			if (paused) {
				volatileTimer.addTimerToPausedList(getIdentifier(), getJobDetail(), getTrigger(), baseCalendar);
			} else {
				// Removes any job and calendar already held under this identifier, so that
				// re-scheduling does not clash with an existing job.
				if (scheduler.getJobDetail(getIdentifier(), getIdentifier()) != null) {
					scheduler.deleteJob(getIdentifier(), getIdentifier());
					scheduler.deleteCalendar(getIdentifier());
				}
				if (baseCalendar != null) { 
					// The calendar is added before the trigger is scheduled. With replace false,
					// adding fails if a calendar of that name still exists.
					scheduler.addCalendar(getIdentifier(), baseCalendar, false, false);
				}
				scheduler.scheduleJob(getJobDetail(), getTrigger());
			}
		} catch (SchedulerException e) {
			// Failures are only logged, so a rollback that calls several undo actions carries on.
			LogHelper.logError("failed to undo quartz job", e);
		}
	}

}
