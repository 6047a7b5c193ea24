package emds.epi.impl.timer.businesscalendar;

import emds.epi.decl.server.timer.monitor.data.CalendarDay;
import emds.epi.decl.server.timer.monitor.data.Timespan;

import java.util.Calendar;
import java.util.Date;

/**
 * An one-day calendar implementation.
 */
public class CalendarDayImpl
{
  /**
   * The Calendar we use internally, to simulate the CalendarDay interface...
   */
  private Calendar  calendar        = null;
  
  
  /**
   * Create this instance, based on a day entry.
   * @param day
   */
  public CalendarDayImpl(CalendarDay day)
  {
    calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(Calendar.DAY_OF_MONTH, day.getDay());
    calendar.set(Calendar.MONTH, day.getMonth());
    calendar.set(Calendar.YEAR, day.getYear());
  }
  
  
  public CalendarDayImpl(Calendar calendar)
  {
    this.calendar = calendar;
  }
  
  
  /**
   * Create this instance, based on a date instance.
   *
   * @param day
   */
  public CalendarDayImpl(Date day)
  {
    calendar = Calendar.getInstance();
    calendar.setTime(day);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }


  /**
   * Get the date instance
   * @return
   */
  public Date getDate()
  {
    return new Date(calendar.getTimeInMillis());
  }


  /**
   * Get the day of year
   * @return
   */
  public int getDayOfYear()
  {
    return calendar.get(Calendar.DAY_OF_YEAR);
  }


  /**
   * Get the year of the day.
   * @return
   */
  public int getYear()
  {
    return calendar.get(Calendar.YEAR);
  }


  /**
   * Get the month of the day.
   * @return
   */
  public int getMonth()
  {
    return calendar.get(Calendar.MONTH);
  }


  /**
   * Increment this day, with a given Timespan instance. Return the new day.
   * @param timespan
   * @return
   */
  public CalendarDayImpl increment(Timespan timespan)
  {
    Calendar clone = Calendar.getInstance();
    clone.clear();
    clone.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
    clone.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
    clone.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
    
    if (timespan != null)
    {
      switch (timespan.getType())
      {
      case DAY:
        clone.add(Calendar.DAY_OF_YEAR, timespan.getValue());
        break;
      case MONTH:
        clone.add(Calendar.MONTH, timespan.getValue());
        break;
      case YEAR:
        clone.add(Calendar.YEAR, timespan.getValue());
        break;
      default:
        break;
      }
    }
    
    return new CalendarDayImpl(clone);
  }
  
  
  /**
   * Return a new instance, adjusted by an offset given in days.
   * @param offset
   * @return
   */
  public CalendarDayImpl adjustByOffset(int offset)
  {
    if (offset == 0)
    {
      return this;
    }
    
    Calendar clone = Calendar.getInstance();
    clone.clear();
    clone.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
    clone.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
    clone.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
    clone.add(Calendar.DAY_OF_MONTH, offset);
    
    return new CalendarDayImpl(clone);
  }
  
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof CalendarDayImpl))
    {
      return false;
    }
    
    CalendarDayImpl other = (CalendarDayImpl) obj;
    return (   other.calendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
            && other.calendar.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)
            && other.calendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR));
  }
  
  
  @Override
  public int hashCode()
  {
    return calendar.get(Calendar.YEAR) << 16 + calendar.get(Calendar.MONTH) << 8 + calendar.get(Calendar.DAY_OF_MONTH);
  }
  
  
  @Override
  public String toString()
  {
    return ":" + calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
  }

  
  /**
   * Check if this day instance is after another day.
   * @param endDay
   * @return
   */
  public boolean isAfter(CalendarDayImpl endDay)
  {
    return calendar.after(endDay.calendar);
  }


  /**
   * Compare this day instance with another day.
   * @param endDay
   * @return
   */
  public int compareTo(CalendarDayImpl endDay)
  {
    return calendar.compareTo(endDay.calendar);
  }
}
