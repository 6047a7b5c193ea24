package emds.epi.impl.timer.businesscalendar;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarEntry;
import emds.epi.decl.server.timer.monitor.data.FixedCalendarEntry;
import emds.epi.decl.server.timer.monitor.data.PeriodicalCalendarEntry;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper to make and read XML strings of business calendars.
 *
 */
public class CalendarXmlHelper
{
  /**
   * The fixed XML header.
   */
  private static final String       XML_HEADER        = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";


  
  /** 
   * Just to quickly initialize the dictionary, and tell the XStream driver which is the appropriate element 
   */
  private static Map<Class<?>, String>  aliases           = new HashMap<>();
    
  /**
   * The parser we use for the parsing.
   */
  private XStream                   xStream         = null;
  
  
  
  static
  {
    aliases.put(BusinessCalendar.class, "calendar");
    aliases.put(CalendarEntry.class, "entry");
    aliases.put(FixedCalendarEntry.class, "fixed");
    aliases.put(PeriodicalCalendarEntry.class, "periodical");
  }


  /**
   * Create the XStream instance and register the aliases.
   */
  public CalendarXmlHelper()
  {
    xStream = new XStream(new DomDriver());
    xStream.addPermission(NoTypePermission.NONE);
    xStream.addPermission(NullPermission.NULL);
    xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    xStream.addPermission(ArrayTypePermission.ARRAYS);
    xStream.allowTypeHierarchy(Collection.class);
    xStream.allowTypeHierarchy(Map.class);
    xStream.allowTypes(new Class[] { String.class, Date.class });
    xStream.allowTypesByWildcard(new String[] { BusinessCalendar.class.getPackage().getName() + ".**" });
    for (Class<?> current : aliases.keySet())
    {
      xStream.alias(aliases.get(current), current);
    }

    xStream.omitField(BusinessCalendar.class, "calendarId");
    xStream.omitField(CalendarEntry.class, "calendarEntryId");
  }


  /**
   * Make the XML String
   * @param calendars
   * @return
   */
  public String makeXML(List<BusinessCalendar> calendars)
  {
    return XML_HEADER + xStream.toXML(calendars);
  }


  /**
   * Get the data as byte array.
   */
  public byte[] makeXMLBytes(List<BusinessCalendar> calendars)
  {
    return makeXML(calendars).getBytes(StandardCharsets.UTF_8);
  }


  /**
   * Read the XML String and return the BusinessCalendar list, read from the String.
   * @param xml
   * @return
   * @throws ConfigurationException
   */
  public List<BusinessCalendar> readXML(String xml) throws ConfigurationException
  {
    try
    {
      return (List<BusinessCalendar>) xStream.fromXML(xml);
    }
    catch (XStreamException e)
    {
      throw new ConfigurationException(e);
    }
  }


  /**
   * Read in some bytes, and return the BusinessCalendar list read from the XML in the byte array.
   * @param data
   * @return
   * @throws ConfigurationException
   */
  public List<BusinessCalendar> read(byte[] data) throws ConfigurationException
  {
    try
    {
      return (List<BusinessCalendar>) xStream.fromXML(new ByteArrayInputStream(data));
    }
    catch (XStreamException e)
    {
      throw new ConfigurationException(e);
    }
  }
}
