package emds.epi.impl.timer.businesscalendar;

import emds.epi.decl.server.timer.monitor.data.CalendarEntry;

/**
 * The callback used to mark a day as used by a calendar entry.
 */
public interface CalendarEnrollment
{
  public void markDayAsUsed(CalendarDayImpl calendarDay, CalendarEntry entry);
}
