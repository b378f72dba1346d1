/*
 * Thin subclass of s1_2: the constructor passes its string plus null and true to the superclass,
 * and f and g forward unchanged.
 */
package app.analytics;

import com.flurry.sdk.s1_2;

import java.util.concurrent.Future;

public class BackgroundExecutor extends s1_2 {
    public BackgroundExecutor(String str) {
        super(str, null, true);
    }

    @Override
    public Future<Void> f(Runnable runnable) {
        return super.f(runnable);
    }

    @Override
    public void g(Runnable runnable) {
        super.g(runnable);
    }
}
