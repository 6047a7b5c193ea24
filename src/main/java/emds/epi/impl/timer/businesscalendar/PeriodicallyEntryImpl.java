package emds.epi.impl.timer.businesscalendar;

import emds.epi.decl.server.timer.monitor.data.PeriodicalCalendarEntry;

/**
 * This holds many days, and enrolls them into the Calendar.
 */
public class PeriodicallyEntryImpl extends CalendarEntryImpl
{
  /**
   * The entry we have.
   */
  private PeriodicalCalendarEntry entry;
  /**
   * wether periodically in here
   */
  private boolean isPeriodically;
  
  
  /**
   * Create it with the Periodically entry instance.
   * @param entry
   */
  public PeriodicallyEntryImpl(PeriodicalCalendarEntry entry)
  {
    this.entry = entry;
    isPeriodically = (entry.getPeriod() != null && entry.getPeriod().getValue() > 0);
  }
  
  
  @Override
  public void enrollCalendar(CalendarEnrollment calendarEnrollment, int fromYear, int toYear)
  {
    if (isPeriodically)
    {
      enrollPeriodicallyCalendar(calendarEnrollment, fromYear, toYear);
    }
    else
    {
      enrollCalendarFixed(calendarEnrollment, fromYear, toYear);
    }
  }


  /**
   * Enroll a fixed calendar instance.
   * @param calendarEnrollment
   * @param fromYear
   * @param toYear
   */
  public void enrollCalendarFixed(CalendarEnrollment calendarEnrollment, int fromYear, int toYear)
  {
    int year = entry.getStartDay().getYear();
    if (year >= fromYear && year <= toYear)
    {
      calendarEnrollment.markDayAsUsed(new CalendarDayImpl(entry.getStartDay()), entry);
    }
  }


  /**
   * Enrolls a periodical declaration into the calendars.
   */
  public void enrollPeriodicallyCalendar(CalendarEnrollment calendarEnrollment, int fromYear, int toYear)
  {
    CalendarDayImpl day = new CalendarDayImpl(entry.getStartDay());
    CalendarDayImpl endDay = new CalendarDayImpl(entry.getEndDay());
    
    CalendarDayImpl theDay = day.adjustByOffset(entry.getOffset());
    while ((theDay.getYear() <= toYear))
    {
      if (theDay.getYear() >= fromYear)
      {
        calendarEnrollment.markDayAsUsed(day.adjustByOffset(entry.getOffset()), entry);
      }
      
      day = day.increment(entry.getPeriod());
      theDay = day.adjustByOffset(entry.getOffset());
      if (theDay.isAfter(endDay))
      {
        break;
      }
    }
  }
}
