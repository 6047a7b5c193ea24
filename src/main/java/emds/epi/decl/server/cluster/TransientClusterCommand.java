package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

/**
 * A command that the cluster service carries to other nodes and serves there.
 *
 * @param <T> the result of serving the command
 */
public abstract class TransientClusterCommand<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Runs the command on the node that received it.
     */
    public abstract T serveMethod() throws EpiBaseException;
}
