package emds.epi.impl.timer.businesscalendar;

import emds.epi.decl.server.timer.monitor.data.FixedCalendarEntry;

/**
 * We define, that the FixedEntry implementation is only holding one day.
 */
public class FixedEntryImpl extends CalendarEntryImpl
{
  /**
   * We just have one day
   */
  private FixedCalendarEntry fixed;
  
  
  /**
   * Create the entry.
   * @param fixed
   */
  public FixedEntryImpl(FixedCalendarEntry fixed)
  {
    this.fixed = fixed;
  }
  
  
  /**
   * Enroll, but only if the day is from the year declared.
   */
  @Override
  public void enrollCalendar(CalendarEnrollment calendarEnrollment, int fromYear, int toYear)
  {
    int year = fixed.getCalendarDay().getYear();
    if (year >= fromYear && year <= toYear)
    {
      calendarEnrollment.markDayAsUsed(new CalendarDayImpl(fixed.getCalendarDay()), fixed);
    }
  }
}
