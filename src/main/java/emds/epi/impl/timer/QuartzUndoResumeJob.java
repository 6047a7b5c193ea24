package emds.epi.impl.timer;

import emds.util.LogHelper;

import org.quartz.Calendar;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Reverses the resume of a volatile timer on rollback. It removes the job and its calendar from
 * the scheduler and puts the saved job, trigger and calendar back into the volatile timer's paused
 * list.
 */
public class QuartzUndoResumeJob extends QuartzJobData {


	private Calendar calendar;
	private QuartzVolatileTimer volatileTimer;

	public QuartzUndoResumeJob(Scheduler quartzScheduler, String identifier, JobDetail jobDetail, Trigger trigger, Calendar calendar, QuartzVolatileTimer volatileTimer) {

		super(quartzScheduler, identifier, jobDetail, trigger);
		this.volatileTimer = volatileTimer;
		this.calendar = calendar;
	}

	@Override
	public void undoJob() {
		try {
			// Runs without checking whether the job still exists; a SchedulerException stops the
			// later steps.
			scheduler.unscheduleJob(getIdentifier(), getIdentifier());
			scheduler.deleteCalendar(getIdentifier());
			// Reached only if both scheduler calls succeeded, so a failed undo leaves the timer
			// out of the paused list.
			volatileTimer.addTimerToPausedList(getIdentifier(), getJobDetail(), getTrigger(), calendar);
		} catch (SchedulerException e) {
			LogHelper.logError("failed to undo quartz job", e);
		}

	}

}
