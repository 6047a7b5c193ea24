package emds.epi.decl.server.timer;

import java.util.Calendar;

/**
 * A timing that fires between a start and an end date, on the days of its day mask.
 */
public abstract class PeriodicallyTimerBase extends Timing {

    private static final long serialVersionUID = 1L;

    /**
     * Every day of the week: bit 0 is Monday, bit 6 is Sunday.
     */
    public static final short ALL_DAYS = 127;

    private Calendar startDate;

    private Calendar endDate;

    private short dayMask = ALL_DAYS;

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public short getDayMask() {
        return dayMask;
    }

    public void setDayMask(short dayMask) {
        this.dayMask = dayMask;
    }

    /**
     * @return the text of the dates and day mask
     */
    protected String getPeriodText() {
        return (startDate == null ? "" : String.format(" from %1$tF", startDate))
                + (endDate == null ? "" : String.format(" to %1$tF", endDate)) + " on days " + Integer.toBinaryString(dayMask);
    }
}
