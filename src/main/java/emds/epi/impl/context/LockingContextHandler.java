/*
 * Provides locks, shared or exclusive by scope and name, that a runtime context holds until it
 * ends. One map for each handler, guarded by its own monitor, records each lock's holders. Each
 * context gets a requisition object that acquires locks by waiting on that monitor and, when the
 * context closes, releases all of them and wakes the waiters. Commit and rollback do not touch the
 * locks.
 */
package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.util.Duration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gives each runtime context a {@link LockingRequisition}; its locks are held until the context
 * ends.
 */
public class LockingContextHandler implements ContextVariableHandler {

    /**
     * The holders of each lock, by scope and name.
     */
    private final Map<String, Holders> locks = new HashMap<>();

    /**
     * At most one exclusive holder per lock, plus any number of shared holders; a context may
     * appear in both.
     */
    private static class Holders {
        Object exclusive;
        Set<Object> shared = new HashSet<>();
    }

    @Override
    public ContextTransactionMember createContextVariable(RuntimeContext owner, QualityOfService qos) {
        return new Requisition();
    }

    @Override
    public Class<?> getClassType() {
        return LockingRequisition.class;
    }

    /**
     * One requisition exists for each context and is itself the context object, so the locks'
     * owner is the requisition instance.
     */
    private class Requisition extends TransactionAdapter implements LockingRequisition {

        /**
         * Remembers the keys this context locked so close can find them.
         */
        private final Set<String> held = new HashSet<>();

        @Override
        public Object getContextObject() {
            return this;
        }

        @Override
        public void aquireLock(String scope, String name, Duration duration, boolean exclusive, boolean wait)
                throws EpiBaseException {
            String key = scope + "/" + name;
            // Without wait the deadline is now, so a busy lock fails at the first check; with wait
            // and 500 ms, it is retried for up to 500 ms.
            long deadline = System.currentTimeMillis() + (wait ? duration.getMillis() : 0);
            synchronized (locks) {
                Holders holders;
                // fetched anew after each wait: the holders of a released lock are dropped
                while (!isFree(holders = locks.computeIfAbsent(key, k -> new Holders()), exclusive)) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new TechnicalException("lock " + key + " is held by another context", false);
                    }
                    try {
                        // Waiting releases the monitor, so another context can close and free the
                        // lock meanwhile.
                        locks.wait(left);
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again so the caller can still see the
                        // interrupt.
                        Thread.currentThread().interrupt();
                        throw new TechnicalException("interrupted while waiting for lock " + key, e, false);
                    }
                }
                // A context that already shares a lock can take it exclusively once no one else
                // shares it, and it stays in the shared set as well.
                if (exclusive) {
                    holders.exclusive = this;
                } else {
                    holders.shared.add(this);
                }
                held.add(key);
            }
        }

        private boolean isFree(Holders holders, boolean exclusive) {
            // Counts the shared holders other than this one: a set of two that contains this
            // requisition gives one other, which blocks an exclusive request.
            boolean othersShare = holders.shared.size() > (holders.shared.contains(this) ? 1 : 0);
            if (holders.exclusive != null && holders.exclusive != this) {
                return false;
            }
            // A shared request succeeds beside other sharers; an exclusive one needs them all
            // gone.
            return !exclusive || !othersShare;
        }

        @Override
        public void close() {
            synchronized (locks) {
                for (String key : held) {
                    Holders holders = locks.get(key);
                    if (holders.exclusive == this) {
                        holders.exclusive = null;
                    }
                    holders.shared.remove(this);
                    // Drops the entry once it has no holders, so the map only keeps locks in use.
                    if (holders.exclusive == null && holders.shared.isEmpty()) {
                        locks.remove(key);
                    }
                }
                held.clear();
                // Wakes every waiter, since each rechecks its own lock in its loop.
                locks.notifyAll();
            }
        }
    }
}
