/*
 * STAND-IN. The cluster transport that carries commands between the nodes of a cluster is not part
 * of this project and is not rebuilt. This stand-in serves each command in this process, as if it
 * had been delivered: executeClusterCommand serves it once, for the other nodes, and
 * executeNodeCommand once, for the named node. This node is always the master.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.util.Duration;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Stand-in for the cluster service; the attribute "clustermode" ("true" or "false") sets whether
 * cluster mode is active.
 */
public class InProcessClusterService implements ClusterService, ConfigurableObject {

    private static final Logger logger = Logger.getLogger("emds.runtime.cluster");

    private boolean clusterMode;

    @Override
    public void loadConfiguration(ConfigurationElement element) {
        clusterMode = Boolean.parseBoolean(element.getAttribute("clustermode"));
    }

    @Override
    public boolean isClusterModeActive() {
        return clusterMode;
    }

    @Override
    public int getNodeState() {
        return 0;
    }

    @Override
    public <T> List<T> executeClusterCommand(TransientClusterCommand<T> command, Duration timeout) throws EpiBaseException {
        logger.info("cluster command " + command.getClass().getSimpleName() + " served for the other nodes");
        return Collections.singletonList(command.serveMethod());
    }

    @Override
    public <T> T executeNodeCommand(String node, TransientClusterCommand<T> command, Duration timeout) throws EpiBaseException {
        logger.info("cluster command " + command.getClass().getSimpleName() + " served for node " + node);
        return command.serveMethod();
    }
}
