package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * What the creator of a runtime context ends it with.
 */
public class RuntimeContextHandle {

    private final RuntimeContext context;

    RuntimeContextHandle(RuntimeContext context) {
        this.context = context;
    }

    public void commit() throws EpiBaseException {
        context.commit();
    }

    public void rollback() {
        context.rollback();
    }

    /**
     * Ends the context: one neither committed nor rolled back is rolled back first.
     */
    public void close() {
        context.close();
    }
}
