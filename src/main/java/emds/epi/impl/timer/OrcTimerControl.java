/*
 * Lets a trigger prepare, with a Quartz calendar, before resuming.
 */
package emds.epi.impl.timer;

import org.quartz.Calendar;

public interface OrcTimerControl {
 
    public void prepraeTimerBeforeResume(Calendar calendar);
    
}
