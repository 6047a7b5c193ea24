package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * Told of the server's actions, such as "STARTUP" and "SHUTDOWN".
 */
public interface ServerActionListener {

    void notifyServerAction(String action, Map<String, Object> details, DeploymentManager deploymentManager) throws EpiBaseException;
}
