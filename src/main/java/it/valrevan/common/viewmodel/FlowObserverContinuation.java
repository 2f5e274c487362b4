package it.valrevan.common.viewmodel;

import unnamed.CompletionHandle;
import unnamed.SuspendBlock;

/**
 * Suspend block that carries the flow observer continuation; the owner and completion arguments
 * are accepted but not stored here.
 */
public final class FlowObserverContinuation extends SuspendBlock {
    public FlowObserverContinuation(FlowObserver$1 owner, CompletionHandle completion) {
        super(2, null);
    }
}
