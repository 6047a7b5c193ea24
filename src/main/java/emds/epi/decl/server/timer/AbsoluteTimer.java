/*
 * Holds a time of day and takes its date range and day mask from PeriodicallyTimerBase;
 * getTimerText and validate each deal with this class's field first and then add the inherited
 * part.
 */
package emds.epi.decl.server.timer;

import java.util.Calendar;

/**
 * Fires every day at its execution time of day.
 */
public class AbsoluteTimer extends PeriodicallyTimerBase {

    private static final long serialVersionUID = 1L;

    private Calendar executionTime;

    public AbsoluteTimer(Calendar executionTime) {
        this.executionTime = executionTime;
    }

    public Calendar getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Calendar executionTime) {
        this.executionTime = executionTime;
    }

    @Override
    public String getTimerText() {
        // %1$tT prints the calendar's hour, minute and second as HH:MM:SS, so a time of 14:30
        // gives "daily at 14:30:00" followed by the period text.
        return String.format("daily at %1$tT", executionTime) + getPeriodText();
    }

    @Override
    public String validate() {
        // Only when the time is set does the inherited constraint check run.
        if (executionTime == null) {
            return "the execution time is missing";
        }
        return super.validate();
    }
}
