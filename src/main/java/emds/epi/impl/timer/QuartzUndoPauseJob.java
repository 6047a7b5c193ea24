package emds.epi.impl.timer;

import emds.util.LogHelper;

import org.quartz.Calendar;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Reverses the pause of a volatile timer on rollback. It restores the calendar, schedules the
 * saved job and trigger again, and then takes the timer out of the volatile timer's paused list.
 */
public class QuartzUndoPauseJob extends QuartzJobData {


	private QuartzVolatileTimer volatileTimer;
	private Calendar calendar;

	public QuartzUndoPauseJob(Scheduler quartzScheduler, String identifier, JobDetail jobDetail, Trigger trigger, Calendar calendar, QuartzVolatileTimer volatileTimer) {
		super(quartzScheduler, identifier, jobDetail, trigger);
		this.volatileTimer = volatileTimer;
		this.calendar = calendar;
	}

	@Override
	public void undoJob() {
		try {
			if (calendar != null) {
				// The calendar is added before scheduling. With replace false, adding fails if one
				// of that name already exists.
				scheduler.addCalendar(getIdentifier(), calendar, false, false);
			}
			scheduler.scheduleJob(getJobDetail(), getTrigger());
			// Reached only after scheduling succeeded; on a SchedulerException the paused-list
			// entry stays.
			volatileTimer.removePausedTimerList(getIdentifier());
		} catch (SchedulerException e) {
			LogHelper.logError("failed to undo quartz job", e);
		}
	}

}
