/*
 * Adds one CalendarDay to the inherited id and name; nothing here checks that day.
 */
package emds.epi.decl.server.timer.monitor.data;

/**
 * Marks one day.
 */
public class FixedCalendarEntry extends CalendarEntry {

    private static final long serialVersionUID = 1L;

    private CalendarDay calendarDay;

    public CalendarDay getCalendarDay() {
        return calendarDay;
    }

    public void setCalendarDay(CalendarDay calendarDay) {
        this.calendarDay = calendarDay;
    }
}
