/*
 * Checks TimeUtility's day and instant comparisons, its millisecond-of-day arithmetic and its
 * daylight-saving check, and how LocalizedStringRepository fills placeholders and falls back to
 * the key.
 */
package emds.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The rules of the time arithmetic and the texts.
 */
public class UtilRulesTest {

    @Test
    public void dateBeforeComparesDaysAndTimeBeforeComparesInstants() {
        Calendar morning = new GregorianCalendar(2026, Calendar.MARCH, 3, 8, 0);
        Calendar evening = new GregorianCalendar(2026, Calendar.MARCH, 3, 20, 0);
        Calendar lastYear = new GregorianCalendar(2025, Calendar.DECEMBER, 31, 23, 0);
        // Both times fall on the same day, so isDateBefore is false although 8:00 comes before
        // 20:00.
        assertFalse(TimeUtility.isDateBefore(morning, evening));
        assertTrue(TimeUtility.isTimeBefore(morning, evening));
        assertTrue(TimeUtility.isDateBefore(lastYear, morning));
        assertFalse(TimeUtility.isDateBefore(morning, lastYear));
    }

    @Test
    public void millisecondsOfTheDaySplitIntoTheirParts() {
        long millis = TimeUtility.makeMilliSecondsFromMidnight(new GregorianCalendar(2026, 0, 1, 8, 30, 15));
        // 8 h, 30 min and 15 s give 28 800 000 + 1 800 000 + 15 000 = 30 615 000 ms.
        assertEquals(30615000L, millis);
        assertEquals(millis + 7, TimeUtility.makeMilliSecondsFromMidnight(8, 30, 15, 7));
        assertEquals(8, TimeUtility.getHour(millis));
        assertEquals(30, TimeUtility.getMinute(millis));
        assertEquals(15, TimeUtility.getSeconds(millis));
    }

    @Test
    public void daylightSavingIsSeenWhereTheHourDoesNotExist() {
        // In Europe/Berlin, clocks jump from 2:00 to 3:00 on 29 March 2026, so 2:30 does not exist
        // that day but does on the next.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Berlin"));
        cal.clear();
        cal.set(2026, Calendar.MARCH, 29, 2, 30);
        assertTrue(TimeUtility.isDaylightSaving(cal, 2));
        cal.set(2026, Calendar.MARCH, 30, 2, 30);
        assertFalse(TimeUtility.isDaylightSaving(cal, 2));
    }

    @Test
    public void textsFillTheirPlacesAndFallBackToTheKey() {
        assertEquals("A timer with the identifier job-7 is already registered",
                LocalizedStringRepository.get("exception.timer_with_identifier_{0}_already_registered", new Object[]{"job-7"}));
        // An unknown key comes back unchanged, keeping both its placeholder and its apostrophe.
        assertEquals("no.such_{0}_key'x", LocalizedStringRepository.get("no.such_{0}_key'x"));
        // With arguments, an unknown key still gets its placeholder filled, and the apostrophe
        // stays.
        assertEquals("no.such_7_key'x", LocalizedStringRepository.get("no.such_{0}_key'x", new Object[]{7}));
    }
}
