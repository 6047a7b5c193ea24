/*
 * Sends an error message together with its throwable, at SEVERE level, to the logger named
 * emds.runtime.error.
 */
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes errors to the server log.
 */
public final class LogHelper {

    private static final Logger logger = Logger.getLogger("emds.runtime.error");

    private LogHelper() {
    }

    public static void logError(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }
}
