/*
 * Holds a count of one time unit and converts it to milliseconds.
 */
package emds.util;

import java.io.Serializable;

/**
 * A number of time units.
 */
public class Duration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int value;

    private final TimeUnit unit;

    public Duration(int value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public int getValue() {
        return value;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    /**
     * The int value is widened to long before multiplying, so 2 HOUR gives 2 × 3,600,000 =
     * 7,200,000 without int overflow.
     */
    public long getMillis() {
        return value * unit.getMillis();
    }

    @Override
    public String toString() {
        return value + " " + unit;
    }
}
