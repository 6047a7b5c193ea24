package emds.epi.decl.server.timer.monitor.data;

/**
 * Marks a day every period from the start day to the end day, each moved by the offset in days.
 */
public class PeriodicalCalendarEntry extends CalendarEntry {

    private static final long serialVersionUID = 1L;

    private CalendarDay startDay;
    private CalendarDay endDay;
    private Timespan period;
    private int offset;

    public CalendarDay getStartDay() {
        return startDay;
    }

    public void setStartDay(CalendarDay startDay) {
        this.startDay = startDay;
    }

    public CalendarDay getEndDay() {
        return endDay;
    }

    public void setEndDay(CalendarDay endDay) {
        this.endDay = endDay;
    }

    public Timespan getPeriod() {
        return period;
    }

    public void setPeriod(Timespan period) {
        this.period = period;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
