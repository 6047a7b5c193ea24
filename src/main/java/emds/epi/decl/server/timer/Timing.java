package emds.epi.decl.server.timer;

import java.io.Serializable;

/**
 * When a timer job fires.
 */
public abstract class Timing implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;

    /**
     * Limits the days the timing fires on, e.g. a {@link MonthlyConstraint}; null for none.
     */
    private Serializable constraint;

    private boolean preserveEvents;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Serializable getConstraint() {
        return constraint;
    }

    public void setConstraint(Serializable constraint) {
        this.constraint = constraint;
    }

    public boolean isPreserveEvents() {
        return preserveEvents;
    }

    public void setPreserveEvents(boolean preserveEvents) {
        this.preserveEvents = preserveEvents;
    }

    /**
     * @return a readable text of the timing
     */
    public abstract String getTimerText();

    /**
     * @return null when the timing can be run, else the text of its error
     */
    public String validate() {
        if (constraint instanceof MonthlyConstraint) {
            int day = ((MonthlyConstraint) constraint).getDayOfMonth();
            if (day < 1 || day > 31) {
                return "day of month " + day + " is not within 1..31";
            }
        }
        return null;
    }
}
