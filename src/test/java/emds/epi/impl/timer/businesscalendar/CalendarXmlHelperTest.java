/*
 * Writes business calendars to XML through CalendarXmlHelper, reads them back in both string and
 * UTF-8 byte form, and checks that the output repeats exactly. Input that is not a list of
 * calendars, including plain text, a foreign root element and an unknown field, must end in
 * ConfigurationException.
 */
package emds.epi.impl.timer.businesscalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarDay;
import emds.epi.decl.server.timer.monitor.data.FixedCalendarEntry;
import emds.epi.decl.server.timer.monitor.data.PeriodicalCalendarEntry;
import emds.epi.decl.server.timer.monitor.data.Timespan;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Business calendars written as XML and read back.
 */
public class CalendarXmlHelperTest {

    /**
     * One calendar holding a fixed and a periodical entry; the ids are set only so the test can
     * show they are not written out.
     */
    private static List<BusinessCalendar> calendars() {
        BusinessCalendar calendar = new BusinessCalendar();
        calendar.setCalendarId("BCAL7");
        calendar.setName("holidays");
        FixedCalendarEntry fixed = new FixedCalendarEntry();
        fixed.setCalendarEntryId("CAL_E1");
        fixed.setName("new year");
        // Arguments are day, zero-based month and year, so this is 1 January 2026.
        fixed.setCalendarDay(new CalendarDay(1, 0, 2026));
        PeriodicalCalendarEntry periodical = new PeriodicalCalendarEntry();
        periodical.setCalendarEntryId("CAL_E2");
        periodical.setName("quarter");
        periodical.setStartDay(new CalendarDay(1, 0, 2026));
        periodical.setEndDay(new CalendarDay(31, 11, 2026));
        periodical.setPeriod(new Timespan(Timespan.Type.MONTH, 3));
        periodical.setOffset(-1);
        calendar.getEntries().addAll(Arrays.asList(fixed, periodical));
        return new ArrayList<>(Arrays.asList(calendar));
    }

    @Test
    public void calendarsReadBackEqualWithoutIds() throws Exception {
        CalendarXmlHelper helper = new CalendarXmlHelper();
        String xml = helper.makeXML(calendars());
        // makeXML writes neither the calendar id nor the entry ids.
        assertFalse(xml.contains("BCAL7"));
        assertFalse(xml.contains("CAL_E"));

        List<BusinessCalendar> read = helper.readXML(xml);
        // Writing the read calendars again gives the same text, so nothing that was written is
        // lost when reading.
        assertEquals(xml, helper.makeXML(read));
        assertEquals("quarter", read.get(0).getEntries().get(1).getName());
        assertEquals(Timespan.Type.MONTH, ((PeriodicalCalendarEntry) read.get(0).getEntries().get(1)).getPeriod().getType());
        // The byte path, decoded as UTF-8, yields the same text as the string path.
        assertEquals(xml, new String(helper.makeXMLBytes(helper.read(helper.makeXMLBytes(read))), StandardCharsets.UTF_8));
    }

    @Test
    public void otherXmlIsAConfigurationError() {
        CalendarXmlHelper helper = new CalendarXmlHelper();
        // A different root element, a root naming a JDK class, and text that is not XML must each
        // be refused with ConfigurationException.
        for (String xml : new String[]{"<timings><timing/></timings>", "<java.lang.ProcessBuilder/>", "not xml"}) {
            try {
                helper.readXML(xml);
                fail(xml);
            } catch (ConfigurationException expected) {
            }
        }
        try {
            // A known root with an unknown element inside a calendar is refused as well.
            helper.read("<list><calendar><unknown/></calendar></list>".getBytes(StandardCharsets.UTF_8));
            fail("an unknown field");
        } catch (ConfigurationException expected) {
        }
    }
}
