/*
 * Holds a day, month and year as plain ints with no range checks; the no-argument constructor
 * leaves all three at 0.
 */
package emds.epi.decl.server.timer.monitor.data;

import java.io.Serializable;

/**
 * A day of a calendar; the month is counted from 0.
 */
public class CalendarDay implements Serializable {

    private static final long serialVersionUID = 1L;

    private int day;
    /**
     * Counted from 0, so the twelfth month is stored as 11.
     */
    private int month;
    private int year;

    public CalendarDay() {
    }

    public CalendarDay(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
