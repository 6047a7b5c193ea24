/*
 * Holds one Duration and extends Timing directly, so it has no date range or day mask; its text
 * and check cover the delay and then defer to Timing.
 */
package emds.epi.decl.server.timer;

import emds.util.Duration;
import emds.util.TimeUnit;

/**
 * Fires once, after a delay.
 */
public class DelayedTimer extends Timing {

    private static final long serialVersionUID = 1L;

    private Duration delay;

    public DelayedTimer(Duration delay) {
        this.delay = delay;
    }

    public Duration getDelay() {
        return delay;
    }

    /**
     * @return the delay counted in the unit, rounded down
     */
    public long getDelay(TimeUnit unit) {
        // Integer division of the delay's milliseconds by the unit's, so any remainder is dropped.
        return delay.getMillis() / unit.getMillis();
    }

    @Override
    public String getTimerText() {
        return "delayed by " + delay;
    }

    @Override
    public String validate() {
        // The sign is read from getValue, not getMillis, and a delay of zero passes.
        if (delay == null || delay.getValue() < 0) {
            return "the delay is missing or negative";
        }
        return super.validate();
    }
}
