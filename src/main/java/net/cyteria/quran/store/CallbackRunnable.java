package net.cyteria.quran.store;

/**
 * Kind 0 and every other value both invoke the callback. They differ only in the name string
 * passed to z3.e0_2.i.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final rc.a_2 callback;

    public CallbackRunnable(rc.a_2 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    rc.a_2 action0 = this.callback;
                    z3.e0_2.i(action0, "$run");
                    action0.a();
                    return;
                }
            default:
                {
                    rc.a_2 action02 = this.callback;
                    z3.e0_2.i(action02, "$completion");
                    action02.a();
                    return;
                }
        }
    }
}
