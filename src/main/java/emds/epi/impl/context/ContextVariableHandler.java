package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Creates a context variable, once per runtime context that asks for it. The variable is the
 * context object of the member it returns, and the member takes part in the context's transaction.
 */
public interface ContextVariableHandler {

    ContextTransactionMember createContextVariable(RuntimeContext owner, QualityOfService qos) throws EpiBaseException;

    /**
     * @return the type the variable can be asked for by
     */
    Class<?> getClassType();
}
