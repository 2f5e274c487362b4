package it.valrevan.common.viewmodel;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

/**
 * Suspend block that carries the flow observer continuation; the owner and completion arguments
 * are accepted but not stored here.
 */
public final class FlowObserverContinuation extends SuspendLambda {
    public FlowObserverContinuation(FlowObserver$1 owner, Continuation<Object> completion) {
        super(2, null);
    }

    /** The block has nothing left to run, so it completes at once. */
    @Override
    protected Object invokeSuspend(Object result) {
        return Unit.INSTANCE;
    }
}
