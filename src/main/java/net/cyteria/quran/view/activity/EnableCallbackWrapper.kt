/*
 * Wraps a no-argument callback so that invoking the wrapper just runs it.
 */
package net.cyteria.quran.view.activity

class EnableCallbackWrapper(private val callback: () -> Unit) : Function0<Unit> {

    override fun invoke() {
        callback()
    }
}
