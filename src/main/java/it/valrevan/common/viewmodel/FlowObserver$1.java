package it.valrevan.common.viewmodel;

/** The flow observer's collector, as FlowObserverContinuation names it. */
public final class FlowObserver$1 {
}
