package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.BaseService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A unit of work of one thread, with the transaction of its members. Each thread holds a stack of
 * contexts; a new context is independent of the ones below it.
 */
public class RuntimeContext {

    private static final Logger logger = Logger.getLogger("emds.runtime");

    private static final ThreadLocal<Deque<RuntimeContext>> contexts = ThreadLocal.withInitial(ArrayDeque::new);

    private static final Map<String, ContextVariableHandler> handlersByName = new ConcurrentHashMap<>();

    private static final Map<Class<?>, ContextVariableHandler> handlersByType = new ConcurrentHashMap<>();

    private enum State {
        ACTIVE, COMMITTED, ROLLED_BACK
    }

    private final QualityOfService qos;

    private final List<ContextTransactionMember> members = new ArrayList<>();

    private final Map<ContextVariableHandler, ContextTransactionMember> variables = new HashMap<>();

    private State state = State.ACTIVE;

    private RuntimeContext(QualityOfService qos) {
        this.qos = qos;
    }

    /**
     * Registers the handler of the context variable of that name and of the handler's type.
     */
    public static void registerHandler(String name, ContextVariableHandler handler) {
        handlersByName.put(name, handler);
        handlersByType.put(handler.getClassType(), handler);
    }

    /**
     * Drops the handlers and releases those that are services.
     */
    public static void releaseHandlers() {
        for (ContextVariableHandler handler : handlersByName.values()) {
            if (handler instanceof BaseService) {
                ((BaseService) handler).releaseService();
            }
        }
        handlersByName.clear();
        handlersByType.clear();
    }

    public static RuntimeContextHandle createContext(boolean userContext) {
        return createContext(userContext, QualityOfService.VOLATILE);
    }

    /**
     * Opens a new context on the current thread; it is the innermost until its handle closes it.
     *
     * @param userContext whether the context serves a caller's request rather than the server's own
     *        work; every context of this runtime is independent either way
     */
    public static RuntimeContextHandle createContext(boolean userContext, QualityOfService qos) {
        RuntimeContext context = new RuntimeContext(qos);
        contexts.get().push(context);
        return new RuntimeContextHandle(context);
    }

    /**
     * @return the innermost context of the current thread
     */
    public static RuntimeContext obtainContext() throws TechnicalException {
        RuntimeContext context = contexts.get().peek();
        if (context == null) {
            throw new TechnicalException("no runtime context is active in this thread", false);
        }
        return context;
    }

    public static boolean isActive() {
        return !contexts.get().isEmpty();
    }

    /**
     * Lets the member take part in this context's transaction.
     */
    public synchronized void registerMember(ContextTransactionMember member) {
        members.add(member);
    }

    public <T> T getContextObject(Class<T> type) throws EpiBaseException {
        return getContextObject(handlersByType.get(type), type.getName(), type);
    }

    public <T> T getContextObject(String name, Class<T> type) throws EpiBaseException {
        return getContextObject(handlersByName.get(name), name, type);
    }

    private <T> T getContextObject(ContextVariableHandler handler, String name, Class<T> type) throws EpiBaseException {
        if (handler == null) {
            throw new TechnicalException("no context variable " + name + " is registered", false);
        }
        ContextTransactionMember member;
        synchronized (this) {
            member = variables.get(handler);
        }
        if (member == null) {
            member = handler.createContextVariable(this, qos);
            synchronized (this) {
                variables.put(handler, member);
            }
            registerMember(member);
        }
        return type.cast(member.getContextObject());
    }

    private synchronized List<ContextTransactionMember> copyMembers() {
        return new ArrayList<>(members);
    }

    void commit() throws EpiBaseException {
        List<ContextTransactionMember> current = copyMembers();
        for (ContextTransactionMember member : current) {
            member.voteCommit();
        }
        for (ContextTransactionMember member : current) {
            member.commit();
        }
        state = State.COMMITTED;
    }

    void rollback() {
        if (state == State.COMMITTED) {
            return;
        }
        for (ContextTransactionMember member : copyMembers()) {
            try {
                member.rollback();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "rollback of a context member failed", e);
            }
        }
        state = State.ROLLED_BACK;
    }

    void close() {
        if (state == State.ACTIVE) {
            rollback();
        }
        List<ContextTransactionMember> current = copyMembers();
        Collections.reverse(current);
        for (ContextTransactionMember member : current) {
            try {
                member.close();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "closing a context member failed", e);
            }
        }
        contexts.get().remove(this);
    }
}
