package emds.epi.impl.timer.businesscalendar;

import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarEntry;
import emds.epi.decl.server.timer.monitor.data.FixedCalendarEntry;
import emds.epi.decl.server.timer.monitor.data.PeriodicalCalendarEntry;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This just optimizes the Calendar and just maintains which day is active or not.
 * This allows fast lookups if a Date is an active day or not.
 */
public class BusinessCalendarImpl implements CalendarEnrollment
{
  /**
   * Thus map the YEAR to the bit set, with every day set.
   */
  private Map<Integer, BitSet> days                = new HashMap<>();
  /**
   * The dictionary of calendar implementations we have.
   */
  private List<CalendarEntryImpl>  impls             = new ArrayList<>();
  /**
   * From which year on's our calendar days were created?
   */
  private int                 lowerFromYear       = Integer.MAX_VALUE;
  /**
   * to which year on's our calendar days were created?
   */
  private int                 upperEndYeaer       = Integer.MIN_VALUE;
  /**
   * The enrollment interface that is given to the calendar entries
   * whenever years are enrolled.
   */
  private CalendarEnrollment  enrollment;
  
  
  /**
   * Create a calendar implementation, based on the calendar.
   * @param businessCalendar
   */
  public BusinessCalendarImpl(BusinessCalendar businessCalendar)
  {
    this(null, businessCalendar);
  }
  
  
  /**
   * Create a calendar implementation, based on the calendar. We can specify a topmost implementation.
   * @param enrollment the upper implementation for the enroll method.
   * @param businessCalendar
   */
  public BusinessCalendarImpl(CalendarEnrollment enrollment, BusinessCalendar businessCalendar)
  {
    this.enrollment = (enrollment != null) ? enrollment : this;
    for (CalendarEntry entry : businessCalendar.getEntries())
    {
      impls.add(createCalendar(entry));
    }

    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    enrolToDate(currentYear - 2, currentYear + 3);
  }


  /**
   * Create a calendar based on the calendar entry instance
   * @param entry
   * @return
   */
  private CalendarEntryImpl createCalendar(CalendarEntry entry)
  {
    if (entry instanceof PeriodicalCalendarEntry)
    {
      return new PeriodicallyEntryImpl((PeriodicalCalendarEntry) entry);
    }
    else if (entry instanceof FixedCalendarEntry)
    {
      return new FixedEntryImpl((FixedCalendarEntry) entry);
    }
    return null;
  }


  /**
   * Check if a day is defined as "available"
   * @param date
   * @return
   */
  public boolean isDayAvailable(Date date)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(date.getTime());
    return isDayAvailable(cal);
  }


  /**
   * Check if a day is defined as "available"
   * @param calendar
   * @return
   */
  public synchronized boolean isDayAvailable(Calendar calendar)
  {
    int year = calendar.get(Calendar.YEAR);
    int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
    if (year < lowerFromYear)
    {
      enrolToDate(year, lowerFromYear - 1);
    }
    
    if (year > upperEndYeaer)
    {
      enrolToDate(upperEndYeaer + 1, year);
    }
    
    BitSet container = days.get(year);
    if (container == null)
    {
      return false;
    }
    
    return container.get(dayOfYear);
  }


  /**
   * We implement the interface which is needed by the enrollment classes.
   */
  @Override
  public void markDayAsUsed(CalendarDayImpl calendarDay, CalendarEntry entry)
  {
    int year = calendarDay.getYear();
    int dayOfYear = calendarDay.getDayOfYear();
    if (!days.containsKey(year))
    {
      days.put(year, new BitSet());
    }
    
    BitSet dayList = days.get(year);
    dayList.set(dayOfYear);
  }


  /**
   * And we enroll all dates into the business calendar.
   */
  private void enrolToDate(int fromYear, int toYear)
  {
    for (CalendarEntryImpl entryImpl : impls)
    {
      entryImpl.enrollCalendar(enrollment, fromYear, toYear);
    }
    
    if (fromYear < lowerFromYear)
    {
      lowerFromYear = fromYear;
    }
    
    if (upperEndYeaer < toYear)
    {
      upperEndYeaer = toYear;
    }
  }
}
