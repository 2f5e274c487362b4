/*
 * Default supplier: a zero-arity Kotlin Lambda that does nothing and returns Unit, shared through
 * one static instance.
 */
package it.valrevan.common.asynctask;

import androidx.core.util.Supplier;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

public final class ResultSupplier extends Lambda implements Supplier<Unit> {

    public static final ResultSupplier instance = new ResultSupplier();

    public ResultSupplier() {
        super(0);
    }

    @Override
    public Unit get() {
        return Unit.INSTANCE;
    }
}
