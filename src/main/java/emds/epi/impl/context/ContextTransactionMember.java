package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Takes part in the transaction of a runtime context. At commit every member votes first, then each
 * commits; at rollback each rolls back; when the context ends each is closed.
 */
public interface ContextTransactionMember {

    /**
     * @return the kind of resource the member stands for; 0 for one local to this server
     */
    int getTransactionType();

    /**
     * @return true when the member's vote decides for a transaction spanning several servers
     */
    boolean hasGlobalVote();

    /**
     * @return the value the member provides to the context's users, e.g. a connection
     */
    Object getContextObject();

    /**
     * Refuses the commit by throwing.
     */
    void voteCommit() throws EpiBaseException;

    void commit() throws EpiBaseException;

    void rollback();

    void close();
}
