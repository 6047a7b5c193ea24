package emds.epi.decl.server.sync;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.Duration;

/**
 * Locks of a runtime context, held until the context ends.
 */
public interface LockingRequisition {

    /**
     * Takes the lock of the name in the scope. Another context holding it makes this one wait up to
     * the duration, then fail.
     *
     * @param exclusive true for an exclusive lock, false for one shared with other shared holders
     * @param wait false to fail at once instead of waiting
     */
    void aquireLock(String scope, String name, Duration duration, boolean exclusive, boolean wait) throws EpiBaseException;
}
