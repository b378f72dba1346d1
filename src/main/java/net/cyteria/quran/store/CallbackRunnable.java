/*
 * Adapts a Kotlin callback so it can be posted as a Runnable; each run checks the callback is
 * non-null and invokes it once, discarding its return value.
 */
package net.cyteria.quran.store;

/**
 * Kind 0 and every other value both invoke the callback. They differ only in the parameter name
 * passed to Intrinsics.checkNotNullParameter.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final kotlin.jvm.functions.Function0<?> callback;

    /**
     * Nothing is checked here, so a null callback is only detected when run is called, as an
     * exception thrown from the null check.
     */
    public CallbackRunnable(kotlin.jvm.functions.Function0<?> callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    kotlin.jvm.functions.Function0<?> action0 = this.callback;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(action0, "$run");
                    action0.invoke();
                    return;
                }
            default:
                {
                    kotlin.jvm.functions.Function0<?> action02 = this.callback;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(action02, "$completion");
                    action02.invoke();
                    return;
                }
        }
    }
}
