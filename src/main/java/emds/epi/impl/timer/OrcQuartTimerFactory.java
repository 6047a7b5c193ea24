/*
 * Builds a named Quartz SimpleTrigger from a Timing.
 */
package emds.epi.impl.timer;

import emds.epi.decl.server.timer.Timing;

import org.quartz.SimpleTrigger;

public interface OrcQuartTimerFactory  {

    public SimpleTrigger createQuartzTrigger(String  name, Timing timing);
    
}
