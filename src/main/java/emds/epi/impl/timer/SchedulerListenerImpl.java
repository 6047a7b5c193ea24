package emds.epi.impl.timer;

import emds.util.LogHelper;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.listeners.SchedulerListenerSupport;

/**
 * This little guy is used as bypass to finalize an unregister task.
 * It looks a little bit ugly, but there is seems to be no other chance.
 * You will understand this little monster, if you try to remove a job, that is implicated by a trigger,
 * that still is executing.
 * If you really do not understand, just ignore this source. It does not harm!
 */
public class SchedulerListenerImpl extends SchedulerListenerSupport {

    /** scheduler for which the listener shall be added */
    Scheduler quartzScheduler;

    /**
     * Create a new simple listener implementation for a scheduler.
     */
    public SchedulerListenerImpl(Scheduler quartzScheduler) {
        this.quartzScheduler = quartzScheduler;
    }

    /**
     * Called by the <code>{@link Scheduler}</code> when a job has been unscheduled.
     * Intentionally empty; the cleanup is done in triggerFinalized.
     */
    public void jobUnscheduled(String job, String group) {
        // at this point, we have no way to get the trigger as we do not have information, what the group might be
    }

    /**
     * Only triggers that carry a calendar name lead to cleanup. The trigger name is used as the
     * job, group and calendar name, matching how jobs are registered.
     */
    public void triggerFinalized(Trigger trigger) {
        // the calendar might have been left behind by the trigger. check it
        if (trigger.getCalendarName() != null) {
            removeAssociatedInformation(trigger.getName());
        }
    }

    public void removeAssociatedInformation(String jobName) {
        try {
            // If deleteJob throws, the calendar is not deleted. Either failure is only logged,
            // never propagated.
            quartzScheduler.deleteJob(jobName, jobName);
            quartzScheduler.deleteCalendar(jobName);
        } catch (SchedulerException e) {
            LogHelper.logError("SchedulerListenerImpl: removeAssociatedInformation", e);
        }
    }

}// end of class
