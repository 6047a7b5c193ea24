/*
 * Implements every member step as a no-op, so a subclass overrides only the steps it acts on.
 */
package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A member that does nothing; subclasses override the steps they act on.
 */
public class TransactionAdapter implements ContextTransactionMember {

    @Override
    public int getTransactionType() {
        // Returns 0, the type for a resource local to this server, and claims no global vote.
        return 0;
    }

    @Override
    public boolean hasGlobalVote() {
        return false;
    }

    @Override
    public Object getContextObject() {
        return null;
    }

    /**
     * Never refuses, so a member that does not override this always lets the commit go ahead.
     */
    @Override
    public void voteCommit() throws EpiBaseException {
    }

    @Override
    public void commit() throws EpiBaseException {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void close() {
    }
}
