package emds.epi.decl.server.timer;

import java.io.Serializable;

/**
 * Lets a timing fire only on one day of the month.
 */
public class MonthlyConstraint implements Serializable {

    private static final long serialVersionUID = 1L;

    private int dayOfMonth;

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }
}
