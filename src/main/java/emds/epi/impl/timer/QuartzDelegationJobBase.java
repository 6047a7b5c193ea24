package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.timer.TimerActions;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.EventHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.StatefulJob;

/**
 * Delegates execution of the timer into that invoker.
 */
public abstract class QuartzDelegationJobBase implements StatefulJob {
    private static Logger logger = Logger.getLogger("emds.runtime.error");

    /**
     * Safe and guarded execute. Never throw exceptions.
     *
     * @param timerJob
     * @return Returns true if succeeded, false on failure
     */
    static public boolean safeExecuteJob(TimerJob timerJob) {
        // Runs the job in a fresh runtime context under the server identity. It commits on
        // success, and any throwable rolls back and yields false. The context is closed and the
        // server identity freed on every path.
        RuntimeContextHandle contextHandle = null;
        try {
            contextHandle = RuntimeContext.createContext(false);
            SecurityContext.assignAndImpersonateServer();
            logger.log(Level.INFO, "Timer job {0}: start", timerJob.getIdentifier());
            // Serialize executions of the same job
            synchronized (timerJob) {
                timerJob.execute();
            }
            logger.log(Level.INFO, "Timer job {0}: end", timerJob.getIdentifier());
            contextHandle.commit();
        } catch (EpiBaseException e) {
            logger.log(Level.SEVERE, "QuartzDelegationJob. Job will be rescheduled", e);
            EventHelper.logException(EventType.ERROR, EventSource.TIMER_SERVICE, TimerActions.SCHEDULE_JOB, "Execution of timer job", null, EventHelper.createFromThrowable("execute timer job", e));
            contextHandle.rollback();
            return false;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "QuartzDelegationJob", e);
            EventHelper.logException(EventType.ERROR, EventSource.TIMER_SERVICE, TimerActions.SCHEDULE_JOB, "internal server error during execution of timer job", null, EventHelper.createFromThrowable("execute timer job", e));
            contextHandle.rollback();
            return false;
        } finally {
            contextHandle.close();
            SecurityContext.freeSecurityContext();
        }
        return true;
    }

    /**
     * Safe guarded execute when working in a cluster environment.
     * If the job does not belong to the own node is will be transported to that node using
     * the cluster environment. Otherwise, the job is executed locally.
     *
     * @return Returns true on success, otherwise false.
     */
    static public boolean safeExecuteWithCluster(TimerJob timerJob) {
        RuntimeContextHandle contextHandle = null;
        // Without a cluster service, with cluster mode off, or with no or the own target node, the
        // job runs locally.
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        try {
            contextHandle = RuntimeContext.createContext(false);
            if (clusterService != null && clusterService.isClusterModeActive()) {
                String targetNode = timerJob.inferTargetNode();
                if (targetNode != null && !targetNode.equals(BaseNodeData.getNodeId())) {
                    /* job does not belong to this node */
                    clusterService.executeNodeCommand(targetNode, new ExecuteTimerCommand(timerJob), null);
                    return true;
                }
            }
            // The routing context is committed and closed before safeExecuteJob opens its own
            // context for the actual run.
            contextHandle.commit();
        } catch (EpiBaseException e) {
            logger.log(Level.SEVERE, "QuartzDelegationJob. Job will be rescheduled", e);
            EventHelper.logException(EventType.ERROR, EventSource.TIMER_SERVICE, TimerActions.SCHEDULE_JOB, "Execution of timer job", null, EventHelper.createFromThrowable("execute timer job", e));
            contextHandle.rollback();
            return false;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "QuartzDelegationJob", e);
            EventHelper.logException(EventType.ERROR, EventSource.TIMER_SERVICE, TimerActions.SCHEDULE_JOB, "internal server error during execution of timer job", null, EventHelper.createFromThrowable("execute timer job", e));
            contextHandle.rollback();
            return false;
        } finally {
            contextHandle.close();
        }
        return safeExecuteJob(timerJob);
    }
}
