package emds.util;

/**
 * Units of a {@link Duration}. Stored by ordinal, so new units go at the end.
 */
public enum TimeUnit {
    MILLISECOND(1L), SECOND(1000L), MINUTE(60000L), HOUR(3600000L), DAY(86400000L);

    private final long millis;

    TimeUnit(long millis) {
        this.millis = millis;
    }

    /**
     * @return the milliseconds of one unit
     */
    public long getMillis() {
        return millis;
    }
}
