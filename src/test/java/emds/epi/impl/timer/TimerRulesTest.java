/*
 * Checks that run without a server. validate returns null for a timing that can run and non-null
 * otherwise, with the boundaries traced case by case. A timer factory configuration lacking a
 * persistence element is refused with ConfigurationException, though the error behaviour read
 * before the refusal stays set.
 */
package emds.epi.impl.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.timer.AbsoluteTimer;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.MonthlyConstraint;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

/**
 * What a timing must hold, and what the timer service's configuration must name.
 */
public class TimerRulesTest {

    /**
     * Day mask 127 sets all seven low bits, so no weekday is excluded.
     */
    private static PeriodicallyTimer periodically(int count, Duration interval) {
        return new PeriodicallyTimer("v", null, null, count, interval, (short) 127, null, null);
    }

    @Test
    public void validateRejectsOnlyWhatCannotRun() {
        // A zero delay is valid; a negative or missing delay is not.
        assertNull(new DelayedTimer(new Duration(0, TimeUnit.SECOND)).validate());
        assertNotNull(new DelayedTimer(new Duration(-1, TimeUnit.SECOND)).validate());
        assertNotNull(new DelayedTimer(null).validate());

        Duration minute = new Duration(1, TimeUnit.MINUTE);
        // Count -1 means unbounded and positive counts are valid; 0 and -2 are not, and neither is
        // a zero or missing interval.
        assertNull(periodically(-1, minute).validate());
        assertNull(periodically(1, minute).validate());
        assertNotNull(periodically(0, minute).validate());
        assertNotNull(periodically(-2, minute).validate());
        assertNotNull(periodically(3, new Duration(0, TimeUnit.SECOND)).validate());
        assertNotNull(periodically(3, null).validate());

        assertNull(new AbsoluteTimer(Calendar.getInstance()).validate());
        assertNotNull(new AbsoluteTimer(null).validate());

        // 0 and 32 lie outside a month, and 1 and 31 are its bounds; only the last two pass.
        for (int day : new int[]{0, 1, 31, 32}) {
            AbsoluteTimer timing = new AbsoluteTimer(Calendar.getInstance());
            MonthlyConstraint constraint = new MonthlyConstraint();
            constraint.setDayOfMonth(day);
            timing.setConstraint(constraint);
            assertEquals("day " + day, day >= 1 && day <= 31, timing.validate() == null);
        }
    }

    @Test
    public void configurationWithoutPersistenceIsRefused() throws Exception {
        File file = new File("target/test-data/no-persistence.xml");
        file.getParentFile().mkdirs();
        // Holds an error_behaviour element but no persistence element.
        Files.write(file.toPath(), "<service><error_behaviour retries=\"2\" sleeptime=\"10\"/></service>"
                .getBytes(StandardCharsets.UTF_8));
        TimerFactoryImpl factory = new TimerFactoryImpl();
        try {
            factory.loadConfiguration(ConfigurationElement.read(file));
            fail("persistence is mandatory");
        } catch (ConfigurationException expected) {
            assertEquals("The timer service configuration has no persistence element", expected.getMessage());
        }
        // The retry count of 2 was read before the refusal and is kept.
        assertEquals(2, factory.getErrorRetryCount());
    }
}
