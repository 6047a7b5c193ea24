package emds.epi.impl.timer;

import java.util.UUID;

/**
 * Makes timer job identifiers. They are random UUIDs behind the prefix, so they stay unique across
 * restarts, also beside the identifiers that persistent jobs keep in the database.
 */
public final class TimerJobIDGenerator {

    private TimerJobIDGenerator() {
    }

    public static String generateID(String prefix) {
        return prefix + "_" + UUID.randomUUID();
    }
}
