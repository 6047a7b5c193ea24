package emds.epi.impl.timer.businesscalendar;

/**
 * Base class for the implementations of the calendar entries, i.e.
 * PeriodicalCalendarEntry or FixedCalendarEntry.
 */
public abstract class CalendarEntryImpl
{
  /**
   * Enroll the calendar instances.
   * @param calendarEnrollment
   * @param fromYear
   * @param toYear
   */
  public abstract void enrollCalendar(CalendarEnrollment calendarEnrollment, int fromYear, int toYear);
}
