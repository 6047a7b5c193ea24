package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.Duration;

import java.util.List;

/**
 * Moves commands between the nodes of a cluster.
 */
public interface ClusterService {

    boolean isClusterModeActive();

    /**
     * @return 0 when this node is the master, 1 when another node is, -1 when there is none
     */
    int getNodeState();

    /**
     * Serves the command on the other nodes of the cluster.
     *
     * @param timeout how long to wait for the nodes, null for no limit
     * @return the results of the nodes
     */
    <T> List<T> executeClusterCommand(TransientClusterCommand<T> command, Duration timeout) throws EpiBaseException;

    /**
     * Serves the command on the named node.
     *
     * @param timeout how long to wait for the node, null for no limit
     */
    <T> T executeNodeCommand(String node, TransientClusterCommand<T> command, Duration timeout) throws EpiBaseException;
}
