package emds.epi.impl.baseservice;

import emds.epi.decl.basedata.ScenarioIdentifier;

/**
 * Data of the node this server runs as.
 */
public final class BaseNodeData {

    private static volatile String nodeId = "node1";

    private BaseNodeData() {
    }

    public static String getNodeId() {
        return nodeId;
    }

    /**
     * Set from the server configuration when the server starts.
     */
    public static void setNodeId(String id) {
        nodeId = id;
    }

    public static ScenarioIdentifier createScenarioIdentifier(String scenario) {
        return new ScenarioIdentifier(scenario);
    }
}
