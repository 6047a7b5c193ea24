/*
 * Bundles what identifies a timing and how it is shown into one serializable value. All fields are
 * final and are set once by the only constructor, and there are no setters, so an instance never
 * changes after it is built. Nothing is null-checked, so any field but the paused flag can be
 * null.
 */
package emds.epi.decl.server.timer.monitor.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;

/**
 * What the administration shows of a named timing.
 */
public class TimingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Names the server node the timing belongs to, as a string taken as given.
     */
    private final String nodeId;
    private final ScenarioIdentifier scenario;
    private final String identifier;
    private final String ownerName;
    private final String ownerType;
    private final String detailName;
    private final String detailType;
    /**
     * Holds the timing already rendered as text, so a reader needs no access to the timing itself.
     */
    private final String timingText;
    /**
     * Is a primitive, so unlike the other fields it always has a value.
     */
    private final boolean paused;

    public TimingInfo(String nodeId, ScenarioIdentifier scenario, String identifier, String ownerName, String ownerType,
            String detailName, String detailType, String timingText, boolean paused) {
        this.nodeId = nodeId;
        this.scenario = scenario;
        this.identifier = identifier;
        this.ownerName = ownerName;
        this.ownerType = ownerType;
        this.detailName = detailName;
        this.detailType = detailType;
        this.timingText = timingText;
        this.paused = paused;
    }

    public String getNodeId() {
        return nodeId;
    }

    public ScenarioIdentifier getScenario() {
        return scenario;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getDetailName() {
        return detailName;
    }

    public String getDetailType() {
        return detailType;
    }

    public String getTimingText() {
        return timingText;
    }

    public boolean isPaused() {
        return paused;
    }
}
