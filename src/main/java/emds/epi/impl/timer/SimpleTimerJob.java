package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.timer.TimerJob;

/**
 * <p>Description: a simple timer job </p>
 */
public class SimpleTimerJob implements TimerJob {

    /** serial version ID */
    private static final long serialVersionUID = 1L;

    /** some name */
    String name;

    /** job id */
    String id;

    /**
     * simple constructor
     * @param name the name of the timer
     */
    public SimpleTimerJob(String name) {
        this.name = name;
        // The id comes from the generator, not from name, so two jobs with the same name still get
        // their own identifiers.
        this.id = TimerJobIDGenerator.generateID("SIMPLE_TIMER");
    }

    /**
     * Implementation of Timer job interface
     * @throws EpiBaseException --
     */
    public void execute() throws EpiBaseException {
        // Writes only to standard error and has no other effect.
        System.err.println("Execute: "+name);
    }

    /** lets the graph identify the task */
    public String getIdentifier() {
        return id;
    }

    /** rather obsolete... but works */
    public String getDescription() {
        return "Simple Timer Job";
    }

    /** indicates for a delayed event, if it shall be reexecuted */
    public boolean reExecuteOnError() {
        // True asks for the job to be run again after an error.
        return true;
    }

    /** clustered features */
    public boolean isBoundToOriginalNode() {
        return false;
    }

    /** infers target node. Defaults to NULL for running anywhere except if bound to original node */
    public String inferTargetNode() {
        // Null leaves the target node open, consistent with not being bound to the original node.
        return null;
    }

    /** indicates for a timer, if it shall be globally unique (will only be executed once) */
    public boolean isGloballyUniqueTimer() {
        return false;
    }


}
