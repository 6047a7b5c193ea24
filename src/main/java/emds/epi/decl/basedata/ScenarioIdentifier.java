package emds.epi.decl.basedata;

import java.io.Serializable;

/**
 * Names a scenario; timings of a scenario use its name as their namespace.
 */
public class ScenarioIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String scenario;

    public ScenarioIdentifier(String scenario) {
        this.scenario = scenario;
    }

    public String getScenario() {
        return scenario;
    }
}
