/*
 * Runs a volatile timer's TimerJob, but first lets the cluster decide whether this node fires a
 * globally unique timer. It then uses the same retry loop as the persistent job. A failed run is
 * retried after a linearly growing pause until the TimerFactory's retry count is exceeded, and
 * then the job is discarded. This class does not implement StatefulJob, so Quartz may run
 * overlapping executions of it.
 */
package emds.epi.impl.timer;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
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

@SuppressWarnings("deprecation")
public class QuartzDelegationJobVolatile extends QuartzDelegationJobBase {

	private static Logger logger = Logger.getLogger("emds.runtime.error");
	
	@Override
	public void execute(JobExecutionContext executionContext) throws JobExecutionException {
		// May be null; the cluster check below treats a missing service as running alone.
		ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
		TimerFactory timerFactory = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
		
		JobDataMap jobDataMap = executionContext.getJobDetail().getJobDataMap();
		TimerJob timerJob = (TimerJob)jobDataMap.get(QuartzBaseService.JOB_PROPERTY_EPI);

		boolean jobSuccessfull = false;
		int reExecCounter = 1;
		
		// Takes the server identity before the cluster check, so it is in place for every run and
		// retry.
		SecurityContext.assignAndImpersonateServer();

		
		// The check runs only when all three hold: the service exists, cluster mode is on and the
		// timer is globally unique. Any other case fires locally.
		if(clusterService != null && clusterService.isClusterModeActive() && timerJob.isGloballyUniqueTimer()) {
			// 1: master is a remote node, -1: no master node set
			switch(clusterService.getNodeState()){
			// Returns without error, so Quartz counts the fire as done and the timer does not run
			// on this node.
			case 1: return;
			// Any node state other than 1 or -1 falls through and runs the job here.
			case -1: throw new JobExecutionException("Failed to fire timer. Currently no masternode is set."); 
			}
		}
			
		jobSuccessfull = safeExecuteWithCluster(timerJob);
		while (!jobSuccessfull && timerJob.reExecuteOnError()) {
			// With a retry count of 3, the job is retried after pauses of 1x, 2x and 3x the sleep
			// time, and is discarded when the fourth run fails.
			if(reExecCounter > timerFactory.getErrorRetryCount()) {
				logger.log(Level.SEVERE, "Maximum number of error retries for timer job exceeded. TimerJob {0} will be discared.", timerJob.getIdentifier());
				EventHelper.logException(EventType.ERROR, EventSource.TIMER_SERVICE, TimerActions.SCHEDULE_JOB, "Maximum number of error retries for timer job exceeded. TimerJob will be discarded: " + timerJob.getIdentifier(), null, null);
				return;
			}
			
			try {
				// This worker thread stays blocked for the whole pause.
				Thread.sleep(timerFactory.getErrorSleepTime() * reExecCounter);
			} catch (InterruptedException e) {
				// interrupted while waiting: keep the flag and stop retrying
				Thread.currentThread().interrupt();
				return;
			}
			
			jobSuccessfull = safeExecuteWithCluster(timerJob);
			// Incremented after the run, so the next pause and the limit check use the new attempt
			// number.
			reExecCounter++;
		}
	}

    
   
}
