/*
 * Carries the description of a named timing between TimerFactory, TimerService and their callers,
 * such as the result of TimerFactory.getRegisteredTimings and the description under which
 * TimerService.registerTimerJob stores a default timing. The five-argument constructor fills only
 * the identifier, owner and detail fields; timingText and paused stay null and false until their
 * setters run. The no-argument constructor leaves every field unset, for callers that fill it
 * through setters.
 */
package emds.epi.decl.server.timer;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Describes a named timing: its identifier, who owns it, what it drives and whether it is paused.
 */
public class TimingDesc implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The same qualified name that TimerFactory's getTiming, pauseTiming, resumeTiming and
     * removeTiming take.
     */
    private QName identifier;
    private String ownerName;
    private String ownerType;
    private String detailName;
    private String detailType;
    /**
     * Neither constructor sets it, so it stays null until setTimingText is called.
     */
    private String timingText;
    /**
     * Nothing in this class keeps it in step with TimerFactory.isPaused; it holds whatever a
     * caller last set.
     */
    private boolean paused;

    public TimingDesc() {
    }

    public TimingDesc(QName identifier, String ownerName, String ownerType, String detailName, String detailType) {
        this.identifier = identifier;
        this.ownerName = ownerName;
        this.ownerType = ownerType;
        this.detailName = detailName;
        this.detailType = detailType;
    }

    public QName getIdentifier() {
        return identifier;
    }

    public void setIdentifier(QName identifier) {
        this.identifier = identifier;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public String getDetailName() {
        return detailName;
    }

    public void setDetailName(String detailName) {
        this.detailName = detailName;
    }

    public String getDetailType() {
        return detailType;
    }

    public void setDetailType(String detailType) {
        this.detailType = detailType;
    }

    public String getTimingText() {
        return timingText;
    }

    public void setTimingText(String timingText) {
        this.timingText = timingText;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
