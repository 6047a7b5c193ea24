/*
 * Wraps a TimerJob in a cluster command whose serveMethod runs it via
 * QuartzDelegationJobBase.safeExecuteJob and answers "OK". It asks for an exception when the
 * target node is missing.
 */
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.timer.TimerJob;

public class ExecuteTimerCommand extends TransientClusterCommand<String>
{	private static final long serialVersionUID = 1L;
	private TimerJob timerJob;
	
	public ExecuteTimerCommand(TimerJob timerJob)
	{
		this.timerJob = timerJob;
	}
	
	public boolean wantExceptionOnMissingNode()
	{
		return true;
	}

	public String serveMethod() throws EpiBaseException
	{
		QuartzDelegationJobBase.safeExecuteJob(timerJob);
		return "OK";
	}
	
}
