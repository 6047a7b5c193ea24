/*
 * Serializable holder of a calendar's id, name and entry list; CalendarInfo carries the same id
 * and name without the entries.
 */
package emds.epi.decl.server.timer.monitor.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of calendar entries that mark days.
 */
public class BusinessCalendar implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until a save gives the calendar an id, as TimerFactory.saveBusinessCalendar describes.
     */
    private String calendarId;
    private String name;
    /**
     * Starts as an empty list, and the getter hands out this list itself, so adding to it changes
     * the calendar.
     */
    private List<CalendarEntry> entries = new ArrayList<>();

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CalendarEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<CalendarEntry> entries) {
        this.entries = entries;
    }
}
