package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

/**
 * Work that a timer runs when it fires.
 */
public interface TimerJob extends Serializable {

    void execute() throws EpiBaseException;

    /**
     * @return the identifier the job is registered under; unique among the registered jobs
     */
    String getIdentifier();

    String getDescription();

    /**
     * @return true when a failed run is run again
     */
    boolean reExecuteOnError();

    boolean isBoundToOriginalNode();

    /**
     * @return the node the job must run on, or null for any node
     */
    String inferTargetNode();

    /**
     * @return true when the job runs on one node of the cluster only, the master
     */
    boolean isGloballyUniqueTimer();
}
