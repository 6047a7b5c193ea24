package emds.epi.decl.server.timer;

import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.Calendar;

/**
 * Fires a number of times at an interval, inside a daily time slot.
 */
public class PeriodicallyTimer extends PeriodicallyTimerBase {

    private static final long serialVersionUID = 1L;

    /**
     * The number of firings; -1 for no limit.
     */
    private int repeatCount;

    private Duration repeatInterval;

    /**
     * Start and end of the daily slot; only their time of day counts, null for the whole day.
     */
    private Calendar timeBegin;

    private Calendar timeEnd;

    public PeriodicallyTimer(String description, Calendar startDate, Calendar endDate, int repeatCount,
            Duration repeatInterval, short dayMask, Calendar timeBegin, Calendar timeEnd) {
        setDescription(description);
        setStartDate(startDate);
        setEndDate(endDate);
        setDayMask(dayMask);
        this.repeatCount = repeatCount;
        this.repeatInterval = repeatInterval;
        this.timeBegin = timeBegin;
        this.timeEnd = timeEnd;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public Duration getRepeatInterval() {
        return repeatInterval;
    }

    /**
     * @return the interval counted in the unit, rounded down
     */
    public long getRepeatInterval(TimeUnit unit) {
        return repeatInterval.getMillis() / unit.getMillis();
    }

    public Calendar getTimeBegin() {
        return timeBegin;
    }

    public Calendar getTimeEnd() {
        return timeEnd;
    }

    @Override
    public String getTimerText() {
        return (repeatCount == -1 ? "always" : repeatCount + " times") + " every " + repeatInterval
                + (timeBegin == null ? "" : String.format(" from %1$tT", timeBegin))
                + (timeEnd == null ? "" : String.format(" until %1$tT", timeEnd)) + getPeriodText();
    }

    @Override
    public String validate() {
        if (repeatInterval == null || repeatInterval.getMillis() <= 0) {
            return "the repeat interval is not positive";
        }
        if (repeatCount != -1 && repeatCount < 1) {
            return "the repeat count " + repeatCount + " is neither -1 nor at least 1";
        }
        return super.validate();
    }
}
