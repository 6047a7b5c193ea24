package emds.epi.impl.timer;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Holds what is needed to reverse or finish one scheduler change. undoJob reverses it and
 * commitJob completes it. Job name, job group and trigger group all use the identifier.
 */
public abstract class QuartzJobData {
	protected Scheduler scheduler;
	private JobDetail jobDetail;
	private Trigger trigger;
	private String identifier;
	
	
	public QuartzJobData(Scheduler quartzScheduler, String identifier, JobDetail jobDetail, Trigger trigger) {
		super();
		this.scheduler = quartzScheduler;
		this.identifier = identifier;
		this.jobDetail = jobDetail;
		this.trigger = trigger;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	public String getIdentifier() {
		return identifier;
	}


	public JobDetail getJobDetail() {
		return jobDetail;
	}


	public Trigger getTrigger() {
		return trigger;
	}
	
	public void prepareJob() throws SchedulerException {
		//Make sure no trigger of this job is running while we do cleanup to avoid concurrency problems
		synchronized(scheduler) {
			scheduler.pauseTriggerGroup(getIdentifier());
		}
	}

	public abstract void undoJob();

	
	public void commitJob() {
		//nothing to do by default
	}
	
	
}
