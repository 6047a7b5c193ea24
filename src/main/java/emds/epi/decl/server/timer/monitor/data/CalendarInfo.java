/*
 * Holds only the id and name of a business calendar, the form getBusinessCalendars returns; the
 * full calendar with its entries is fetched by that id.
 */
package emds.epi.decl.server.timer.monitor.data;

import java.io.Serializable;

/**
 * The id and name of a business calendar, without its entries.
 */
public class CalendarInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String calendarId;
    private String name;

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
}
