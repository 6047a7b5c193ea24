package emds.epi.decl.server.cluster;

/**
 * A service that spreads its changes over the cluster and holds a local service that does the work
 * on this node.
 */
public interface LocalClusterService<T> {

    T getLocalService();
}
