package emds.util;

import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes server events to the event log, the logger "emds.event".
 */
public final class EventHelper {

    private static final Logger logger = Logger.getLogger("emds.event");

    private EventHelper() {
    }

    /**
     * Writes an event of the type, raised by the source in the action.
     *
     * @param reference what the event concerns, or null
     * @param detail the detail text, e.g. from {@link #createFromThrowable}, or null
     */
    public static void logException(EventType type, EventSource source, Enum<?> action, String message, Object reference,
            String detail) {
        Level level = (type == EventType.ERROR) ? Level.SEVERE : Level.INFO;
        logger.log(level, "{0} {1} {2}: {3}{4}{5}", new Object[]{type, source, action, message,
                reference == null ? "" : " [" + reference + "]", detail == null ? "" : "\n" + detail});
    }

    /**
     * @return the detail text of an error: the text and the stack trace of the throwable
     */
    public static String createFromThrowable(String text, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        return text + ": " + trace;
    }
}
