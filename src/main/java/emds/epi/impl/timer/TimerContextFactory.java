/*
 * Supplies the timer's variable for a runtime context: the context obtains a fresh
 * TimerTransactionMember through createContextVariable and learns its class through getClassType.
 */
package emds.epi.impl.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.context.ContextTransactionMember;
import emds.epi.impl.context.ContextVariableHandler;
import emds.epi.impl.context.RuntimeContext;

public class TimerContextFactory implements ContextVariableHandler {
    static final String NAME = "TIMERCONTEXT";

    /**
     * @see emds.epi.impl.context.ContextVariableHandler#createContextVariable(emds.epi.impl.context.RuntimeContext,
     *      emds.epi.decl.common.QualityOfService)
     */
    public ContextTransactionMember createContextVariable(RuntimeContext owner, QualityOfService qos) throws EpiBaseException {
        // Owner and quality of service are ignored; every call returns a new member, so contexts
        // never share one.
        return new TimerTransactionMember();
    }

    /**
     * @see emds.epi.impl.context.ContextVariableHandler#getClassType()
     */
    public Class<?> getClassType() {
        return TimerTransactionMember.class;
    }
}
