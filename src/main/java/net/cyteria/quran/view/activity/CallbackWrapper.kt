/*
 * Wraps a no-argument callback in a function object that simply runs it on each invoke.
 */
package net.cyteria.quran.view.activity

class CallbackWrapper( private val callback: () -> Unit) : () -> Unit {
    override fun invoke() {
        callback()
    }
}
