// Stand-in for Anko commons (org.jetbrains.anko:anko-commons, not served here): doAsync runs a
// task on a background pool, uiThread hands a step back to the main looper. Only the members the
// app calls. (Obfuscated forms in the app: af.a_2 = AnkoAsyncContext, af.b_2.c = uiThread,
// af.b_2.a(x, null, task, 1) / Async.launch(...) = doAsync with its default argument.)
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a doAsync task runs with: a weak reference to the object doAsync was called on. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundPool: ExecutorService =
    Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors()) { runnable ->
        Thread(runnable, "doAsync").apply { isDaemon = true }
    }

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Prints the failure; the task's Future still completes normally. */
private val printFailure: (Throwable) -> Unit = { it.printStackTrace() }

/**
 * Runs task on a background thread. A throw inside the task goes to exceptionHandler (by default
 * printed; with null dropped) and never reaches the caller or the Future, which completes with
 * Unit. The Future can be cancelled (cancel(true) interrupts a sleeping task).
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = printFailure,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundPool.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            exceptionHandler?.invoke(t)
        }
    }
}

/**
 * Runs f with the referent on the main thread: at once when already there, else posted to the
 * main looper. Returns false (and runs nothing) when the referent is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(ref)
    } else {
        mainHandler.post { f(ref) }
    }
    return true
}
