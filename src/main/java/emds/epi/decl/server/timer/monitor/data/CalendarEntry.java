package emds.epi.decl.server.timer.monitor.data;

import java.io.Serializable;

/**
 * An entry of a business calendar; {@link FixedCalendarEntry} and {@link PeriodicalCalendarEntry}
 * say which days it marks.
 */
public class CalendarEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String calendarEntryId;
    private String name;

    public String getCalendarEntryId() {
        return calendarEntryId;
    }

    public void setCalendarEntryId(String calendarEntryId) {
        this.calendarEntryId = calendarEntryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
