/*
 * Holds an amount of time as a unit and a count, with a no-argument constructor and setters so it
 * can be built empty, filled field by field and serialized.
 */
package emds.epi.decl.server.timer.monitor.data;

import java.io.Serializable;

/**
 * A number of days, months or years.
 */
public class Timespan implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        DAY, MONTH, YEAR
    }

    /**
     * The type is null until it is set when the no-argument constructor is used; neither field is
     * checked, so a zero or negative count is kept as given.
     */
    private Type type;
    private int value;

    public Timespan() {
    }

    public Timespan(Type type, int value) {
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
