/*
 * Runs the TimerJob stored in the Quartz job data map and retries it when it fails and the job
 * asks for re-execution. Each retry waits a growing pause, and the job is dropped once the
 * TimerFactory's retry count is used up. Implementing StatefulJob tells Quartz not to run two
 * executions of this job at once.
 */
package emds.epi.impl.timer;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.timer.TimerActions;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerJob;
import emds.util.EventHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

@SuppressWarnings("deprecation")
public class QuartzDelegationJobPersistent extends QuartzDelegationJobBase implements StatefulJob {

	
	private static Logger logger = Logger.getLogger("emds.runtime.error");
	
	@Override
	public void execute(JobExecutionContext executionContext) throws JobExecutionException {
		// Supplies the retry limit and the base pause for the loop below.
		TimerFactory timerFactory = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
		
		JobDataMap jobDataMap = executionContext.getJobDetail().getJobDataMap();
		// Set under this key when the job is registered, as QuartzPersistentTimer does.
		TimerJob timerJob = (TimerJob)jobDataMap.get(QuartzBaseService.JOB_PROPERTY_EPI);

		boolean jobSuccessfull = false;
		int reExecCounter = 1;
		
		// Switches to the server identity before the first run, so every retry runs under it too.
		SecurityContext.assignAndImpersonateServer();

		jobSuccessfull = safeExecuteWithCluster(timerJob);
		while (!jobSuccessfull && timerJob.reExecuteOnError()) {
			// With a retry count of 2 and a sleep time of 1000, the job runs after pauses of 1000
			// and 2000, and is discarded when the third run fails; with a count of 0 it is
			// discarded after the first failure.
			if(reExecCounter > timerFactory.getErrorRetryCount()) {
				logger.log(Level.SEVERE, "Maximum number of error retries for timer job exceeded. TimerJob {0} will be discared.", timerJob.getIdentifier());
				EventHelper.logException(EventType.ERROR, EventSource.TIMER_SERVICE, TimerActions.SCHEDULE_JOB, "Maximum number of error retries for timer job exceeded. TimerJob will be discarded: " + timerJob.getIdentifier(), null, null);
				return;
			}
			
			try {
				// The pause grows linearly with the attempt number, and this worker thread is held
				// for the whole wait.
				Thread.sleep(timerFactory.getErrorSleepTime() * reExecCounter);
			} catch (InterruptedException e) {
				// interrupted while waiting: keep the flag and stop retrying
				Thread.currentThread().interrupt();
				return;
			}
			
			jobSuccessfull = safeExecuteWithCluster(timerJob);
			// Counts retries only after they have run, so the limit check above compares completed
			// retries.
			reExecCounter++;
		}
	}

    
   
}
