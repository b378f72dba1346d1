/*
 * Picks a Lazy implementation per thread-safety mode; lazy without a mode uses SynchronizedLazy
 * with no lock object, so it locks on itself.
 */
package util.core

fun <T> lazyWithMode(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> =
    when (mode)
    {
        LazyThreadSafetyMode.SYNCHRONIZED -> SynchronizedLazy(initializer)
        LazyThreadSafetyMode.PUBLICATION -> AtomicLazy(initializer)
        LazyThreadSafetyMode.NONE -> UnsafeLazy(initializer)
    }

fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazy(initializer)
