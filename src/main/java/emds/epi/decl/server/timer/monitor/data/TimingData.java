/*
 * Carries one timing as plain ints, shorts and dates, so it can be serialized and edited without
 * the timing classes themselves. Each field has a getter and setter pair and nothing is validated
 * or cross-checked, so which fields matter for a given type code is left to the code that fills
 * and reads it. Kinds and units are int codes, and the weekdays are a bit set.
 */
package emds.epi.decl.server.timer.monitor.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A timing flattened into plain values for the administration.
 */
public class TimingData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the description of the timing */
    private String description;
    /** 0 delayed, 1 absolute, 2 periodically */
    private int type;
    /** 0 none, 1 monthly */
    private int constraint;
    private int dayOfMonth;
    private int delayValue;
    /** ordinal of the emds.util.TimeUnit of the delay */
    private int delayUnit;
    private Date startDate;
    private Date endDate;
    /** bit 0 Monday .. bit 6 Sunday */
    private short dayMask = 127;
    /** execution time of an absolute timing */
    private Date time;
    private Date timeBegin;
    private Date timeEnd;
    private int repeatCount;
    private int repeatIntervalValue;
    /** ordinal of the emds.util.TimeUnit of the interval */
    private int repeatIntervalUnit;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getConstraint() {
        return constraint;
    }

    public void setConstraint(int constraint) {
        this.constraint = constraint;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getDelayValue() {
        return delayValue;
    }

    public void setDelayValue(int delayValue) {
        this.delayValue = delayValue;
    }

    public int getDelayUnit() {
        return delayUnit;
    }

    public void setDelayUnit(int delayUnit) {
        this.delayUnit = delayUnit;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public short getDayMask() {
        return dayMask;
    }

    public void setDayMask(short dayMask) {
        this.dayMask = dayMask;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getTimeBegin() {
        return timeBegin;
    }

    public void setTimeBegin(Date timeBegin) {
        this.timeBegin = timeBegin;
    }

    public Date getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getRepeatIntervalValue() {
        return repeatIntervalValue;
    }

    public void setRepeatIntervalValue(int repeatIntervalValue) {
        this.repeatIntervalValue = repeatIntervalValue;
    }

    public int getRepeatIntervalUnit() {
        return repeatIntervalUnit;
    }

    public void setRepeatIntervalUnit(int repeatIntervalUnit) {
        this.repeatIntervalUnit = repeatIntervalUnit;
    }
}
